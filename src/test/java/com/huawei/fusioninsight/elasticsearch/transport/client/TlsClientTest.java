/*
 * Checks that the secure client, with SecureCluster's configuration unchanged, logs in to a node
 * whose transport runs TLS with the PKCS12 store from the JVM's SSL properties, then indexes and
 * gets a document.
 */
package com.huawei.fusioninsight.elasticsearch.transport.client;

import static org.junit.Assert.assertEquals;

import com.huawei.fusioninsight.elasticsearch.transport.SecureCluster;

import org.junit.Test;

public class TlsClientTest {

    @Test(timeout = 120000)
    public void secureClientIndexesAndGetsOverTls() throws Exception {
        try (SecureCluster cluster = new SecureCluster(true)) {
            ClientFactory.initConfiguration(cluster.configuration());
            ClientFactory.getClient().prepareIndex("books", "_doc", "1").setSource("title", "first").get();
            assertEquals("first", ClientFactory.getClient().prepareGet("books", "_doc", "1").get().getSource().get("title"));
        }
    }
}
