/*
 * Checks that getClient fails when the client's keytab folder holds a keytab of the service
 * principal. It fails first with server.default.realm cleared, then, with the realm restored, with
 * the keytab error wrapping a LoginException.
 */
package com.huawei.fusioninsight.elasticsearch.transport.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.huawei.fusioninsight.elasticsearch.transport.SecureCluster;
import com.huawei.fusioninsight.elasticsearch.transport.common.Configuration;

import java.io.File;

import javax.security.auth.login.LoginException;

import org.junit.Test;

public class RefusedKeytabTest {

    @Test(timeout = 120000)
    public void keytabOfAnotherPrincipalMakesGetClientFail() throws Exception {
        try (SecureCluster cluster = new SecureCluster(false)) {
            File otherDir = new File(cluster.dir, "other");
            otherDir.mkdir();
            // The file has the same name as the client's keytab but holds the service principal's
            // key, so the key no longer matches the configured principal.
            cluster.kdc.exportPrincipal(SecureCluster.SERVICE_PRINCIPAL, new File(otherDir, "user.keytab"));
            Configuration configuration = cluster.configuration();
            configuration.setSslEnabled(false);
            configuration.setKeyTabPath(otherDir.getPath() + File.separator);
            ClientFactory.initConfiguration(configuration);

            System.clearProperty("server.default.realm");
            assertThrows(RuntimeException.class, ClientFactory::getClient);
            // The realm is restored before the second call so that this failure comes from the
            // login, not from the missing realm.
            System.setProperty("server.default.realm", SecureCluster.REALM);

            IllegalArgumentException e = assertThrows(IllegalArgumentException.class, ClientFactory::getClient);
            assertEquals("Please confirm that keytab and principal in jass.conf are correct.", e.getMessage());
            assertTrue(e.getCause() instanceof LoginException);
        }
    }
}
