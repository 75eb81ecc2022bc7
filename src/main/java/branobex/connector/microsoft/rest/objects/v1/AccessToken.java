/*
 * Holds the fields of an OAuth 2.0 token response and fills them from a key/value map, with a
 * getter and setter for each field. Every constructor and accessor builds a JoinPoint from a
 * shared static descriptor and reports entry, exit (with the result) or the thrown exception to
 * one ConnectorTracingAspect instance kept in a static field. The static initializer builds all
 * descriptors first, then creates the aspect instance, then gives it the static-initialization
 * descriptor. Constructors and accessors rely on that order having completed. toString bypasses
 * tracing and masks the three credential fields.
 */
package branobex.connector.microsoft.rest.objects.v1;

import connector.common.Util;
import connector.common.logging.ConnectorTracingAspect;

import java.util.Map;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

/**
 * A mutable holder with no validation: any field may be null, and no code here relates expiresIn
 * to expiresAt.
 */
public class AccessToken {
	
	/**
	 * Fields have package access, so code in the same package can read or write them directly,
	 * which skips the tracing the accessors perform.
	 */
	String type;
	   String token;
	   /**
	    * Kept as a boxed Long, so null means the key was absent, null, or of the wrong type in the
	    * source map.
	    */
	   Long expiresIn;
	   String audience;
	   Long expiresAt;
	   String refreshToken;
	   String scope;
	   /**
	    * Unlike the other fields, this one is read from the map under the camel-case key
	    * "samlAssertion".
	    */
	   String samlAssertion;  
	
	  
	  /**
	   * Creates an empty token whose fields all stay null until the setters are called.
	   */
	  public AccessToken(){
		  // The JoinPoint pairs the constructor descriptor with this instance as both this and
		  // target, and records no arguments.
		  JoinPoint point = Factory.makeJP(noArgConstructorJp, this, this);
		  try {
			  // Entry and exit are reported back to back because the constructor body does nothing
			  // else.
			  ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorEntry(point);
			  ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorExit(point);
		  } catch (Throwable e) {
			  // Any Throwable, including one raised by the tracing calls themselves, is reported
			  // and then rethrown unchanged, so callers still see the original failure.
			  ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorThrow(point, e);
			  throw e;
		  }
	  }
	  
	  /**
	   * Copies recognised entries of tokenMap into fields; the map itself is neither kept nor
	   * changed.
	   */
	  public AccessToken(Map<String, Object> tokenMap){
		  // tokenMap is recorded as the JoinPoint's only argument.
		  JoinPoint point = Factory.makeJP(mapConstructorJp, this, this, tokenMap);
		  try {
			  ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorEntry(point);
	      
		  // When Util.isEmpty reports the map empty, the loop is skipped and every field stays
		  // null.
		  if(!Util.isEmpty(tokenMap)){
			  // Iteration follows the map's keySet order; since each key feeds a different field,
			  // that order does not change the result.
			  for(String key : tokenMap.keySet()){
				  
				  // Null values are skipped, so an explicit null leaves the field at null instead
				  // of failing.
				  if(tokenMap.get(key) !=null){
					  // The try wraps each entry on its own, so one bad entry, for example a
					  // non-String token_type, is dropped while the remaining entries are still
					  // read.
					  try {
						  // Keys are matched exactly and case-sensitively, so "Access_Token" falls
						  // to default. A null key with a non-null value makes the switch throw
						  // NullPointerException, which the catch below absorbs.
						  switch (key) {
						  case "token_type":
							  type=(String) tokenMap.get(key);
							  break;
						  case "access_token":
							  token=(String)tokenMap.get(key);
							  break;
						  case "expires_in":
							  // The cast needs a java.lang.Long. A value of 3600 held as an
							  // Integer throws ClassCastException here, and expiresIn stays null.
							  expiresIn=(Long)tokenMap.get(key);
							  break;
						  case "audience":
							  audience=(String)tokenMap.get(key);
							  break;
						  case "expires_at":
							  // Same Long-only rule as expires_in: an Integer or Double value
							  // leaves expiresAt null.
							  expiresAt=(Long)tokenMap.get(key);
							  break;
						  case "refresh_token":
							  refreshToken=(String) tokenMap.get(key);
							  break;
						  case "scope":
							  scope=(String) tokenMap.get(key);
							  break;
						  case "samlAssertion":
							  samlAssertion=(String) tokenMap.get(key);
							  break;
	
						  // Unrecognised keys such as "id_token" are ignored without error.
						  default:
							  break;
						  }
					} catch (Exception e) {
						// values of an unexpected type are skipped
					}
				  }
			  }
		  }
		  
			  // Exit is reported after all entries are processed, including entries whose casts
			  // failed and were skipped.
			  ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorExit(point);
		  } catch (Throwable e) {
			  // Errors, and exceptions thrown outside the per-entry try (by the iterator or by
			  // Util.isEmpty), are reported here and rethrown.
			  ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorThrow(point, e);
			  throw e;
		  }
	  }

	/**
	 * Each getter follows one pattern: build the JoinPoint, report entry, report exit with the
	 * value about to be returned, then return it.
	 */
	public String getType() {
			JoinPoint point = Factory.makeJP(getTypeJp, this, this);
			try {
				ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
				// Exit is reported before the return statement, so the aspect is handed the value
				// this call returns.
				ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, type);
			return type;
			} catch (Throwable e) {
				ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
				throw e;
			}
		}

	/**
	 * Each setter follows one pattern: the new value is recorded as the JoinPoint argument, and
	 * null is reported on exit because there is no result.
	 */
	public void setType(String type) {
			JoinPoint point = Factory.makeJP(setTypeJp, this, this, type);
			try {
				ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
			this.type = type;
				// Exit is traced only after the assignment. If traceMethodEntry throws, the field
				// is left unchanged.
				ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, null);
			} catch (Throwable e) {
				ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
				throw e;
			}
		}

	/**
	 * Returns whatever access_token held, or the last value set, without checking expiry.
	 */
	public String getToken() {
			JoinPoint point = Factory.makeJP(getTokenJp, this, this);
			try {
				ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
				ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, token);
			return token;
			} catch (Throwable e) {
				ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
				throw e;
			}
		}

	/**
	 * Accepts null and any string; nothing checks the format.
	 */
	public void setToken(String token) {
			JoinPoint point = Factory.makeJP(setTokenJp, this, this, token);
			try {
				ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
			this.token = token;
				ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, null);
			} catch (Throwable e) {
				ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
				throw e;
			}
		}

	/**
	 * Returns null when expires_in was missing, null or not a Long in the source map.
	 */
	public Long getExpiresIn() {
			JoinPoint point = Factory.makeJP(getExpiresInJp, this, this);
			try {
				ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
				ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, expiresIn);
			return expiresIn;
			} catch (Throwable e) {
				ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
				throw e;
			}
		}

	/**
	 * Stores the value as given; expiresAt is not recomputed from it.
	 */
	public void setExpiresIn(Long expiresIn) {
			JoinPoint point = Factory.makeJP(setExpiresInJp, this, this, expiresIn);
			try {
				ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
			this.expiresIn = expiresIn;
				ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, null);
			} catch (Throwable e) {
				ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
				throw e;
			}
		}

	public String getAudience() {
			JoinPoint point = Factory.makeJP(getAudienceJp, this, this);
			try {
				ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
				ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, audience);
			return audience;
			} catch (Throwable e) {
				ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
				throw e;
			}
		}

	public void setAudience(String audience) {
			JoinPoint point = Factory.makeJP(setAudienceJp, this, this, audience);
			try {
				ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
			this.audience = audience;
				ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, null);
			} catch (Throwable e) {
				ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
				throw e;
			}
		}

	/**
	 * Returns null under the same conditions as getExpiresIn, but for the expires_at key.
	 */
	public Long getExpiresAt() {
			JoinPoint point = Factory.makeJP(getExpiresAtJp, this, this);
			try {
				ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
				ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, expiresAt);
			return expiresAt;
			} catch (Throwable e) {
				ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
				throw e;
			}
		}

	public void setExpiresAt(Long expiresAt) {
			JoinPoint point = Factory.makeJP(setExpiresAtJp, this, this, expiresAt);
			try {
				ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
			this.expiresAt = expiresAt;
				ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, null);
			} catch (Throwable e) {
				ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
				throw e;
			}
		}

	/**
	 * Returns null when the map had no usable refresh_token and no setter supplied one.
	 */
	public String getRefreshToken() {
			JoinPoint point = Factory.makeJP(getRefreshTokenJp, this, this);
			try {
				ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
				ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, refreshToken);
			return refreshToken;
			} catch (Throwable e) {
				ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
				throw e;
			}
		}

	public void setRefreshToken(String refreshToken) {
			JoinPoint point = Factory.makeJP(setRefreshTokenJp, this, this, refreshToken);
			try {
				ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
			this.refreshToken = refreshToken;
				ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, null);
			} catch (Throwable e) {
				ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
				throw e;
			}
		}

	/**
	 * Returns scope as one string; nothing here splits it into separate values.
	 */
	public String getScope() {
			JoinPoint point = Factory.makeJP(getScopeJp, this, this);
			try {
				ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
				ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, scope);
			return scope;
			} catch (Throwable e) {
				ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
				throw e;
			}
		}
	
		public void setScope(String scope) {
			JoinPoint point = Factory.makeJP(setScopeJp, this, this, scope);
			try {
				ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
			this.scope = scope;
				ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, null);
			} catch (Throwable e) {
				ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
				throw e;
			}
		}
	
		/**
		 * Returns the value read under the camel-case key or set directly.
		 */
		public String getSamlAssertion() {
			JoinPoint point = Factory.makeJP(getSamlAssertionJp, this, this);
			try {
				ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
				ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, samlAssertion);
			return samlAssertion;
			} catch (Throwable e) {
				ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
				throw e;
			}
		}
	
		/**
		 * Like the other setters, it overwrites any value taken from the map.
		 */
		public void setSamlAssertion(String samlAssertion) {
			JoinPoint point = Factory.makeJP(setSamlAssertionJp, this, this, samlAssertion);
			try {
				ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
			this.samlAssertion = samlAssertion;
				ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, null);
			} catch (Throwable e) {
				ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
				throw e;
			}
		}

	/**
	 * Reads fields directly, so this method is not traced. It replaces token, refreshToken and
	 * samlAssertion with asterisks whether or not they are set.
	 */
	@Override
	public String toString() {
		// type, expiresIn, audience, expiresAt and scope print as "null" when unset.
		return "AccessToken [type=" + type + ", token=*****, expiresIn=" + expiresIn + ", audience=" + audience
				+ ", expiresAt=" + expiresAt + ", refreshToken=***** , scope=" + scope + ", samlAssertion= ***** ]";
	}
	
	/**
	 * The single tracing aspect shared by all instances. It is assigned once, in the static
	 * initializer, and no code here changes it afterwards.
	 */
	private transient     static ConnectorTracingAspect tracingAspectInstance;
	  
	    
	 /**
	  * Returns the shared aspect. Every constructor and accessor calls it for each trace event, so
	  * the static initializer must have assigned the field first.
	  */
	 public     static ConnectorTracingAspect ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf() {
	    return tracingAspectInstance;
	 }
	 
	 
	 
	 /**
	  * Static descriptors, one for each constructor, accessor and the static initializer. All are
	  * built once in preClinit and reused by every call.
	  */
	 private static     org.aspectj.lang.JoinPoint.StaticPart     noArgConstructorJp;
	 private static     org.aspectj.lang.JoinPoint.StaticPart     mapConstructorJp;
	 
	 /**
	  * Each accessor has its own descriptor, so a new accessor needs a matching field here and a
	  * matching entry in preClinit.
	  */
	 private static     org.aspectj.lang.JoinPoint.StaticPart     getTypeJp;
	 private static     org.aspectj.lang.JoinPoint.StaticPart     setTypeJp;
	 private static     org.aspectj.lang.JoinPoint.StaticPart     getTokenJp;
	 private static     org.aspectj.lang.JoinPoint.StaticPart     setTokenJp;
	 private static     org.aspectj.lang.JoinPoint.StaticPart     getExpiresInJp;
	 private static     org.aspectj.lang.JoinPoint.StaticPart     setExpiresInJp;
	 private static     org.aspectj.lang.JoinPoint.StaticPart     getAudienceJp;
	 private static     org.aspectj.lang.JoinPoint.StaticPart     setAudienceJp;
	 private static     org.aspectj.lang.JoinPoint.StaticPart     getExpiresAtJp;
	 private static     org.aspectj.lang.JoinPoint.StaticPart     setExpiresAtJp;
	 private static     org.aspectj.lang.JoinPoint.StaticPart     getRefreshTokenJp;
	 private static     org.aspectj.lang.JoinPoint.StaticPart     setRefreshTokenJp;
	 private static     org.aspectj.lang.JoinPoint.StaticPart     getScopeJp;
	 private static     org.aspectj.lang.JoinPoint.StaticPart     setScopeJp;
	 private static     org.aspectj.lang.JoinPoint.StaticPart     getSamlAssertionJp;
	 private static     org.aspectj.lang.JoinPoint.StaticPart     setSamlAssertionJp;
	 /**
	  * Describes the class's own static initialization and is used only by the initLogger call
	  * below.
	  */
	 private static     org.aspectj.lang.JoinPoint.StaticPart     staticInitJp;
	 static {
	   // preClinit runs first, so staticInitJp is already built when initLogger receives it two
	   // lines down.
	   preClinit();
	    // The class's fully qualified name is passed as a literal and does not follow a rename or
	    // move of the class.
	    tracingAspectInstance = ConnectorTracingAspect.ajc$createAspectInstance("branobex.connector.microsoft.rest.objects.v1.AccessToken");
	    // Goes through localAspectOf, which now returns the instance assigned on the line above.
	    ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().initLogger(staticInitJp);
	 }
	 
	 /**
	  * Builds every descriptor from one Factory tied to this class and source name. Each makeSJP
	  * call combines a join point kind, a signature and a trailing number that is stored as given.
	  */
	 private static void preClinit() {
	     // The Factory is local: it is used only while the descriptors are built and is not kept.
	     Factory             factory  = new Factory("AccessToken.java", AccessToken.class);
	     
	     
	     // Getter signatures pass empty parameter, name and exception strings because the getters
	     // take no arguments and declare no exceptions.
	     getTypeJp = factory.makeSJP("method-execution", // kind
	         factory.makeMethodSig("1", "getType", "branobex.connector.microsoft.rest.objects.v1.AccessToken", // declaring type
	                              "", // param types
	                              "", // param names
	                              "", // exceptions
	                          "java.lang.String"), 99);
	 
	 
	 
	     
	     
	     
	     // Setter signatures give the parameter type and name that match the one argument each
	     // setter passes to makeJP.
	     setTypeJp = factory.makeSJP("method-execution", // kind
	         factory.makeMethodSig("1", "setType", "branobex.connector.microsoft.rest.objects.v1.AccessToken", // declaring type
	                              "java.lang.String", // param types
	                              "type", // param names
	                              "", // exceptions
	                "void"), 102);
	     
	     
	     
	     getTokenJp = factory.makeSJP("method-execution", // kind
	         factory.makeMethodSig("1", "getToken", "branobex.connector.microsoft.rest.objects.v1.AccessToken", // declaring type
	                              "", // param types
	                              "", // param names
	                              "", // exceptions
	                          "java.lang.String"), 105);
	 
	 
	 
	     
	     
	     
	     setTokenJp = factory.makeSJP("method-execution", // kind
	         factory.makeMethodSig("1", "setToken", "branobex.connector.microsoft.rest.objects.v1.AccessToken", // declaring type
	                              "java.lang.String", // param types
	                              "token", // param names
	                              "", // exceptions
	                "void"), 108);
	     
	     
	     
	     // The Long accessors use java.lang.Long in their signatures, matching their boxed
	     // declarations rather than primitive long.
	     getExpiresInJp = factory.makeSJP("method-execution", // kind
	         factory.makeMethodSig("1", "getExpiresIn", "branobex.connector.microsoft.rest.objects.v1.AccessToken", // declaring type
	                              "", // param types
	                              "", // param names
	                              "", // exceptions
	                          "java.lang.Long"), 111);
	 
	 
	 
	     
	     
	     
	     setExpiresInJp = factory.makeSJP("method-execution", // kind
	         factory.makeMethodSig("1", "setExpiresIn", "branobex.connector.microsoft.rest.objects.v1.AccessToken", // declaring type
	                              "java.lang.Long", // param types
	                              "expiresIn", // param names
	                              "", // exceptions
	                "void"), 114);
	     
	     
	     
	     getAudienceJp = factory.makeSJP("method-execution", // kind
	         factory.makeMethodSig("1", "getAudience", "branobex.connector.microsoft.rest.objects.v1.AccessToken", // declaring type
	                              "", // param types
	                              "", // param names
	                              "", // exceptions
	                          "java.lang.String"), 118);
	 
	 
	 
	     
	     
	     
	     setAudienceJp = factory.makeSJP("method-execution", // kind
	         factory.makeMethodSig("1", "setAudience", "branobex.connector.microsoft.rest.objects.v1.AccessToken", // declaring type
	                              "java.lang.String", // param types
	                              "audience", // param names
	                              "", // exceptions
	                "void"), 121);
	     
	     
	     
	     getExpiresAtJp = factory.makeSJP("method-execution", // kind
	         factory.makeMethodSig("1", "getExpiresAt", "branobex.connector.microsoft.rest.objects.v1.AccessToken", // declaring type
	                              "", // param types
	                              "", // param names
	                              "", // exceptions
	                          "java.lang.Long"), 124);
	 
	 
	 
	     
	     
	     
	     setExpiresAtJp = factory.makeSJP("method-execution", // kind
	         factory.makeMethodSig("1", "setExpiresAt", "branobex.connector.microsoft.rest.objects.v1.AccessToken", // declaring type
	                              "java.lang.Long", // param types
	                              "expiresAt", // param names
	                              "", // exceptions
	                "void"), 127);
	     
	     
	     
	     getRefreshTokenJp = factory.makeSJP("method-execution", // kind
	         factory.makeMethodSig("1", "getRefreshToken", "branobex.connector.microsoft.rest.objects.v1.AccessToken", // declaring type
	                              "", // param types
	                              "", // param names
	                              "", // exceptions
	                          "java.lang.String"), 130);
	 
	 
	 
	     
	     
	     
	     setRefreshTokenJp = factory.makeSJP("method-execution", // kind
	         factory.makeMethodSig("1", "setRefreshToken", "branobex.connector.microsoft.rest.objects.v1.AccessToken", // declaring type
	                              "java.lang.String", // param types
	                              "refreshToken", // param names
	                              "", // exceptions
	                "void"), 133);
	     
	     
	     
	     getScopeJp = factory.makeSJP("method-execution", // kind
	         factory.makeMethodSig("1", "getScope", "branobex.connector.microsoft.rest.objects.v1.AccessToken", // declaring type
	                              "", // param types
	                              "", // param names
	                              "", // exceptions
	                          "java.lang.String"), 136);
	 
	 
	 
	     
	     
	     
	     setScopeJp = factory.makeSJP("method-execution", // kind
	         factory.makeMethodSig("1", "setScope", "branobex.connector.microsoft.rest.objects.v1.AccessToken", // declaring type
	                              "java.lang.String", // param types
	                              "scope", // param names
	                              "", // exceptions
	                "void"), 139);
	     
	     
	     
	     getSamlAssertionJp = factory.makeSJP("method-execution", // kind
	         factory.makeMethodSig("1", "getSamlAssertion", "branobex.connector.microsoft.rest.objects.v1.AccessToken", // declaring type
	                              "", // param types
	                              "", // param names
	                              "", // exceptions
	                          "java.lang.String"), 142);
	 
	 
	 
	     
	     
	     
	     setSamlAssertionJp = factory.makeSJP("method-execution", // kind
	         factory.makeMethodSig("1", "setSamlAssertion", "branobex.connector.microsoft.rest.objects.v1.AccessToken", // declaring type
	                              "java.lang.String", // param types
	                              "samlAssertion", // param names
	                              "", // exceptions
	                "void"), 145);
	     
	     
	     
	     
	     
	     
	     // Uses the "staticinitialization" kind with an initializer signature instead of a method
	     // signature.
	     staticInitJp = 
	         factory.makeSJP("staticinitialization", // kind
	             factory.makeInitializerSig("8", "branobex.connector.microsoft.rest.objects.v1.AccessToken"), 0);
	     
	     
	     
	     // Constructor descriptors use the "constructor-execution" kind; the no-argument one has
	     // empty parameter strings.
	     noArgConstructorJp = factory.makeSJP("constructor-execution", // kind
	         factory.makeConstructorSig("1", "branobex.connector.microsoft.rest.objects.v1.AccessToken", // declaring type
	                                  "", // param types
	                                  "", // param names
	                                  ""), 54);
	     // The map constructor's descriptor lists java.util.Map without its type arguments, and
	     // names the parameter tokenMap to match the argument recorded in makeJP.
	     mapConstructorJp = factory.makeSJP("constructor-execution", // kind
	         factory.makeConstructorSig("1", "branobex.connector.microsoft.rest.objects.v1.AccessToken", // declaring type
	                                  "java.util.Map", // param types
	                                  "tokenMap", // param names
	                                  ""), 57);
	 }
}
