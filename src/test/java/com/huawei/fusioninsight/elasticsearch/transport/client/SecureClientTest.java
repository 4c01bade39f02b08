/*
 * Runs the secure client against one Kerberos cluster shared by both tests, started once with SSL
 * off and sniffing on, and closed after all of them. One test checks what login leaves behind and
 * that requests work. The other sets cookies by hand to see when getClient keeps a cookie and when
 * it fetches a new one.
 */
package com.huawei.fusioninsight.elasticsearch.transport.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.huawei.fusioninsight.elasticsearch.transport.SecureCluster;
import com.huawei.fusioninsight.elasticsearch.transport.common.Configuration;
import com.huawei.fusioninsight.elasticsearch.transport.common.KerberosAuthentication;

import org.elasticsearch.action.support.WriteRequest;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class SecureClientTest {
    private static SecureCluster cluster;

    private static Configuration configuration;

    @BeforeClass
    public static void startCluster() throws Exception {
        cluster = new SecureCluster(false);
        configuration = cluster.configuration();
        // TlsClientTest uses SecureCluster's configuration over TLS without this call, so SSL must
        // be switched off here to match the node, which was started without TLS.
        configuration.setSslEnabled(false);
        configuration.setSniff(true);
        ClientFactory.initConfiguration(configuration);
    }

    @AfterClass
    public static void stopCluster() throws Exception {
        cluster.close();
    }

    @Test
    public void secureClientLogsInAndWorksThroughTheCookie() {
        PreBuiltHWTransportClient client = ClientFactory.getClient();
        assertEquals(SecureCluster.SERVICE_PRINCIPAL, ClientFactory.getServerRealm());
        // After login, the configuration holds the principal with the realm added, although
        // SecureCluster set only user.
        assertEquals(SecureCluster.CLIENT_PRINCIPAL, configuration.getPrincipal());
        assertNotNull(PreBuiltHWTransportClient.getCookie());
        assertTrue(client.settings().getAsBoolean("client.transport.sniff", false));

        client.prepareIndex("books", "_doc", "1").setSource("title", "first").get();
        ClientFactory.getClient().prepareIndex("books", "_doc", "2").setSource("title", "second")
                .setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE).get();
        assertEquals("first", ClientFactory.getClient().prepareGet("books", "_doc", "1").get().getSource().get("title"));
        assertEquals(2, ClientFactory.getClient().prepareSearch("books").get().getHits().getTotalHits().value);
        // Several getClient calls leave exactly one RefreshTGTThread running, so repeated calls do
        // not start another.
        assertEquals(1, Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> "RefreshTGTThread".equals(thread.getName())).count());
    }

    @Test
    public void cookieIsReusedUntilItsLastQuarter() throws Exception {
        ClientFactory.getClient();
        // A cookie whose e field lies an hour ahead counts as valid, and getClient leaves it in
        // place.
        String farCookie = "u=" + SecureCluster.CLIENT_PRINCIPAL + "&e=" + (System.currentTimeMillis() + 3600000L) + "&s=x";
        PreBuiltHWTransportClient.setCookie(farCookie);
        assertFalse(KerberosAuthentication.isTokenExpire());
        ClientFactory.getClient();
        assertEquals(farCookie, PreBuiltHWTransportClient.getCookie());

        PreBuiltHWTransportClient.setCookie("u=" + SecureCluster.CLIENT_PRINCIPAL + "&e=" + (System.currentTimeMillis() - 1000L) + "&s=x");
        assertTrue(KerberosAuthentication.isTokenExpire());
        // With e 400 ms ahead and a 350 ms sleep, about 50 ms remain, and isTokenExpire already
        // reports true before e is reached. getClient then replaces the cookie with a new one that
        // ends more than a minute later.
        String lastQuarterCookie = "u=" + SecureCluster.CLIENT_PRINCIPAL + "&e=" + (System.currentTimeMillis() + 400L) + "&s=x";
        PreBuiltHWTransportClient.setCookie(lastQuarterCookie);
        Thread.sleep(350L);
        assertTrue(KerberosAuthentication.isTokenExpire());
        ClientFactory.getClient();
        assertNotEquals(lastQuarterCookie, PreBuiltHWTransportClient.getCookie());
        assertTrue(PreBuiltHWTransportClient.getTokenWillExpireAt() > System.currentTimeMillis() + 60000L);
    }
}
