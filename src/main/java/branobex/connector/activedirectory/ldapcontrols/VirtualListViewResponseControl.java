/*
 * Decodes the BER value of an LDAP virtual list view response control and exposes its parts. The
 * constructor parses the value once into target offset, list size, result code and an optional
 * cookie. The getters then return these stored fields without parsing again. getException turns
 * the result code into a NamingException, and getContextID returns the cookie in the byte[] form
 * that VirtualListViewControl.setContextID accepts. Each call is traced through a per-class
 * ConnectorTracingAspect instance set up in the static initializer.
 */
package branobex.connector.activedirectory.ldapcontrols;

import connector.common.logging.ConnectorTracingAspect;

import java.io.IOException;

import javax.naming.NamingException;
import javax.naming.ldap.BasicControl;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.Conversions;
import org.aspectj.runtime.reflect.Factory;

import branobex.connector.activedirectory.ldapcontrols.encoder.BerDecoder;

public final class VirtualListViewResponseControl extends BasicControl
{
	
	 //OID of the virtual list view response control
	 public static final String OID = "2.16.840.1.113730.3.4.10";

	    //the offset of the list
	    private int targetOffset;
	    //the size of the virtual list
	    private int listSize;
	    //the result code
	    private int resultCode;
	    //the context id
	    private byte cookie[];
	    private static final long serialVersionUID = 7199084985976520165L;
	    /**
	     * Tracing aspect shared by all instances; it is assigned in the static initializer before
	     * any constructor can run.
	     */
	    private static transient ConnectorTracingAspect ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance;
	    /**
	     * Join point descriptors filled by ajc$preClinit: one for the constructor, one for each of
	     * the five public methods and one for the static initializer.
	     */
	    private static JoinPoint.StaticPart ajc$tjp_0;
	    private static JoinPoint.StaticPart ajc$tjp_1;
	    private static JoinPoint.StaticPart ajc$tjp_2;
	    private static JoinPoint.StaticPart ajc$tjp_3;
	    private static JoinPoint.StaticPart ajc$tjp_4;
	    private static JoinPoint.StaticPart ajc$tjp_5;
	    private static JoinPoint.StaticPart ajc$tjp_6;

	    /**
	     * Parses value only when it is non-null and non-empty; otherwise targetOffset, listSize
	     * and resultCode keep their default of 0 and cookie stays null. The raw bytes also go to
	     * BasicControl unchanged, and any decoder exception is traced and rethrown, so a malformed
	     * value stops construction.
	     */
	    public VirtualListViewResponseControl(String oid, boolean critical, byte value[])
	        throws IOException
	    {
	        super(oid, critical, value);
	        JoinPoint point = Factory.makeJP(ajc$tjp_0, this, this, new Object[] {
	            oid, Conversions.booleanObject(critical), value
	        });
	        try
	        {
	            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorEntry(point);
	            cookie = null;
	            if(value != null && value.length > 0)
	            {
	                BerDecoder decoder = new BerDecoder(value, 0, value.length);
	                // The reads below must follow the wire order: the outer sequence, then offset,
	                // list size, the enumerated result code and finally the optional cookie.
	                decoder.parseSeq((int[]) null);
	                targetOffset = decoder.parseInt();
	                listSize = decoder.parseInt();
	                resultCode = decoder.parseEnumeration();
	                // The cookie is read only if bytes remain and the next tag is 4, the OCTET
	                // STRING tag; any other trailing element is left unread, and cookie stays
	                // null.
	                if(decoder.bytesLeft() > 0 && decoder.peekByte() == 4)
	                    cookie = decoder.parseOctetString(4, (int[]) null);
	            }
	            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorExit(point);
	        }
	        catch(Throwable t)
	        {
	            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorThrow(point, t);
	            throw t;
	        }
	    }

	    /**
	     * Returns the offset decoded in the constructor, or 0 when the value was null or empty.
	     */
	    public int getTargetOffset()
	    {
	        JoinPoint point = Factory.makeJP(ajc$tjp_5, this, this);
	        try
	        {
	            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
	            int offset = targetOffset;
	            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, Conversions.intObject(offset));
	            return offset;
	        }
	        catch(Throwable t)
	        {
	            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, t);
	            throw t;
	        }
	    }

	    /**
	     * Returns the list size decoded in the constructor, or 0 when the value was null or empty.
	     */
	    public int getListSize()
	    {
	        JoinPoint point = Factory.makeJP(ajc$tjp_3, this, this);
	        try
	        {
	            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
	            int size = listSize;
	            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, Conversions.intObject(size));
	            return size;
	        }
	        catch(Throwable t)
	        {
	            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, t);
	            throw t;
	        }
	    }

	    /**
	     * Returns the decoded enumerated result code, or 0 when the value was null or empty.
	     */
	    public int getResultCode()
	    {
	        JoinPoint point = Factory.makeJP(ajc$tjp_4, this, this);
	        try
	        {
	            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
	            int code = resultCode;
	            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, Conversions.intObject(code));
	            return code;
	        }
	        catch(Throwable t)
	        {
	            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, t);
	            throw t;
	        }
	    }

	    /**
	     * Returns the stored cookie array itself, not a copy, so changes made by the caller alter
	     * this control's state; returns null when the response carried no cookie.
	     */
	    public byte[] getContextID()
	    {
	        JoinPoint point = Factory.makeJP(ajc$tjp_1, this, this);
	        try
	        {
	            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
	            byte contextId[] = cookie;
	            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, contextId);
	            return contextId;
	        }
	        catch(Throwable t)
	        {
	            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, t);
	            throw t;
	        }
	    }

	    /**
	     * Builds a new NamingException on each call, with the result code in decimal as its
	     * message, so code 5 gives "5"; it does this even when the code is 0, so callers must
	     * check getResultCode before treating it as an error.
	     */
	    public NamingException getException()
	    {
	        JoinPoint point = Factory.makeJP(ajc$tjp_2, this, this);
	        try
	        {
	            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
	        	NamingException exception = new NamingException(String.valueOf(resultCode));
	            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, exception);
	            return exception;
	        }
	        catch(Throwable t)
	        {
	            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, t);
	            throw t;
	        }
	    }
	    
	    
	    /**
	     * Creates the signature descriptor for each traced member and for the static initializer;
	     * it must run before initLogger in the static block reads ajc$tjp_6.
	     */
	    private static /*synthetic*/ void ajc$preClinit() {
	        Factory factory = new Factory("VirtualListViewResponseControl.java", VirtualListViewResponseControl.class);
	        ajc$tjp_0 = factory.makeSJP("constructor-execution", factory.makeConstructorSig("1", "branobex.connector.activedirectory.ldapcontrols.VirtualListViewResponseControl", "java.lang.String:boolean:[B", "oid:critical:value", "java.io.IOException"), 13);
	        ajc$tjp_1 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getContextID", "branobex.connector.activedirectory.ldapcontrols.VirtualListViewResponseControl", "", "", "", "[B"), 32);
	        ajc$tjp_2 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getException", "branobex.connector.activedirectory.ldapcontrols.VirtualListViewResponseControl", "", "", "", "javax.naming.NamingException"), 36);
	        ajc$tjp_3 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getListSize", "branobex.connector.activedirectory.ldapcontrols.VirtualListViewResponseControl", "", "", "", "int"), 40);
	        ajc$tjp_4 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getResultCode", "branobex.connector.activedirectory.ldapcontrols.VirtualListViewResponseControl", "", "", "", "int"), 44);
	        ajc$tjp_5 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getTargetOffset", "branobex.connector.activedirectory.ldapcontrols.VirtualListViewResponseControl", "", "", "", "int"), 48);
	        ajc$tjp_6 = factory.makeSJP("staticinitialization", factory.makeInitializerSig("8", "branobex.connector.activedirectory.ldapcontrols.VirtualListViewResponseControl"), 0);
	    }
	    
	    
	    static {
	        // The order matters: the descriptors come first, then the aspect instance, then
	        // initLogger, which needs both.
	        ajc$preClinit();
	        ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance = ConnectorTracingAspect.ajc$createAspectInstance("branobex.connector.activedirectory.ldapcontrols.VirtualListViewResponseControl");
	        ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().initLogger(ajc$tjp_6);
	    }
	    
	    
	    /**
	     * Returns the per-class aspect used by every traced member; it is null until the static
	     * block has run.
	     */
	    public static ConnectorTracingAspect ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf() {
	        return ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance;
	    }
	    
	}
