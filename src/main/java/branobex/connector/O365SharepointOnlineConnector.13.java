package branobex.connector;

import connector.common.logging.ConnectorLogger;
import connector.common.logging.ConnectorTracingAspect;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.Conversions;
import org.aspectj.runtime.reflect.Factory;

import branobex.connector.sharepointonline.SPOConnectionManager;
import branobex.connector.sharepointonline.sharepointauthentication.ApplicationConfigurationDetails;
import branobex.object.ResourceObject;
import branobex.tools.CloseableIterator;
import branobex.tools.Util;

public class O365SharepointOnlineConnector extends AbstractIQserviceConnector {

	/**
	 * Set lazily by threadPoolExecutor and set back to null in its finally block, so a pool never
	 * outlives one call and every batch run starts with a new pool.
	 */
	ThreadPoolExecutor _threadPool;
	/**
	 * Core and maximum sizes are equal, so this keep-alive does not shrink the pool unless core
	 * thread timeout is enabled.
	 */
	private static int _keepAliveTime;
	private ApplicationConfigurationDetails configDetails;
	
	private static ConnectorLogger _log;
	private static transient ConnectorTracingAspect ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance;
	private static JoinPoint.StaticPart ajc$tjp_0;
	private static JoinPoint.StaticPart ajc$tjp_1;
	private static JoinPoint.StaticPart ajc$tjp_2;
	private static JoinPoint.StaticPart ajc$tjp_3;
	private static JoinPoint.StaticPart ajc$tjp_4;
	private static JoinPoint.StaticPart ajc$tjp_5;
	private static JoinPoint.StaticPart ajc$tjp_6;
	private static JoinPoint.StaticPart ajc$tjp_7;
	private static JoinPoint.StaticPart ajc$tjp_8;
	private static JoinPoint.StaticPart ajc$tjp_9;
	private static JoinPoint.StaticPart ajc$tjp_10;
	private static JoinPoint.StaticPart ajc$tjp_11;
	private static JoinPoint.StaticPart ajc$tjp_12;
	private static JoinPoint.StaticPart ajc$tjp_13;
	private static JoinPoint.StaticPart ajc$tjp_14;
	private static JoinPoint.StaticPart ajc$tjp_15;
	private static JoinPoint.StaticPart ajc$tjp_16;
	private static JoinPoint.StaticPart ajc$tjp_17;
	private static JoinPoint.StaticPart ajc$tjp_18;
	private static JoinPoint.StaticPart ajc$tjp_19;
	
	/**
	 * Iterator over ResourceObjects drawn from per-site iterators; isSiteAvailable turns false
	 * once sitesForAccount is empty.
	 */
	public class SiteCollectionsIterator implements CloseableIterator<ResourceObject> {

		O365SharepointOnlineConnector sharePointOnlineConnector;
		List<SitesIterator> sitesForAccount;
		boolean isSiteAvailable;
		String filter;
		ApplicationConfigurationDetails configDetails;
		private static transient ConnectorTracingAspect ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance;
		private static JoinPoint.StaticPart ajc$tjp_0;
		private static JoinPoint.StaticPart ajc$tjp_1;
		private static JoinPoint.StaticPart ajc$tjp_2;
		private static JoinPoint.StaticPart ajc$tjp_3;
		private static JoinPoint.StaticPart ajc$tjp_4;
		private static JoinPoint.StaticPart ajc$tjp_5;
		private static JoinPoint.StaticPart ajc$tjp_6;
		private static JoinPoint.StaticPart ajc$tjp_7;
		private static JoinPoint.StaticPart ajc$tjp_8;
		private static JoinPoint.StaticPart ajc$tjp_9;
		private static JoinPoint.StaticPart ajc$tjp_10;
		private static JoinPoint.StaticPart ajc$tjp_11;
		private static JoinPoint.StaticPart ajc$tjp_12;
		private static JoinPoint.StaticPart ajc$tjp_13;
		private static JoinPoint.StaticPart ajc$tjp_14;
		private static JoinPoint.StaticPart ajc$tjp_15;
		private static JoinPoint.StaticPart ajc$tjp_16;
		private static JoinPoint.StaticPart ajc$tjp_17;
		private static JoinPoint.StaticPart ajc$tjp_18;
		private static JoinPoint.StaticPart ajc$tjp_19;
		
		/**
		 * Drops the given login from each site and, for sites whose current batch is
		 * exhausted, either fetches the next batch or removes the site.
		 */
		public void cleanUp(Set<SitesIterator> itr, String loginName) {
			JoinPoint point = Factory.makeJP(ajc$tjp_7, this, this, itr, loginName);
			try {
				ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
				if (null != itr) {
					List<UserPropertiesLoader> userPropertiesLoader = new ArrayList<UserPropertiesLoader>();
					// Removals go to sitesForAccount, not to the set being looped, so this loop's
					// iteration is unaffected.
					for (SitesIterator item : itr) {
						// Null is checked before emptiness; a site with no user map is skipped
						// here but can still be refilled or removed below.
						if (null != item.allUsersMap && !Util.isEmpty(item.allUsersMap)) {
							// Drops the login just handled so the same site does not report it
							// again.
							item.allUsersMap.remove(loginName);
						}
						// Only sites whose current batch is used up are refilled or removed.
						if (!item.hasNext()) {
							try {
								// With a filter, the next batch is fetched right here on this
								// thread; false means nothing is left, so the site is dropped.
								if (Util.isNotNullOrEmpty(filter)) {
									if (!item.getNextBatch(item))
										sitesForAccount.remove(item);
								} else {
									// Without a filter, sites that are not complete are queued and
									// fetched together on the pool below.
									if (item.isCompleted)
										sitesForAccount.remove(item);
									else {
										// url and identity are null because the loader gets an
										// existing site, so call() fetches its next batch instead
										// of building a new site.
										userPropertiesLoader.add(new UserPropertiesLoader(null, sharePointOnlineConnector, configDetails.getPageSize(), null, item, configDetails));
									}
								}
							} catch (IOException | ConnectorException e) {
								_log.error(() -> {
									JoinPoint lambdaPoint = Factory.makeJP(ajc$tjp_11, null, null);
									try {
										ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
												.traceMethodEntry(lambdaPoint);
										String message = "Exception while cleanup";
										ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
												.traceMethodExit(lambdaPoint, message);
										return message;
									} catch (Throwable t) {
										ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
												.traceMethodThrow(lambdaPoint, t);
										throw t;
									}
								});
								SPOConnectionManager.exceptionBucketing(e);
							} 
						}
					}
					// The pool is started only when at least one site was queued.
					if (userPropertiesLoader != null && userPropertiesLoader.size() > 0) {
						try {
							threadPoolExecutor(userPropertiesLoader, "Remove");
						} catch (Exception e) {
							_log.error(() -> {
								JoinPoint lambdaPoint = Factory.makeJP(ajc$tjp_10, null, null, e);
								try {
									ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
											.traceMethodEntry(lambdaPoint);
									String message = "Exception in site iterator cleanup - " + e.getMessage();
									ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
											.traceMethodExit(lambdaPoint, message);
									return message;
								} catch (Throwable t) {
									ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
											.traceMethodThrow(lambdaPoint, t);
									throw t;
								}
							});
							SPOConnectionManager.exceptionBucketing(e);
						}
					}
				}
				// Runs even when itr is null, so an empty site list always clears isSiteAvailable.
				if (Util.isEmpty(sitesForAccount)) {
					isSiteAvailable = false;
				}
				ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, null);
			} catch (Throwable t) {
				ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, t);
				throw t;
			}
		}

		/**
		 * Runs the loaders on a fresh thread pool; "Add" keeps sites that have users,
		 * "Remove" drops sites marked for clean-up. The pool is shut down afterwards.
		 */
		public void threadPoolExecutor(List<UserPropertiesLoader> userPropertiesLoader, String op) throws Exception {
			JoinPoint point = Factory.makeJP(ajc$tjp_8, this, this, userPropertiesLoader, op);
			try {
				ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
				try {
					if (_threadPool == null) {
						_log.debug(() -> {
							JoinPoint lambdaPoint = Factory.makeJP(ajc$tjp_9, this, this);
							try {
								ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
										.traceMethodEntry(lambdaPoint);
								String message = "Thread Pool Initiated with PoolSize - " + configDetails.getPoolSize();
								ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
										.traceMethodExit(lambdaPoint, message);
								return message;
							} catch (Throwable t) {
								ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
										.traceMethodThrow(lambdaPoint, t);
								throw t;
							}
						});
						// Fixed size with an unbounded queue: extra loaders wait instead of being
						// rejected. getPoolSize() must be at least 1 and _keepAliveTime must not
						// be negative, or this constructor throws IllegalArgumentException.
						_threadPool = new ThreadPoolExecutor(configDetails.getPoolSize(),
								configDetails.getPoolSize(), _keepAliveTime,
								TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
					}

					// Blocks until every loader has finished; futures come back in the order of
					// the list.
					List<Future<SitesIterator>> futures = _threadPool.invokeAll(userPropertiesLoader);

					for (Future<SitesIterator> future : futures) {
						// A loader failure surfaces here as ExecutionException and stops the loop.
						// Sites handled before it stay added or removed.
						SitesIterator tempItr = future.get();
						// op is matched ignoring case; any value other than Add or Remove changes
						// nothing.
						if (op.equalsIgnoreCase("Add")) {
							// Only sites with at least one user are kept, so empty sites never
							// reach sitesForAccount.
							if (tempItr.allUsersMap != null && tempItr.allUsersMap.size() > 0) {
								sitesForAccount.add(tempItr);
							}
						} else if (op.equalsIgnoreCase("Remove")) {
							// The flag is set by call() when no batch is left.
							if (tempItr.isSiteIteratorCleanUp()) {
								// Works because call() returns the same SitesIterator instance it
								// was given, so the list entry is found.
								sitesForAccount.remove(tempItr);
							}
						}
					}
				} catch (Exception e) {	
					throw e;
				} finally {
					if (_threadPool != null) {
						// All tasks have ended once invokeAll returns, so shutdown only frees the
						// threads; nulling the field makes the next call build a new pool.
						_threadPool.shutdown();
						_threadPool = null;
					}
				}
				ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, null);
			} catch (Throwable t) {
				ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, t);
				throw t;
			}
		}

		/**
		 * Returns the per-class tracing aspect instance used by every trace call in this class.
		 */
		public static ConnectorTracingAspect ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf() {
			return ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance;
		}

		private static void ajc$preClinit() {
			Factory factory = new Factory("O365SharepointOnlineConnector.java", SiteCollectionsIterator.class);
			ajc$tjp_0 = factory.makeSJP("constructor-execution",
					factory.makeConstructorSig("1",
					"branobex.connector.O365SharepointOnlineConnector$SiteCollectionsIterator",
					"branobex.connector.O365SharepointOnlineConnector:java.lang.String:int:branobex.connector.O365SharepointOnlineConnector:java.lang.String:java.lang.String:branobex.connector.sharepointonline.sharepointauthentication.ApplicationConfigurationDetails",
					"this$0:objectType:pageSize:sharePointOnlineConnector:identity:partitionFilter:configDetails",
					"branobex.connector.ConnectorException"), 1861);
			ajc$tjp_1 = factory.makeSJP("method-execution",
					factory.makeMethodSig("1", "close",
					"branobex.connector.O365SharepointOnlineConnector$SiteCollectionsIterator", "", "", "", "void"),
					1927);
			ajc$tjp_10 = factory.makeSJP("method-execution",
					factory.makeMethodSig("100a", "lambda$cleanUp$8",
					"branobex.connector.O365SharepointOnlineConnector$SiteCollectionsIterator", "java.lang.Exception",
					"e", "", "java.lang.Object"), 2088);
			ajc$tjp_11 = factory.makeSJP("method-execution",
					factory.makeMethodSig("100a", "lambda$cleanUp$7",
					"branobex.connector.O365SharepointOnlineConnector$SiteCollectionsIterator", "", "", "",
					"java.lang.Object"), 2079);
			ajc$tjp_12 = factory.makeSJP("method-execution",
					factory.makeMethodSig("100a", "lambda$next$6",
					"branobex.connector.O365SharepointOnlineConnector$SiteCollectionsIterator", "", "", "",
					"java.lang.Object"), 1995);
			ajc$tjp_13 = factory.makeSJP("method-execution",
					factory.makeMethodSig("100a", "lambda$getResourceObject$5",
					"branobex.connector.O365SharepointOnlineConnector$SiteCollectionsIterator", "java.lang.String",
					"roDisplayName", "", "java.lang.Object"), 1981);
			ajc$tjp_14 = factory.makeSJP("method-execution",
					factory.makeMethodSig("100a", "lambda$getResourceObject$4",
					"branobex.connector.O365SharepointOnlineConnector$SiteCollectionsIterator", "java.lang.String",
					"loginNameToProcess", "", "java.lang.Object"), 1968);
			ajc$tjp_15 = factory.makeSJP("method-execution",
					factory.makeMethodSig("100a", "lambda$getResourceObject$3",
					"branobex.connector.O365SharepointOnlineConnector$SiteCollectionsIterator", "", "", "",
					"java.lang.Object"), 1943);
			ajc$tjp_16 = factory.makeSJP("method-execution",
					factory.makeMethodSig("100a", "lambda$new$2",
					"branobex.connector.O365SharepointOnlineConnector$SiteCollectionsIterator", "", "", "",
					"java.lang.Object"), 1920);
			ajc$tjp_17 = factory.makeSJP("method-execution",
					factory.makeMethodSig("100a", "lambda$new$1",
					"branobex.connector.O365SharepointOnlineConnector$SiteCollectionsIterator", "java.lang.Exception",
					"e", "", "java.lang.Object"), 1916);
			ajc$tjp_18 = factory.makeSJP("method-execution",
					factory.makeMethodSig("100a", "lambda$new$0",
					"branobex.connector.O365SharepointOnlineConnector$SiteCollectionsIterator", "", "", "",
					"java.lang.Object"), 1913);
			ajc$tjp_19 = factory.makeSJP("staticinitialization",
					factory.makeInitializerSig("8",
					"branobex.connector.O365SharepointOnlineConnector$SiteCollectionsIterator"), 0);
			ajc$tjp_2 = factory.makeSJP("method-execution",
					factory.makeMethodSig("1", "hasNext",
					"branobex.connector.O365SharepointOnlineConnector$SiteCollectionsIterator", "", "", "", "boolean"),
					1931);
			ajc$tjp_3 = factory.makeSJP("method-execution",
					factory.makeMethodSig("1", "getResourceObject",
					"branobex.connector.O365SharepointOnlineConnector$SiteCollectionsIterator", "", "",
					"branobex.connector.InvalidConfigurationException", "branobex.object.ResourceObject"), 1943);
			ajc$tjp_4 = factory.makeSJP("method-execution",
					factory.makeMethodSig("1", "next",
					"branobex.connector.O365SharepointOnlineConnector$SiteCollectionsIterator", "", "", "",
					"branobex.object.ResourceObject"), 1989);
			ajc$tjp_5 = factory.makeSJP("method-execution",
					factory.makeMethodSig("1", "getGroupsPopulated",
					"branobex.connector.O365SharepointOnlineConnector$SiteCollectionsIterator", "", "",
					"branobex.connector.ConnectorException", "branobex.object.ResourceObject"), 2010);
			ajc$tjp_6 = factory.makeSJP("method-execution",
					factory.makeMethodSig("1", "getLoginName",
					"branobex.connector.O365SharepointOnlineConnector$SiteCollectionsIterator", "java.lang.Object",
					"user", "", "java.lang.String"), 2035);
			ajc$tjp_7 = factory.makeSJP("method-execution",
					factory.makeMethodSig("1", "cleanUp",
					"branobex.connector.O365SharepointOnlineConnector$SiteCollectionsIterator",
					"java.util.Set:java.lang.String", "itr:loginName", "", "void"), 2059);
			ajc$tjp_8 = factory.makeSJP("method-execution",
					factory.makeMethodSig("1", "threadPoolExecutor",
					"branobex.connector.O365SharepointOnlineConnector$SiteCollectionsIterator",
					"java.util.List:java.lang.String", "userPropertiesLoader:op", "java.lang.Exception", "void"), 2105);
			ajc$tjp_9 = factory.makeSJP("method-execution",
					factory.makeMethodSig("1002", "lambda$threadPoolExecutor$9",
					"branobex.connector.O365SharepointOnlineConnector$SiteCollectionsIterator", "", "", "",
					"java.lang.Object"), 2106);
		}

	}
	
	/**
	 * Task run on the pool. It either builds a new SitesIterator or advances an existing one, and
	 * returns it.
	 */
	public class UserPropertiesLoader implements Callable<SitesIterator> {
		SitesIterator siteItr;
		O365SharepointOnlineConnector sharepointOnline;
		String url;
		String identity;
		int pageSize;
		ApplicationConfigurationDetails configDetails;
		private static transient ConnectorTracingAspect ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance;
		private static JoinPoint.StaticPart ajc$tjp_0;
		private static JoinPoint.StaticPart ajc$tjp_1;
		private static JoinPoint.StaticPart ajc$tjp_2;

		static {
			ajc$preClinit();
			ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance = ConnectorTracingAspect.ajc$createAspectInstance("branobex.connector.O365SharepointOnlineConnector$UserPropertiesLoader");
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().initLogger(ajc$tjp_2);
		}

	    public UserPropertiesLoader(String url, O365SharepointOnlineConnector sharepointOnline, 
	    		int pageSize, String identity, SitesIterator iter, ApplicationConfigurationDetails configDetails) throws ConnectorException {
			// The enclosing connector is the first traced argument, ahead of the declared
			// parameters.
			JoinPoint point = Factory.makeJP(ajc$tjp_0, this, this, new Object[] { O365SharepointOnlineConnector.this,
					url, sharepointOnline, Conversions.intObject(pageSize), identity, iter, configDetails });
			try {
				ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorEntry(point);
				this.sharepointOnline = sharepointOnline;
		    	this.url = url;
		    	this.identity = identity;
		    	this.pageSize = pageSize;
		    	this.siteItr = iter;
		    	this.configDetails = configDetails;
				ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorExit(point);
			} catch (Throwable t) {
				ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorThrow(point, t);
				throw t;
			}
	    }
		
		/**
		 * Loads a new site when none is set, otherwise fetches the next batch and marks
		 * the site for clean-up once no batch is left.
		 */
		@Override
		public SitesIterator call() throws ConnectorException, IOException {
			JoinPoint point = Factory.makeJP(ajc$tjp_1, this, this);
			try {
				ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
				// A new site is built from url and identity; this branch needs both set.
				if(siteItr == null) {
					siteItr = new SitesIterator(url, sharepointOnline, pageSize, 
							identity, null, configDetails);
				} else {
					// false means no further batch exists for this site.
					boolean isCleanUp = siteItr.getNextBatch(siteItr);
					if(!isCleanUp) {
						// Only marks the site; threadPoolExecutor drops it from sitesForAccount in
						// Remove mode.
						siteItr.setSiteIteratorCleanUp(true);
					}
				}
				
				// Same instance as siteItr, so Remove can match it by identity.
				SitesIterator result = siteItr;
				ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, result);
				return result;
			} catch (Throwable t) {
				ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, t);
				throw t;
			}
		}

		public static ConnectorTracingAspect ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf() {
			return ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance;
		}

		private static void ajc$preClinit() {
			Factory factory = new Factory("O365SharepointOnlineConnector.java", UserPropertiesLoader.class);
			ajc$tjp_0 = factory.makeSJP("constructor-execution",
					factory.makeConstructorSig("1",
					"branobex.connector.O365SharepointOnlineConnector$UserPropertiesLoader",
					"branobex.connector.O365SharepointOnlineConnector:java.lang.String:branobex.connector.O365SharepointOnlineConnector:int:java.lang.String:branobex.connector.O365SharepointOnlineConnector$SitesIterator:branobex.connector.sharepointonline.sharepointauthentication.ApplicationConfigurationDetails",
					"this$0:url:sharepointOnline:pageSize:identity:iter:configDetails",
					"branobex.connector.ConnectorException"), 1825);
			ajc$tjp_1 = factory.makeSJP("method-execution",
					factory.makeMethodSig("1", "call",
					"branobex.connector.O365SharepointOnlineConnector$UserPropertiesLoader", "", "",
					"branobex.connector.ConnectorException:java.io.IOException",
					"branobex.connector.O365SharepointOnlineConnector$SitesIterator"), 1838);
			ajc$tjp_2 = factory.makeSJP("staticinitialization",
					factory.makeInitializerSig("8",
					"branobex.connector.O365SharepointOnlineConnector$UserPropertiesLoader"), 0);
		}

	}
	
}
