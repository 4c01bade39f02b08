/*
 * Checks that a client with SSL switched off gets NoNodeAvailableException from getClient against
 * a node running TLS. The node's TLS handler does not accept the client's plain bytes, so no node
 * can be connected.
 */
package com.huawei.fusioninsight.elasticsearch.transport.client;

import static org.junit.Assert.assertThrows;

import com.huawei.fusioninsight.elasticsearch.transport.SecureCluster;
import com.huawei.fusioninsight.elasticsearch.transport.common.Configuration;

import org.elasticsearch.client.transport.NoNodeAvailableException;
import org.junit.Test;

public class TlsRefusedTest {

    @Test(timeout = 120000)
    public void clientWithoutSslCannotReachATlsNode() throws Exception {
        try (SecureCluster cluster = new SecureCluster(true)) {
            Configuration configuration = cluster.configuration();
            configuration.setSslEnabled(false);
            ClientFactory.initConfiguration(configuration);
            assertThrows(NoNodeAvailableException.class, ClientFactory::getClient);
        }
    }
}
