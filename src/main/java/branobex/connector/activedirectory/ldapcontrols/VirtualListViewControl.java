/*
 * Builds the BER-encoded request value of an LDAP virtual list view control, which asks a search
 * for a window of entries around a target entry. Each encoding constructor checks its arguments
 * and sets the before and after counts. It then sets either a numeric target offset with a list
 * size or a String or byte[] attribute value, and calls setEncodedValue, which produces the bytes
 * stored in the value field inherited from BasicControl. setContextID attaches a cookie from an
 * earlier response and re-encodes when the array changes. Every constructor and method reports
 * entry, exit and thrown errors to a per-class ConnectorTracingAspect instance created in the
 * static initializer.
 */
package branobex.connector.activedirectory.ldapcontrols;

import connector.common.logging.ConnectorTracingAspect;

import java.io.IOException;

import javax.naming.directory.InvalidAttributeValueException;
import javax.naming.ldap.BasicControl;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.Conversions;
import org.aspectj.runtime.reflect.Factory;

import branobex.connector.activedirectory.ldapcontrols.encoder.BerEncoder;

public class VirtualListViewControl extends BasicControl
{
	 /**
	  * Object identifier of this control; the encoding constructors pass the same literal to
	  * BasicControl rather than reading this constant, so the two must stay equal.
	  */
	 public static final String OID = "2.16.840.1.113730.3.4.9";

	    /**
	     * Number of entries requested before the target entry; written as the first integer of the
	     * encoded sequence.
	     */
	    private int beforeCount;
	    /**
	     * Number of entries requested after the target entry; written as the second integer of the
	     * encoded sequence.
	     */
	    private int afterCount;
	    /**
	     * Index of the target entry, or -1 when the target is given by attribute value;
	     * setEncodedValue uses its sign to pick the target form.
	     */
	    private int targetOffset;
	    /**
	     * List size sent together with the offset; encoded only when targetOffset is zero or more.
	     */
	    private int listSize;
	    /**
	     * Target given as a String or byte[]; encoded only when targetOffset is -1.
	     */
	    private Object targetAttrValue;
	    /**
	     * Context identifier from an earlier response; appended as an octet string only when
	     * non-null.
	     */
	    private byte cookie[];
	    private static final long serialVersionUID = 7739016048653396131L;
	    /**
	     * Tracing aspect shared by all instances of this class and returned by localAspectOf.
	     */
	    private static transient ConnectorTracingAspect ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance;
	    /**
	     * Static join point descriptors filled by ajc$preClinit; each one tags the trace calls of
	     * one constructor, one method or the static initializer.
	     */
	    private static JoinPoint.StaticPart ajc$tjp_0;
	    private static JoinPoint.StaticPart ajc$tjp_1;
	    private static JoinPoint.StaticPart ajc$tjp_2;
	    private static JoinPoint.StaticPart ajc$tjp_3;
	    private static JoinPoint.StaticPart ajc$tjp_4;
	    private static JoinPoint.StaticPart ajc$tjp_5;
	    private static JoinPoint.StaticPart ajc$tjp_6;
	    private static JoinPoint.StaticPart ajc$tjp_7;

	    static {
	        // These steps must run in this order: initLogger reads ajc$tjp_7, which ajc$preClinit
	        // creates, and localAspectOf returns null until the aspect instance has been assigned.
	        ajc$preClinit();
	        ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance = ConnectorTracingAspect.ajc$createAspectInstance("branobex.connector.activedirectory.ldapcontrols.VirtualListViewControl");
	        ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().initLogger(ajc$tjp_7);
	    }

	    /**
	     * Sets only the OID and the defaults; no value is encoded, so value stays as
	     * BasicControl(String) leaves it and criticality is not set here.
	     */
	    public VirtualListViewControl(String s)
	    {
	        super(s);
	        // Builds one join point for this call so that entry, exit and any thrown error are
	        // traced against the same descriptor.
	        JoinPoint point = Factory.makeJP(ajc$tjp_4, this, this, s);
	        try
	        {
	            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorEntry(point);
	            // Defaults repeated in every constructor: -1 marks that there is no numeric
	            // target, and a null cookie keeps the context id out of the encoding.
	            targetOffset = -1;
	            targetAttrValue = null;
	            cookie = null;
	            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorExit(point);
	        }
	        catch(Throwable t)
	        {
	            // Any error is traced and then rethrown unchanged, so callers see the original
	            // exception.
	            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorThrow(point, t);
	            throw t;
	        }
	    }

	    /**
	     * Targets by offset with a fixed list size of 100 and a window of pageSize entries; offset
	     * must lie in 0..100 and pageSize must not be negative, otherwise IllegalArgumentException
	     * is thrown before anything is encoded.
	     */
	    public VirtualListViewControl(int offset, int pageSize, boolean critical)
	        throws IOException
	    {
	        super("2.16.840.1.113730.3.4.9", critical, null);
	        JoinPoint point = Factory.makeJP(ajc$tjp_1, this, this, new Object[] {
	            Conversions.intObject(offset), Conversions.intObject(pageSize), Conversions.booleanObject(critical)
	        });
	        try
	        {
	            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorEntry(point);
	            targetOffset = -1;
	            targetAttrValue = null;
	            cookie = null;
	            if(offset > 100 || offset < 0 || pageSize < 0)
	                throw new IllegalArgumentException();
	            targetOffset = offset;
	            // The list size is always 100 here, matching the upper bound checked on offset.
	            listSize = 100;
	            // split the page size around the target entry, any odd entry goes after it
	            if(pageSize > 0)
	                pageSize--;
	            // Worked example: pageSize 10 becomes 9, so beforeCount is 4 and afterCount is 5,
	            // giving 4 + target + 5 = 10 entries; pageSize 0 stays 0 and gives 0 and 0.
	            beforeCount = pageSize / 2;
	            afterCount = beforeCount;
	            if(pageSize != beforeCount * 2)
	                afterCount++;
	            // Encoding runs last because setEncodedValue reads every field set above.
	            value = setEncodedValue();
	            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorExit(point);
	        }
	        catch(Throwable t)
	        {
	            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorThrow(point, t);
	            throw t;
	        }
	    }

	    /**
	     * Targets by offset with a list size and before and after counts chosen by the caller; any
	     * negative argument throws IllegalArgumentException, and offset has no upper bound here.
	     */
	    public VirtualListViewControl(int offset, int size, int before, int after, boolean critical)
	        throws IOException
	    {
	        super("2.16.840.1.113730.3.4.9", critical, null);
	        JoinPoint point = Factory.makeJP(ajc$tjp_0, this, this, new Object[] {
	            Conversions.intObject(offset), Conversions.intObject(size), Conversions.intObject(before),
	            Conversions.intObject(after), Conversions.booleanObject(critical)
	        });
	        try
	        {
	            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorEntry(point);
	            targetOffset = -1;
	            targetAttrValue = null;
	            cookie = null;
	            if(offset < 0 || size < 0 || before < 0 || after < 0)
	            {
	                throw new IllegalArgumentException();
	            } else
	            {
	                targetOffset = offset;
	                listSize = size;
	                beforeCount = before;
	                afterCount = after;
	                value = setEncodedValue();
	                ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorExit(point);
	                return;
	            }
	        }
	        catch(Throwable t)
	        {
	            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorThrow(point, t);
	            throw t;
	        }
	    }

	    /**
	     * Targets by attribute value, which must be a non-null String or byte[] (anything else
	     * throws InvalidAttributeValueException), with pageSize split around the target as in the
	     * offset constructor.
	     */
	    public VirtualListViewControl(Object attrValue, int pageSize, boolean critical)
	        throws InvalidAttributeValueException, IOException
	    {
	        super("2.16.840.1.113730.3.4.9", critical, null);
	        JoinPoint point = Factory.makeJP(ajc$tjp_3, this, this, new Object[] {
	            attrValue, Conversions.intObject(pageSize), Conversions.booleanObject(critical)
	        });
	        try
	        {
	            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorEntry(point);
	            targetOffset = -1;
	            targetAttrValue = null;
	            cookie = null;
	            // The value is checked before pageSize, so when both are bad the caller gets
	            // InvalidAttributeValueException rather than IllegalArgumentException.
	            if(attrValue == null || !(attrValue instanceof String) && !(attrValue instanceof byte[]))
	            {
	                throw new InvalidAttributeValueException();
	            } else
	            {
	                // targetOffset stays -1 from the defaults, which sends setEncodedValue to the
	                // attribute-value branch.
	                targetAttrValue = attrValue;
	                if(pageSize < 0)
	                    throw new IllegalArgumentException();
	                // split the page size around the target entry, any odd entry goes after it
	                if(pageSize > 0)
	                    pageSize--;
	                // Worked example: pageSize 2 becomes 1, so beforeCount is 0 and afterCount is
	                // 1; the window is the target plus one entry after it.
	                beforeCount = pageSize / 2;
	                afterCount = beforeCount;
	                if(pageSize != beforeCount * 2)
	                    afterCount++;
	                value = setEncodedValue();
	                ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorExit(point);
	                return;
	            }
	        }
	        catch(Throwable t)
	        {
	            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorThrow(point, t);
	            throw t;
	        }
	    }

	    /**
	     * Targets by attribute value with explicit before and after counts; the value is checked
	     * as in the page-size variant, and negative counts throw IllegalArgumentException.
	     */
	    public VirtualListViewControl(Object attrValue, int before, int after, boolean critical)
	        throws InvalidAttributeValueException, IOException
	    {
	        super("2.16.840.1.113730.3.4.9", critical, null);
	        JoinPoint point = Factory.makeJP(ajc$tjp_2, this, this, new Object[] {
	            attrValue, Conversions.intObject(before), Conversions.intObject(after), Conversions.booleanObject(critical)
	        });
	        try
	        {
	            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorEntry(point);
	            targetOffset = -1;
	            targetAttrValue = null;
	            cookie = null;
	            if(attrValue == null || !(attrValue instanceof String) && !(attrValue instanceof byte[]))
	            {
	                throw new InvalidAttributeValueException();
	            } else
	            {
	                if(before < 0 || after < 0)
	                    throw new IllegalArgumentException();
	                targetAttrValue = attrValue;
	                beforeCount = before;
	                afterCount = after;
	                value = setEncodedValue();
	                ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorExit(point);
	                return;
	            }
	        }
	        catch(Throwable t)
	        {
	            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorThrow(point, t);
	            throw t;
	        }
	    }

	    /**
	     * Stores the context id and re-encodes only when a different array reference is passed;
	     * passing the same array again, even after its contents have changed, leaves value as it
	     * was. Passing null after a cookie re-encodes without one.
	     */
	    public void setContextID(byte contextIDArg[])
	        throws IOException
	    {
	        JoinPoint point = Factory.makeJP(ajc$tjp_5, this, this, contextIDArg);
	        try
	        {
	            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
	            if(cookie != contextIDArg)
	            {
	                cookie = contextIDArg;
	                value = setEncodedValue();
	            } else
	            {
	                cookie = contextIDArg;
	            }
	            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, null);
	        }
	        catch(Throwable t)
	        {
	            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, t);
	            throw t;
	        }
	    }

	    /**
	     * Encodes SEQUENCE { beforeCount, afterCount, target, optional cookie } and returns the
	     * trimmed bytes, which each caller stores in value. The target is a [0] pair of offset and
	     * listSize when targetOffset is zero or more; otherwise it is the attribute value under
	     * tag [1], written as text for a String or as raw octets for a byte[].
	     */
	    private byte[] setEncodedValue()
	        throws IOException
	    {
	        JoinPoint point = Factory.makeJP(ajc$tjp_6, this, this);
	        try
	        {
	            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
	            BerEncoder encoder = new BerEncoder(64);
	            // Tag 48 is the BER universal constructed SEQUENCE tag; the endSeq after the
	            // cookie closes it.
	            encoder.beginSeq(48);
	            encoder.encodeInt(beforeCount);
	            encoder.encodeInt(afterCount);
	            if(targetOffset >= 0)
	            {
	                // Tag 160 is context-specific [0] constructed and holds the offset, then the
	                // list size.
	                encoder.beginSeq(160);
	                encoder.encodeInt(targetOffset);
	                encoder.encodeInt(listSize);
	                encoder.endSeq();
	            } else
	            if(targetAttrValue instanceof String)
	                encoder.encodeString((String)targetAttrValue, 129, true);
	            else
	                encoder.encodeOctetString((byte[])targetAttrValue, 129);
	            if(cookie != null)
	                encoder.encodeOctetString(cookie, 4);
	            encoder.endSeq();
	            byte encoded[] = encoder.getTrimmedBuf();
	            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, encoded);
	            return encoded;
	        }
	        catch(Throwable t)
	        {
	            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, t);
	            throw t;
	        }
	    }
	    
	    
	    
	    /**
	     * Creates one static descriptor for each of the five constructors, the two traced methods
	     * and the static initializer, each holding its signature; it must run first in the static
	     * block.
	     */
	    private static /*synthetic*/ void ajc$preClinit() {
	        Factory factory = new Factory("VirtualListViewControl.java", VirtualListViewControl.class);
	        ajc$tjp_0 = factory.makeSJP("constructor-execution", factory.makeConstructorSig("1", "branobex.connector.activedirectory.ldapcontrols.VirtualListViewControl", "int:int:int:int:boolean", "offset:size:before:after:critical", "java.io.IOException"), 12);
	        ajc$tjp_1 = factory.makeSJP("constructor-execution", factory.makeConstructorSig("1", "branobex.connector.activedirectory.ldapcontrols.VirtualListViewControl", "int:int:boolean", "offset:pageSize:critical", "java.io.IOException"), 12);
	        ajc$tjp_2 = factory.makeSJP("constructor-execution", factory.makeConstructorSig("1", "branobex.connector.activedirectory.ldapcontrols.VirtualListViewControl", "java.lang.Object:int:int:boolean", "attrValue:before:after:critical", "javax.naming.directory.InvalidAttributeValueException:java.io.IOException"), 12);
	        ajc$tjp_3 = factory.makeSJP("constructor-execution", factory.makeConstructorSig("1", "branobex.connector.activedirectory.ldapcontrols.VirtualListViewControl", "java.lang.Object:int:boolean", "attrValue:pageSize:critical", "javax.naming.directory.InvalidAttributeValueException:java.io.IOException"), 12);
	        ajc$tjp_4 = factory.makeSJP("constructor-execution", factory.makeConstructorSig("1", "branobex.connector.activedirectory.ldapcontrols.VirtualListViewControl", "java.lang.String", "s", ""), 12);
	        ajc$tjp_5 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "setContextID", "branobex.connector.activedirectory.ldapcontrols.VirtualListViewControl", "[B", "contextIDArg", "java.io.IOException", "void"), 95);
	        ajc$tjp_6 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "setEncodedValue", "branobex.connector.activedirectory.ldapcontrols.VirtualListViewControl", "", "", "java.io.IOException", "[B"), 105);
	        ajc$tjp_7 = factory.makeSJP("staticinitialization", factory.makeInitializerSig("8", "branobex.connector.activedirectory.ldapcontrols.VirtualListViewControl"), 0);
	    }
	    
	    
	    /**
	     * Returns the per-class aspect instance; it is null until the static initializer has
	     * assigned it.
	     */
	    public static ConnectorTracingAspect ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf() {
	        return ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance;
	    }
	    
	}
