/*
 * Brings up a Kerberos KDC and a secured node in this JVM and stops both in close. The
 * constructor's order matters: the SSL stores are set first, and the KDC is started and its
 * keytabs exported before the krb5.conf and realm properties point at it. The node starts last,
 * with the service keytab. All of these are JVM-wide system properties, so a later cluster in the
 * same JVM overwrites them.
 */
package com.huawei.fusioninsight.elasticsearch.transport;

import com.huawei.fusioninsight.elasticsearch.transport.common.Configuration;
import com.huawei.fusioninsight.elasticsearch.transport.common.SecurityConstant;
import com.huawei.fusioninsight.elasticsearch.transport.plugin.HwTransportPlugin;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collections;

import org.apache.kerby.kerberos.kerb.KrbException;
import org.apache.kerby.kerberos.kerb.server.SimpleKdcServer;
import org.apache.kerby.util.NetworkUtil;
import org.elasticsearch.common.settings.Settings;

import stubs.LocalNode;
import stubs.TokenServicePlugin;

/**
 * A KDC (Apache Kerby) with the client and service principals, each in its own keytab, and a node on
 * the hw transport with HwTransportPlugin and the token-service stand-in; with SSL, stubs/localhost.p12
 * is the JVM's key and trust store.
 */
public class SecureCluster implements Closeable {
    public static final String REALM = "EXAMPLE.COM";

    public static final String CLIENT_PRINCIPAL = "user@" + REALM;

    public static final String SERVICE_PRINCIPAL = "elasticsearch/hadoop.example.com@" + REALM;

    public final SimpleKdcServer kdc = new SimpleKdcServer();

    public final File dir;

    public final LocalNode node;

    public SecureCluster(boolean sslEnabled) throws Exception {
        if (sslEnabled) {
            // The path is relative to the working directory, so the tests must run from the folder
            // that holds stubs/. The stores are set before anything builds the default SSLContext,
            // which reads these properties only once.
            String store = new File("stubs/localhost.p12").getAbsolutePath();
            System.setProperty("javax.net.ssl.keyStore", store);
            System.setProperty("javax.net.ssl.keyStorePassword", "changeit");
            System.setProperty("javax.net.ssl.trustStore", store);
            System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        }
        dir = Files.createTempDirectory("kdc").toFile();
        kdc.setWorkDir(dir);
        kdc.setKdcHost("localhost");
        kdc.setKdcRealm(REALM);
        kdc.setAllowUdp(false);
        kdc.setKdcTcpPort(NetworkUtil.getServerPort());
        kdc.init();
        kdc.start();
        kdc.createPrincipals(CLIENT_PRINCIPAL, SERVICE_PRINCIPAL);
        kdc.exportPrincipal(CLIENT_PRINCIPAL, new File(dir, "user.keytab"));
        File serviceKeytab = new File(dir, "service.keytab");
        kdc.exportPrincipal(SERVICE_PRINCIPAL, serviceKeytab);
        // Kerby's init writes krb5.conf into the work directory. The JVM loads its Kerberos
        // configuration once, so this property must be set before the first Kerberos login.
        System.setProperty("java.security.krb5.conf", new File(dir, "krb5.conf").getPath());
        // ClientFactory needs this realm: RefusedKeytabTest shows getClient failing while it is
        // cleared.
        System.setProperty("server.default.realm", REALM);
        // The node runs the hw transport, with TLS only when sslEnabled. The token service plugin
        // gets the service keytab and principal so it can accept the client's SPNEGO token.
        node = LocalNode.start(Settings.builder()
                .put("transport.type", SecurityConstant.NETTY_CLIENT_TRANSPORT_NAME)
                .put(SecurityConstant.HW_TRANSPORT_SECURITY_SSL_ENABLED, sslEnabled)
                .put(TokenServicePlugin.KEYTAB.getKey(), serviceKeytab.getPath())
                .put(TokenServicePlugin.PRINCIPAL.getKey(), SERVICE_PRINCIPAL)
                .build(), HwTransportPlugin.class, TokenServicePlugin.class);
    }

    /**
     * Secure mode with the principal given without realm and the keytab and krb5.conf folders of
     * this KDC.
     */
    public Configuration configuration() {
        Configuration configuration = new Configuration();
        configuration.setClusterName(LocalNode.CLUSTER_NAME);
        configuration.setTransportAddress(Collections.singleton(node.transportAddress()));
        configuration.setPrincipal("user");
        configuration.setKeyTabPath(dir.getPath() + File.separator);
        configuration.setKrb5Path(dir.getPath() + File.separator);
        return configuration;
    }

    @Override
    public void close() throws IOException {
        // The node closes before the KDC stops. A KrbException from stop is wrapped so that close
        // keeps Closeable's IOException signature.
        node.close();
        try {
            kdc.stop();
        } catch (KrbException e) {
            throw new IOException(e);
        }
    }
}
