/*
 * Adds two kinds of channel handler to the Netty4 transport: a Kerberos handler on every server
 * channel and, when the SSL setting is on, a TLS handler on both server and client channels. The
 * setting is read once in the constructor, so changing it needs a new transport. Each initializer
 * lets the parent build its pipeline first and then inserts its own handlers at the head.
 */
package com.huawei.fusioninsight.elasticsearch.transport.plugin;

import com.huawei.fusioninsight.elasticsearch.transport.common.SecurityConstant;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.handler.ssl.SslHandler;

import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

import org.elasticsearch.Version;
import org.elasticsearch.cluster.node.DiscoveryNode;
import org.elasticsearch.common.io.stream.NamedWriteableRegistry;
import org.elasticsearch.common.network.NetworkService;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.util.PageCacheRecycler;
import org.elasticsearch.indices.breaker.CircuitBreakerService;
import org.elasticsearch.threadpool.ThreadPool;
import org.elasticsearch.transport.SharedGroupFactory;
import org.elasticsearch.transport.netty4.Netty4Transport;

/**
 * Netty4 transport whose server channels pass every message through KerberosNettyServerHandler,
 * and whose channels run over TLS from the JVM's default SSLContext when
 * hw.transport.security.ssl.enabled is set.
 */
public class HwNettyTransport extends Netty4Transport {
    private final boolean sslEnabled;

    public HwNettyTransport(Settings settings, Version version, ThreadPool threadPool, NetworkService networkService,
                            PageCacheRecycler pageCacheRecycler, NamedWriteableRegistry namedWriteableRegistry,
                            CircuitBreakerService circuitBreakerService, SharedGroupFactory sharedGroupFactory) {
        super(settings, version, threadPool, networkService, pageCacheRecycler, namedWriteableRegistry,
                circuitBreakerService, sharedGroupFactory);
        this.sslEnabled = SecurityConstant.SECURITY_SSL_ENABLED.get(settings);
    }

    @Override
    protected ChannelHandler getServerChannelInitializer(String name) {
        return new ServerChannelInitializer(name) {
            @Override
            protected void initChannel(Channel ch) throws Exception {
                super.initChannel(ch);
                // Both handlers go in with addFirst after the parent's handlers, and ssl is added
                // last. The pipeline therefore starts ssl, kerberos, then the parent's handlers,
                // so inbound bytes are decrypted before the Kerberos handler sees them.
                ch.pipeline().addFirst("kerberos", new KerberosNettyServerHandler(HwNettyTransport.this));
                addSslHandler(ch, false);
            }
        };
    }

    @Override
    protected ChannelHandler getClientChannelInitializer(DiscoveryNode node) {
        return new ClientChannelInitializer() {
            @Override
            protected void initChannel(Channel ch) throws Exception {
                super.initChannel(ch);
                addSslHandler(ch, true);
            }
        };
    }

    private void addSslHandler(Channel ch, boolean clientMode) throws NoSuchAlgorithmException {
        if (sslEnabled) {
            // SSLContext.getDefault() is built from the javax.net.ssl.* system properties on its
            // first call in the JVM and then reused. The key and trust stores must therefore be
            // set before the first channel opens.
            SSLEngine engine = SSLContext.getDefault().createSSLEngine();
            engine.setUseClientMode(clientMode);
            ch.pipeline().addFirst("ssl", new SslHandler(engine));
        }
    }
}
