package com.huawei.fusioninsight.elasticsearch.transport.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.huawei.fusioninsight.elasticsearch.transport.SecureCluster;
import com.huawei.fusioninsight.elasticsearch.transport.common.Configuration;

import java.io.File;

import org.junit.Test;

public class RefusedKeytabTest {

    @Test(timeout = 120000)
    public void keytabOfAnotherPrincipalMakesGetClientFail() throws Exception {
        try (SecureCluster cluster = new SecureCluster(false)) {
            File otherDir = new File(cluster.dir, "other");
            otherDir.mkdir();
            cluster.kdc.exportPrincipal(SecureCluster.SERVICE_PRINCIPAL, new File(otherDir, "user.keytab"));
            Configuration configuration = cluster.configuration();
            configuration.setSslEnabled(false);
            configuration.setKeyTabPath(otherDir.getPath() + File.separator);
            ClientFactory.initConfiguration(configuration);
            IllegalArgumentException e = assertThrows(IllegalArgumentException.class, ClientFactory::getClient);
            assertEquals("Get security token failed.", e.getMessage());
        }
    }
}
