// Stand-in for the LDAP directory server the LDAP connectors read (TivoliDS, ITIM, the generic LDAP base,
// and with ActiveDirectoryBehaviour, an Active Directory domain controller and global catalog):
// UnboundID's in-memory directory server on loopback, seeded from an LDIF file.
package standin;

import java.io.Closeable;
import java.net.InetAddress;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.schema.Schema;

/**
 * An LDAP directory listening on 127.0.0.1. It holds one base DN, accepts simple binds of the
 * admin DN (and of any entry by its userPassword), and starts with the entries of a seed LDIF.
 * Without a schema file, schema checking is off, so seeds may use any object classes and
 * attributes. With a schema file (an LDIF subschema entry, e.g. the ITIM classes), the schema is
 * the standard one plus that file's definitions, and the directory publishes it (cn=schema) for
 * clients that read it.
 */
public class LdapDirectoryStandIn implements Closeable {

    public static final String ADMIN_DN = "cn=Directory Manager";
    public static final String ADMIN_PASSWORD = "secret";

    private final InMemoryDirectoryServer server;

    /**
     * Starts the directory.
     *
     * @param port     port to listen on; 0 picks a free one (see {@link #getPort()})
     * @param baseDN   the base DN the directory holds
     * @param ldifPath seed entries (null for none; the seed must contain the base entry)
     */
    public LdapDirectoryStandIn(int port, String baseDN, String ldifPath) throws LDAPException {
        this(port, baseDN, ldifPath, null);
    }

    /** As above, with the standard schema extended by the definitions of schemaLdifPath (null: no schema). */
    public LdapDirectoryStandIn(int port, String baseDN, String ldifPath, String schemaLdifPath) throws LDAPException {
        this(port, baseDN, ldifPath, schemaLdifPath, null, -1);
    }

    /**
     * As above, with the Active Directory behaviour (null: none) and, with it, a global-catalog
     * listener on gcPort (0 picks a free one, see {@link #getGlobalCatalogPort()}; -1: none).
     */
    public LdapDirectoryStandIn(int port, String baseDN, String ldifPath, String schemaLdifPath,
            ActiveDirectoryBehaviour ad, int gcPort) throws LDAPException {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(baseDN);
        config.addAdditionalBindCredentials(ADMIN_DN, ADMIN_PASSWORD);
        if (schemaLdifPath == null) {
            config.setSchema(null);
        } else {
            try {
                config.setSchema(Schema.mergeSchemas(Schema.getDefaultStandardSchema(),
                        Schema.getSchema(schemaLdifPath)));
            } catch (java.io.IOException | com.unboundid.ldif.LDIFException e) {
                throw new IllegalArgumentException("Cannot read the schema " + schemaLdifPath + ": " + e, e);
            }
        }
        try {
            InMemoryListenerConfig ldap = InMemoryListenerConfig.createLDAPConfig("default",
                    InetAddress.getByName("127.0.0.1"), port, null);
            if (ad != null && gcPort >= 0) {
                config.setListenerConfigs(ldap, InMemoryListenerConfig.createLDAPConfig("gc",
                        InetAddress.getByName("127.0.0.1"), gcPort, null));
            } else {
                config.setListenerConfigs(ldap);
            }
        } catch (java.net.UnknownHostException e) {
            throw new IllegalStateException(e);
        }
        if (ad != null) {
            config.addInMemoryOperationInterceptor(ad);
        }
        server = new InMemoryDirectoryServer(config);
        if (ad != null) {
            ad.seed(server, ldifPath);
        } else if (ldifPath != null) {
            server.importFromLDIF(true, ldifPath);
        }
        server.startListening();
    }

    /** The port the directory listens on. */
    public int getPort() {
        return server.getListenPort();
    }

    /** The port of the global-catalog listener (AD behaviour only). */
    public int getGlobalCatalogPort() {
        return server.getListenPort("gc");
    }

    @Override
    public void close() {
        server.shutDown(true);
    }

    /**
     * Usage: LdapDirectoryStandIn [--ad GC_PORT] PORT BASE_DN [LDIF_FILE [SCHEMA_LDIF]]; runs until
     * the process is stopped. --ad adds the Active Directory behaviour and a global catalog.
     */
    public static void main(String[] args) throws Exception {
        int gcPort = -1;
        if (args.length > 1 && "--ad".equals(args[0])) {
            gcPort = Integer.parseInt(args[1]);
            args = java.util.Arrays.copyOfRange(args, 2, args.length);
        }
        if (args.length < 2) {
            System.err.println("usage: LdapDirectoryStandIn [--ad GC_PORT] PORT BASE_DN [LDIF_FILE [SCHEMA_LDIF]]");
            System.exit(2);
        }
        ActiveDirectoryBehaviour ad = gcPort < 0 ? null : ActiveDirectoryBehaviour.forDomain(args[1]);
        LdapDirectoryStandIn dir = new LdapDirectoryStandIn(Integer.parseInt(args[0]), args[1],
                args.length > 2 ? args[2] : null, args.length > 3 ? args[3] : null, ad, gcPort);
        System.out.println("LDAP directory on 127.0.0.1:" + dir.getPort() + " base " + args[1]
                + ", admin " + ADMIN_DN + " / " + ADMIN_PASSWORD);
        if (ad != null) {
            System.out.println("Active Directory domain " + ad.getDnsName() + " (" + ad.getNetBIOSName() + ", SID "
                    + ad.getDomainSid() + "), global catalog on 127.0.0.1:" + dir.getGlobalCatalogPort());
        }
        Runtime.getRuntime().addShutdownHook(new Thread(dir::close));
        Thread.currentThread().join();
    }
}
