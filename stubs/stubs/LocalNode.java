package stubs;

import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.transport.TransportAddress;
import org.elasticsearch.env.Environment;
import org.elasticsearch.node.InternalSettingsPreparer;
import org.elasticsearch.node.Node;
import org.elasticsearch.node.NodeValidationException;
import org.elasticsearch.plugins.Plugin;
import org.elasticsearch.transport.Netty4Plugin;
import org.elasticsearch.transport.TransportService;

/**
 * Starter for the host: a real Elasticsearch 7.17 node run in this JVM with its classpath plugins
 * (Netty4Plugin and the ones asked for), single node on 127.0.0.1 and a free port, home in a temp
 * folder.
 */
public class LocalNode extends Node {
    public static final String CLUSTER_NAME = "local-cluster";

    private static final String NODE_NAME = "local-node";

    private LocalNode(Environment environment, Collection<Class<? extends Plugin>> plugins) {
        super(environment, plugins, true);
    }

    @SafeVarargs
    public static LocalNode start(Settings extraSettings, Class<? extends Plugin>... plugins)
            throws IOException, NodeValidationException {
        Settings settings = Settings.builder()
                .put("cluster.name", CLUSTER_NAME)
                .put("node.name", NODE_NAME)
                .put("path.home", Files.createTempDirectory("es-home").toString())
                .put("network.host", "127.0.0.1")
                .put("transport.port", 0)
                .put("http.port", 0)
                .put("discovery.type", "single-node")
                .put("cluster.routing.allocation.disk.threshold_enabled", false)
                .put(extraSettings)
                .build();
        List<Class<? extends Plugin>> classpathPlugins = new ArrayList<>(Arrays.asList(plugins));
        // Unlike a node started from a distribution, which loads transport-netty4 from its modules
        // folder, this node gets plugins only from the classpath. Netty4Plugin is added here, or
        // the node could not start a transport.
        classpathPlugins.add(Netty4Plugin.class);
        LocalNode node = new LocalNode(InternalSettingsPreparer.prepareEnvironment(settings, Collections.emptyMap(),
                null, () -> NODE_NAME), classpathPlugins);
        node.start();
        return node;
    }

    public TransportAddress transportAddress() {
        return injector().getInstance(TransportService.class).boundAddress().publishAddress();
    }
}
