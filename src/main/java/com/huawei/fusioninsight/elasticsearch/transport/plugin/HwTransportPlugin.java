/*
 * Plugs Kerberos support into Elasticsearch's plugin points, so a node or client that loads it can
 * use the hw transport, run the authenticate and server-realm actions, and accept the two security
 * settings. Its interceptor wraps the response handler of every outgoing request. When the server
 * sends a cookie back as a response header, that cookie ends up in PreBuiltHWTransportClient's
 * static field.
 */
package com.huawei.fusioninsight.elasticsearch.transport.plugin;

import static com.huawei.fusioninsight.elasticsearch.transport.common.SecurityConstant.NETTY_CLIENT_TRANSPORT_NAME;
import static com.huawei.fusioninsight.elasticsearch.transport.common.SecurityConstant.SECURITY_SSL_ENABLED;
import static com.huawei.fusioninsight.elasticsearch.transport.common.SecurityConstant.SERVER_COOKIE;
import static com.huawei.fusioninsight.elasticsearch.transport.common.SecurityConstant.SETTING_ELASTICSEARCH_SECURITY_ENABLE;

import com.huawei.fusioninsight.elasticsearch.transport.actions.AuthenticateAction;
import com.huawei.fusioninsight.elasticsearch.transport.actions.ServerRealmAction;
import com.huawei.fusioninsight.elasticsearch.transport.actions.TransportAuthenticateAction;
import com.huawei.fusioninsight.elasticsearch.transport.actions.TransportServerRealmAction;
import com.huawei.fusioninsight.elasticsearch.transport.client.PreBuiltHWTransportClient;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.elasticsearch.Version;
import org.elasticsearch.action.ActionRequest;
import org.elasticsearch.action.ActionResponse;
import org.elasticsearch.common.io.stream.NamedWriteableRegistry;
import org.elasticsearch.common.network.NetworkService;
import org.elasticsearch.common.settings.Setting;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.util.PageCacheRecycler;
import org.elasticsearch.common.util.concurrent.ThreadContext;
import org.elasticsearch.indices.breaker.CircuitBreakerService;
import org.elasticsearch.plugins.ActionPlugin;
import org.elasticsearch.plugins.NetworkPlugin;
import org.elasticsearch.plugins.Plugin;
import org.elasticsearch.threadpool.ThreadPool;
import org.elasticsearch.transport.SharedGroupFactory;
import org.elasticsearch.transport.Transport;
import org.elasticsearch.transport.TransportInterceptor;
import org.elasticsearch.transport.TransportRequest;
import org.elasticsearch.transport.TransportRequestOptions;
import org.elasticsearch.transport.TransportResponse;
import org.elasticsearch.transport.TransportResponseHandler;

/**
 * Registers the realm and authenticate actions, the hw transport and its settings, and hands the
 * cookie that the server answers with on to the client.
 */
public class HwTransportPlugin extends Plugin implements ActionPlugin, NetworkPlugin {

    @Override
    public List<ActionHandler<? extends ActionRequest, ? extends ActionResponse>> getActions() {
        // Each action is paired with the handler class that Elasticsearch creates through its
        // injector to serve it on a node.
        return Arrays.asList(new ActionHandler<>(AuthenticateAction.INSTANCE, TransportAuthenticateAction.class),
                new ActionHandler<>(ServerRealmAction.INSTANCE, TransportServerRealmAction.class));
    }

    @Override
    public List<Setting<?>> getSettings() {
        // Elasticsearch refuses at startup any setting that no loaded plugin declares, so a node
        // or client given either security setting needs this list.
        return Arrays.asList(SECURITY_SSL_ENABLED, SETTING_ELASTICSEARCH_SECURITY_ENABLE);
    }

    @Override
    public Map<String, Supplier<Transport>> getTransports(Settings settings, ThreadPool threadPool,
                                                          PageCacheRecycler pageCacheRecycler,
                                                          CircuitBreakerService circuitBreakerService,
                                                          NamedWriteableRegistry namedWriteableRegistry,
                                                          NetworkService networkService) {
        // Elasticsearch uses this transport only when transport.type names
        // NETTY_CLIENT_TRANSPORT_NAME, as SecureCluster sets it. Each run of the supplier builds a
        // new HwNettyTransport with its own SharedGroupFactory. Version.CURRENT is the version of
        // the Elasticsearch library on the classpath.
        return Collections.singletonMap(NETTY_CLIENT_TRANSPORT_NAME, () -> new HwNettyTransport(settings,
                Version.CURRENT, threadPool, networkService, pageCacheRecycler, namedWriteableRegistry,
                circuitBreakerService, new SharedGroupFactory(settings)));
    }

    @Override
    public List<TransportInterceptor> getTransportInterceptors(NamedWriteableRegistry namedWriteableRegistry,
                                                               ThreadContext threadContext) {
        // One interceptor that keeps the default interceptHandler, which returns incoming handlers
        // unchanged, and wraps only the sender.
        return Collections.singletonList(new TransportInterceptor() {
            @Override
            public AsyncSender interceptSender(AsyncSender sender) {
                return new AsyncSender() {
                    @Override
                    public <T extends TransportResponse> void sendRequest(Transport.Connection connection,
                            String action, TransportRequest request, TransportRequestOptions options,
                            TransportResponseHandler<T> handler) {
                        // wrap reads the response with the original handler, which is passed here
                        // as the reader, runs the lambda on it, and hands the result to the
                        // original handler. Exceptions and the executor stay with the original
                        // handler, so a failed request never reaches the cookie check.
                        sender.sendRequest(connection, action, request, options, handler.wrap(response -> {
                            // The server answers the authenticate action with its cookie as a
                            // response header.
                            List<String> cookies = threadContext.getResponseHeaders().get(SERVER_COOKIE);
                            // Only the first value is kept. A missing or empty list leaves the
                            // stored cookie as it was, so responses to other actions do not clear
                            // it.
                            if (cookies != null && !cookies.isEmpty()) {
                                PreBuiltHWTransportClient.setCookie(cookies.get(0));
                            }
                            return response;
                        }, handler));
                    }
                };
            }
        });
    }
}
