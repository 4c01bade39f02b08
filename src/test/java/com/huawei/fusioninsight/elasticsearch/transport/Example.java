package com.huawei.fusioninsight.elasticsearch.transport;

import com.huawei.fusioninsight.elasticsearch.transport.client.ClientFactory;
import com.huawei.fusioninsight.elasticsearch.transport.client.PreBuiltHWTransportClient;
import com.huawei.fusioninsight.elasticsearch.transport.common.Configuration;

import java.util.Collections;

import org.elasticsearch.common.settings.Settings;

import stubs.LocalNode;

/**
 * The library's caller: starts a local node (for secure, with the KDC and the token-service
 * stand-in, over TLS), builds a Configuration from its argument (plain or secure), gets the client
 * through ClientFactory, indexes a document and prints what it gets back.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        if ("secure".equals(args[0])) {
            try (SecureCluster cluster = new SecureCluster(true)) {
                ClientFactory.initConfiguration(cluster.configuration());
                indexAndGet(args[0]);
                System.out.println("Server realm: " + ClientFactory.getServerRealm());
                System.out.println("Cookie: " + PreBuiltHWTransportClient.getCookie());
            }
            return;
        }
        try (LocalNode node = LocalNode.start(Settings.EMPTY)) {
            Configuration configuration = new Configuration();
            configuration.setClusterName(LocalNode.CLUSTER_NAME);
            configuration.setTransportAddress(Collections.singleton(node.transportAddress()));
            configuration.setSecureMode(false);
            ClientFactory.initConfiguration(configuration);
            indexAndGet(args[0]);
        }
    }

    private static void indexAndGet(String mode) {
        PreBuiltHWTransportClient client = ClientFactory.getClient();
        client.prepareIndex("example", "_doc", "1").setSource("message", "hello from " + mode).get();
        System.out.println("Got back: " + client.prepareGet("example", "_doc", "1").get().getSourceAsString());
        client.close();
    }
}
