package com.huawei.fusioninsight.elasticsearch.transport.plugin;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;

import org.elasticsearch.Version;
import org.elasticsearch.common.io.stream.NamedWriteableRegistry;
import org.elasticsearch.common.network.NetworkService;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.util.PageCacheRecycler;
import org.elasticsearch.indices.breaker.CircuitBreakerService;
import org.elasticsearch.threadpool.ThreadPool;
import org.elasticsearch.transport.SharedGroupFactory;
import org.elasticsearch.transport.netty4.Netty4Transport;

/**
 * Netty4 transport whose server channels pass every message through KerberosNettyServerHandler.
 */
public class HwNettyTransport extends Netty4Transport {

    public HwNettyTransport(Settings settings, Version version, ThreadPool threadPool, NetworkService networkService,
                            PageCacheRecycler pageCacheRecycler, NamedWriteableRegistry namedWriteableRegistry,
                            CircuitBreakerService circuitBreakerService, SharedGroupFactory sharedGroupFactory) {
        super(settings, version, threadPool, networkService, pageCacheRecycler, namedWriteableRegistry,
                circuitBreakerService, sharedGroupFactory);
    }

    @Override
    protected ChannelHandler getServerChannelInitializer(String name) {
        return new ServerChannelInitializer(name) {
            @Override
            protected void initChannel(Channel ch) throws Exception {
                super.initChannel(ch);
                ch.pipeline().addFirst("kerberos", new KerberosNettyServerHandler(HwNettyTransport.this));
            }
        };
    }
}
