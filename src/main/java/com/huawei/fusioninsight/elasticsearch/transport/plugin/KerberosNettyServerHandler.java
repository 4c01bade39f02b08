/*
 * A Netty inbound handler that holds the transport it was built with and hands each incoming
 * message, unchanged, to the next handler in the channel pipeline.
 */
package com.huawei.fusioninsight.elasticsearch.transport.plugin;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class KerberosNettyServerHandler extends ChannelInboundHandlerAdapter {
    private static final Logger LOG = LogManager.getLogger(KerberosNettyServerHandler.class);

    private HwNettyTransport transport;

    private long validity;

    public KerberosNettyServerHandler(final HwNettyTransport transport) {
        super();
        this.transport = transport;
        init(transport);
    }

    private void init(final HwNettyTransport transport) {

    }

    @Override
    public void channelRead(final ChannelHandlerContext ctx, final Object msg) {
        // Passing msg on without releasing it leaves any reference-counted buffer for later
        // handlers to release.
        ctx.fireChannelRead(msg);
    }
}
