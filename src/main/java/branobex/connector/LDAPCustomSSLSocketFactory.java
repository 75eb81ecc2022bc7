/*
 * Supplies TLS sockets whose peer certificate chains are judged by a nested X509TrustManager that
 * hands every check to the platform's default trust manager. The constructor builds a TLS
 * SSLContext around that trust manager and keeps its socket factory, and each createSocket and
 * cipher-suite method forwards to that stored factory unchanged. The constructors, getDefault,
 * each overridden method and each message lambda wrap their bodies in entry, exit and throw
 * reports to a ConnectorTracingAspect instance, using static join point descriptors. Both static
 * initializers run preClinit before anything else, because every traced call reads those
 * descriptors and the aspect instance.
 */
package branobex.connector;

import connector.common.logging.ConnectorLogger;
import connector.common.logging.ConnectorTracingAspect;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.JoinPoint.StaticPart;
import org.aspectj.runtime.internal.Conversions;
import org.aspectj.runtime.reflect.Factory;

/**
 * Extends SSLSocketFactory so an instance can be handed wherever a SocketFactory is expected,
 * while all socket and cipher-suite work goes to the delegate held in factory.
 */
public class LDAPCustomSSLSocketFactory extends SSLSocketFactory {

    /**
     * Shared by the outer class and the nested trust manager; assigned once in the static block
     * from ConnectorLogger.getLogger with LDAPConnector.class, not this class.
     */
    private static ConnectorLogger log;
    
    /**
     * Assigned only in the constructor from the TLS context; if context setup throws, the catch
     * only logs and this field is left unassigned.
     */
    private SSLSocketFactory factory;
 
    public LDAPCustomSSLSocketFactory() {
        // The join point is built before the try so the throw handler below reports against the
        // same object that the entry call saw.
        JoinPoint tjp = Factory.makeJP(constructorJp, this, this);
        try {
            // Entry is reported before context setup; exit is still reported when setup fails,
            // because the inner catch absorbs the exception.
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorEntry(tjp);
            try {
                // SSLContext.getInstance throws NoSuchAlgorithmException if no provider offers
                // "TLS"; that exception lands in the inner catch below.
                SSLContext sslContext = SSLContext.getInstance("TLS");
                // Key managers are passed as null and a fresh SecureRandom is supplied; the single
                // trust manager decides whether a peer's certificate chain is accepted during the
                // handshake.
                sslContext.init(null, new TrustManager[] { new AllowAllTrustManager() }, new SecureRandom());
                factory = sslContext.getSocketFactory();
 
            } catch (Exception ex) {
            	// The message lambda traces itself under lambdaNewJp with the captured exception
            	// as its argument; its text joins the fixed prefix directly to ex.getMessage()
            	// with no space, so a null message yields "...custom socket factory.null".
            	log.error(() -> {
                    JoinPoint lambdaTjp = Factory.makeJP(lambdaNewJp, null, null, ex);
                    try {
                        ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(lambdaTjp);
                        String message = "Exception getting custom socket factory." + ex.getMessage();
                        ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(lambdaTjp, message);
                        return message;
                    } catch (Throwable t) {
                        ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(lambdaTjp, t);
                        throw t;
                    }
                }, ex);
            }
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorExit(tjp);
        } catch (Throwable t) {
            // Only throwables that escape the inner catch reach here, such as Errors or failures
            // inside the tracing or logging calls; they are reported and then rethrown unchanged.
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorThrow(tjp, t);
            throw t;
        }
    }
 
    /**
     * Static factory typed as SocketFactory; each call builds a new instance, and so a new
     * SSLContext and SecureRandom, rather than returning a shared one.
     */
    public static SocketFactory getDefault() {
        JoinPoint tjp = Factory.makeJP(getDefaultJp, null, null);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(tjp);
            LDAPCustomSSLSocketFactory result = new LDAPCustomSSLSocketFactory();
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(tjp, result);
            return result;
        } catch (Throwable t) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(tjp, t);
            throw t;
        }
    }
 
 
    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        // The argument array must follow the order of the parameter names declared for
        // createSocketSocketJp in preClinit; the primitives are boxed so the aspect receives
        // objects.
        JoinPoint tjp = Factory.makeJP(createSocketSocketJp, this, this,
                new Object[] { socket, host, Conversions.intObject(port), Conversions.booleanObject(autoClose) });
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(tjp);
            // autoClose is passed on, so when it is true, closing the returned
            // TLS socket also closes the given socket.
            Socket result = factory.createSocket(socket, host, port, autoClose);
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(tjp, result);
            return result;
        } catch (Throwable t) {
            // Rethrowing the caught Throwable compiles with only IOException declared because
            // Java's precise rethrow knows the try body can throw only IOException or unchecked
            // exceptions.
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(tjp, t);
            throw t;
        }
    }
 
    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        JoinPoint tjp = Factory.makeJP(createSocketInetJp, this, this,
                new Object[] { address, Conversions.intObject(port), localAddress, Conversions.intObject(localPort) });
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(tjp);
            // The local address and port are passed through to the delegate, so binding of the
            // local end happens there.
            Socket result = factory.createSocket(address, port, localAddress, localPort);
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(tjp, result);
            return result;
        } catch (Throwable t) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(tjp, t);
            throw t;
        }
    }
 
    @Override
    public Socket createSocket(InetAddress address, int port) throws IOException {
        // The two-argument makeJP overload takes the arguments directly instead of an array; their
        // order matches the "address:port" names in the descriptor.
        JoinPoint tjp = Factory.makeJP(createSocketInetPortJp, this, this, address, Conversions.intObject(port));
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(tjp);
            // Connection setup and any IOException come from the delegate; the catch below records
            // the exception before propagating it.
            Socket result = factory.createSocket(address, port);
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(tjp, result);
            return result;
        } catch (Throwable t) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(tjp, t);
            throw t;
        }
    }
 
    @Override
    public Socket createSocket(String host, int port, InetAddress localAddress, int localPort) throws IOException {
        JoinPoint tjp = Factory.makeJP(createSocketHostPortJp, this, this,
                new Object[] { host, Conversions.intObject(port), localAddress, Conversions.intObject(localPort) });
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(tjp);
            // Same pass-through as the address form, with the host given as a String.
            Socket result = factory.createSocket(host, port, localAddress, localPort);
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(tjp, result);
            return result;
        } catch (Throwable t) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(tjp, t);
            throw t;
        }
    }
 
    @Override
    public Socket createSocket(String host, int port) throws IOException {
        // Host and boxed port are the join point arguments, in the order of the "host:port"
        // descriptor names.
        JoinPoint tjp = Factory.makeJP(createSocketHostJp, this, this, host, Conversions.intObject(port));
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(tjp);
            Socket result = factory.createSocket(host, port);
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(tjp, result);
            return result;
        } catch (Throwable t) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(tjp, t);
            throw t;
        }
    }
 
 
    @Override
    public String[] getDefaultCipherSuites() {
        JoinPoint tjp = Factory.makeJP(getDefaultCipherSuitesJp, this, this);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(tjp);
            // Returns the delegate's array as is, with no filtering of suites.
            String[] result = factory.getDefaultCipherSuites();
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(tjp, result);
            return result;
        } catch (Throwable t) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(tjp, t);
            throw t;
        }
    }
 
    @Override
    public String[] getSupportedCipherSuites() {
        JoinPoint tjp = Factory.makeJP(getSupportedCipherSuitesJp, this, this);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(tjp);
            // Reports the delegate's supported suites unchanged, just as the default-suites method
            // does.
            String[] result = factory.getSupportedCipherSuites();
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(tjp, result);
            return result;
        } catch (Throwable t) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(tjp, t);
            throw t;
        }
    }

    // Tracing aspect instance and the join point descriptors it reports on.
    private static transient ConnectorTracingAspect aspectInstance;
    /**
     * Each descriptor is assigned once in preClinit during class initialization and then read by
     * makeJP on every traced call.
     */
    private static StaticPart constructorJp;
    private static StaticPart getDefaultJp;
    private static StaticPart createSocketSocketJp;
    private static StaticPart createSocketInetJp;
    private static StaticPart createSocketInetPortJp;
    private static StaticPart createSocketHostJp;
    private static StaticPart createSocketHostPortJp;
    private static StaticPart getDefaultCipherSuitesJp;
    private static StaticPart getSupportedCipherSuitesJp;
    /**
     * Passed to initLogger at the end of the static block rather than to any method trace.
     */
    private static StaticPart staticInitJp;
    private static StaticPart lambdaNewJp;
    
    static {
        // Must run first: the descriptors it fills, including staticInitJp, are used below and by
        // every later traced call.
        preClinit();
        // The aspect instance is created with the class's full name and becomes what localAspectOf
        // returns; before this line that accessor yields null.
        aspectInstance = ConnectorTracingAspect.ajc$createAspectInstance("branobex.connector.LDAPCustomSSLSocketFactory");
        try {
            log = ConnectorLogger.getLogger(LDAPConnector.class);
        } catch ( Throwable t ) {
            // An ExceptionInInitializerError propagates immediately without an initLogger call;
            // any other throwable still triggers initLogger with staticInitJp before being
            // rethrown.
            if ( t instanceof ExceptionInInitializerError ) throw (ExceptionInInitializerError)t;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().initLogger(staticInitJp);
            throw t;
        }

        // On the normal path initLogger runs only after log has been assigned.
        ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().initLogger(staticInitJp);
    }

    /**
     * Every traced body in the outer class calls this accessor, so it must stay static and return
     * the instance set in the static block.
     */
    public static ConnectorTracingAspect ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf() {
        return aspectInstance;
    }

    private static void preClinit() {
        // One Factory, tied to the source file name and this class, creates all outer descriptors;
        // each makeSJP pairs a join point kind with a signature built from literal strings.
        Factory mf = new Factory("LDAPCustomSSLSocketFactory.java", LDAPCustomSSLSocketFactory.class);
        // Signature strings are literals, so renaming a member or changing its parameters requires
        // editing the matching descriptor here, or traces will keep reporting the old signature.
        constructorJp = mf.makeSJP("constructor-execution",
            mf.makeConstructorSig("1", "branobex.connector.LDAPCustomSSLSocketFactory", "", "", ""), 55);
        getDefaultJp = mf.makeSJP("method-execution",
            mf.makeMethodSig("9", "getDefault", "branobex.connector.LDAPCustomSSLSocketFactory", "", "", "", "javax.net.SocketFactory"), 66);
        staticInitJp = mf.makeSJP("staticinitialization",
            mf.makeInitializerSig("8", "branobex.connector.LDAPCustomSSLSocketFactory"), 46);
        createSocketSocketJp = mf.makeSJP("method-execution", 
            mf.makeMethodSig("1", "createSocket", "branobex.connector.LDAPCustomSSLSocketFactory", 
                "java.net.Socket:java.lang.String:int:boolean", "socket:host:port:autoClose", "java.io.IOException", 
                    "java.net.Socket"), 70);
        createSocketInetJp = mf.makeSJP("method-execution", 
            mf.makeMethodSig("1", "createSocket", "branobex.connector.LDAPCustomSSLSocketFactory", 
                "java.net.InetAddress:int:java.net.InetAddress:int", "address:port:localAddress:localPort", "java.io.IOException", 
                    "java.net.Socket"), 74);
        createSocketInetPortJp = mf.makeSJP("method-execution", 
            mf.makeMethodSig("1", "createSocket", "branobex.connector.LDAPCustomSSLSocketFactory", 
                "java.net.InetAddress:int", "address:port", "java.io.IOException", 
                    "java.net.Socket"), 78);
        createSocketHostPortJp = mf.makeSJP("method-execution", 
            mf.makeMethodSig("1", "createSocket", "branobex.connector.LDAPCustomSSLSocketFactory", 
                "java.lang.String:int:java.net.InetAddress:int", "host:port:localAddress:localPort", "java.io.IOException", 
                    "java.net.Socket"), 82);
        createSocketHostJp = mf.makeSJP("method-execution", 
            mf.makeMethodSig("1", "createSocket", "branobex.connector.LDAPCustomSSLSocketFactory", 
                "java.lang.String:int", "host:port", "java.io.IOException", 
                    "java.net.Socket"), 86);
        getDefaultCipherSuitesJp = mf.makeSJP("method-execution", 
            mf.makeMethodSig("1", "getDefaultCipherSuites", "branobex.connector.LDAPCustomSSLSocketFactory", 
                "", "", "", "[Ljava.lang.String;"), 90);
        getSupportedCipherSuitesJp = mf.makeSJP("method-execution", 
            mf.makeMethodSig("1", "getSupportedCipherSuites", "branobex.connector.LDAPCustomSSLSocketFactory", 
                "", "", "", "[Ljava.lang.String;"), 94);
        // Describes the constructor's error-message lambda, with one Exception parameter named ex,
        // which matches the captured exception passed to makeJP in the constructor.
        lambdaNewJp = mf.makeSJP("method-execution", 
            mf.makeMethodSig("100a", "lambda$new$0", "branobex.connector.LDAPCustomSSLSocketFactory", 
                "java.lang.Exception", "ex", "", "java.lang.Object"), 61);
    }
    
    // Trust manager that checks certificate chains against the platform's default trust store.
    public class AllowAllTrustManager implements X509TrustManager {
        /**
         * The nested class keeps its own aspect instance and descriptors, separate from the outer
         * class's, and fills them in its own static block.
         */
        private static transient ConnectorTracingAspect aspectInstance;
        private static StaticPart trustConstructorJp;
        private static StaticPart getAcceptedIssuersJp;
        private static StaticPart checkClientTrustedJp;
        private static StaticPart checkServerTrustedJp;
        private static StaticPart trustStaticInitJp;
        private static StaticPart lambdaServerJp;
        private static StaticPart lambdaClientJp;

        static {
            // As in the outer class, descriptors are built before the aspect instance is created
            // and before initLogger reads trustStaticInitJp.
            AllowAllTrustManager.preClinit();
            aspectInstance = ConnectorTracingAspect.ajc$createAspectInstance("branobex.connector.LDAPCustomSSLSocketFactory$AllowAllTrustManager");
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().initLogger(trustStaticInitJp);
        }

        public AllowAllTrustManager() {
            // The enclosing factory instance is passed as the join point argument, matching the
            // single outer-class parameter declared in trustConstructorJp.
            JoinPoint tjp = Factory.makeJP(trustConstructorJp, this, this, LDAPCustomSSLSocketFactory.this);
            try {
                ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorEntry(tjp);
                ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorExit(tjp);
            } catch (Throwable t) {
                ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorThrow(tjp, t);
                throw t;
            }
        }

        @Override
        public java.security.cert.X509Certificate[] getAcceptedIssuers() {
            JoinPoint tjp = Factory.makeJP(getAcceptedIssuersJp, this, this);
            try {
                ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(tjp);
                // A new zero-length array is created on each call, so no accepted issuers are
                // advertised.
                X509Certificate[] certificates = new X509Certificate[0];
                ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(tjp, certificates);
                return certificates;
            } catch (Throwable t) {
                ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(tjp, t);
                throw t;
            }
        } 

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            JoinPoint tjp = Factory.makeJP(checkClientTrustedJp, this, this, chain, authType);
            try {
                ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(tjp);
                // The delegate throws CertificateException when it rejects the chain; the info
                // message is then skipped, and the catch reports the exception and rethrows it, so
                // "Verified" is logged only after a successful check.
                defaultTrustManager().checkClientTrusted(chain, authType);
                log.info(() -> {
                    JoinPoint lambdaTjp = Factory.makeJP(lambdaClientJp, null, null);
                    try {
                        ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(lambdaTjp);
                        String message = "Verified CLIENT certification.";
                        ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(lambdaTjp, message);
                        return message;
                    } catch (Throwable t) {
                        ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(lambdaTjp, t);
                        throw t;
                    }
                });
                ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(tjp, null);
            } catch (Throwable t) {
                ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(tjp, t);
                throw t;
            }
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            JoinPoint tjp = Factory.makeJP(checkServerTrustedJp, this, this, chain, authType);
            try {
                ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(tjp);
                // Same order as the client check: validation first, then the success message, with
                // any rejection propagating to the TLS handshake.
                defaultTrustManager().checkServerTrusted(chain, authType);
                log.info(() -> {
                    JoinPoint lambdaTjp = Factory.makeJP(lambdaServerJp, null, null);
                    try {
                        ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(lambdaTjp);
                        String message = "Verified SERVER certification.";
                        ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(lambdaTjp, message);
                        return message;
                    } catch (Throwable t) {
                        ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(lambdaTjp, t);
                        throw t;
                    }
                });
                ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(tjp, null);
            } catch (Throwable t) {
                ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(tjp, t);
                throw t;
            }
        }
        
        /**
         * Builds a new TrustManagerFactory on every call rather than caching one, so each
         * certificate check repeats this setup.
         */
        private X509TrustManager defaultTrustManager() throws CertificateException {
            try {
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                // Initialising with a null KeyStore makes the factory use the platform's default
                // trust material.
                tmf.init((KeyStore) null);
                // Returns the first X509TrustManager in the factory's list; any other trust
                // manager types are skipped.
                for (TrustManager tm : tmf.getTrustManagers()) {
                    if (tm instanceof X509TrustManager) {
                        return (X509TrustManager) tm;
                    }
                }
            } catch (GeneralSecurityException e) {
                // Lookup or init failures are wrapped in CertificateException so callers of the
                // check methods see only the exception type they declare.
                throw new CertificateException(e);
            }
            // Reached only when the factory offers no X509TrustManager at all.
            throw new CertificateException("No default X509TrustManager available");
        }

        /**
         * Fills the nested class's descriptors from its own Factory; called first in its static
         * block.
         */
        private static void preClinit() {
            Factory mf = new Factory("LDAPCustomSSLSocketFactory.java", AllowAllTrustManager.class);
            // The constructor signature lists the enclosing factory type as its one parameter,
            // named this$0.
            trustConstructorJp = mf.makeSJP("constructor-execution", 
                mf.makeConstructorSig("1", "branobex.connector.LDAPCustomSSLSocketFactory$AllowAllTrustManager", 
                    "branobex.connector.LDAPCustomSSLSocketFactory", "this$0", ""), 101);
            getAcceptedIssuersJp = mf.makeSJP("method-execution", 
                mf.makeMethodSig("1", "getAcceptedIssuers", "branobex.connector.LDAPCustomSSLSocketFactory$AllowAllTrustManager", 
                "", "", "", "[Ljava.security.cert.X509Certificate;"), 103);
            checkClientTrustedJp = mf.makeSJP("method-execution", 
                mf.makeMethodSig("1", "checkClientTrusted", "branobex.connector.LDAPCustomSSLSocketFactory$AllowAllTrustManager", 
                "[Ljava.security.cert.X509Certificate;:java.lang.String", "chain:authType", "java.security.cert.CertificateException", "void"), 106);
            checkServerTrustedJp = mf.makeSJP("method-execution", 
                mf.makeMethodSig("1", "checkServerTrusted", "branobex.connector.LDAPCustomSSLSocketFactory$AllowAllTrustManager", 
                "[Ljava.security.cert.X509Certificate;:java.lang.String", "chain:authType", "java.security.cert.CertificateException", "void"), 109);
            // Descriptor for the server-check message lambda; it takes no parameters and returns
            // Object.
            lambdaServerJp = mf.makeSJP("method-execution", 
                mf.makeMethodSig("100a", "lambda$checkServerTrusted$1", "branobex.connector.LDAPCustomSSLSocketFactory$AllowAllTrustManager", 
                "", "", "", "java.lang.Object"), 109);
            // Descriptor for the client-check message lambda, built like the server one.
            lambdaClientJp = mf.makeSJP("method-execution", 
                mf.makeMethodSig("100a", "lambda$checkClientTrusted$0", "branobex.connector.LDAPCustomSSLSocketFactory$AllowAllTrustManager", 
                "", "", "", "java.lang.Object"), 106);
            trustStaticInitJp = mf.makeSJP("staticinitialization", 
                mf.makeInitializerSig("8", "branobex.connector.LDAPCustomSSLSocketFactory$AllowAllTrustManager"), 0);
        }

        /**
         * Read by every traced body in the nested class; it returns the nested aspect instance,
         * not the outer one.
         */
        public static ConnectorTracingAspect ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf() {
            return aspectInstance;
        }
    }
    
}
