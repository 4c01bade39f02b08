/*
 * Checks the client against a single node without security. With secure mode off, SSL reads as off
 * in both the configuration and ClientFactory, the client settings lack the security-enable key,
 * and index, get and search all work.
 */
package com.huawei.fusioninsight.elasticsearch.transport.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.huawei.fusioninsight.elasticsearch.transport.common.Configuration;
import com.huawei.fusioninsight.elasticsearch.transport.common.SecurityConstant;

import java.util.Collections;

import org.elasticsearch.action.support.WriteRequest;
import org.elasticsearch.common.settings.Settings;
import org.junit.Test;

import stubs.LocalNode;

public class PlainClientTest {

    @Test
    public void plainClientIndexesGetsAndSearchesDocuments() throws Exception {
        try (LocalNode node = LocalNode.start(Settings.EMPTY)) {
            Configuration configuration = new Configuration();
            configuration.setClusterName(LocalNode.CLUSTER_NAME);
            configuration.setSecureMode(false);
            configuration.setTransportAddress(Collections.singleton(node.transportAddress()));
            ClientFactory.initConfiguration(configuration);
            assertFalse(configuration.isSslEnabled());
            assertFalse(ClientFactory.isSslEnabled());

            PreBuiltHWTransportClient client = ClientFactory.getClient();
            assertNull(client.settings().get(SecurityConstant.ELASTICSEARCH_SECURITY_ENABLE));
            client.prepareIndex("books", "_doc", "1").setSource("title", "first").get();
            client.prepareIndex("books", "_doc", "2").setSource("title", "second")
                    .setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE).get();
            // Get is real time in Elasticsearch, so document 1 is found even though only the
            // second write asked for a refresh.
            assertEquals("first", ClientFactory.getClient().prepareGet("books", "_doc", "1").get().getSource().get("title"));
            assertEquals("second", ClientFactory.getClient().prepareGet("books", "_doc", "2").get().getSource().get("title"));
            // Both documents count because the IMMEDIATE refresh on document 2 refreshes the shard
            // holding it. With one shard by default, document 1 becomes searchable too.
            assertEquals(2, client.prepareSearch("books").get().getHits().getTotalHits().value);
            client.close();
        }
    }
}
