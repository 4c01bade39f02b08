/*
 * Builds and sends a server-realm request through an Elasticsearch client by pairing the action
 * with a new, empty ServerRealmRequest; the one-argument constructor uses
 * ServerRealmAction.INSTANCE.
 */
package com.huawei.fusioninsight.elasticsearch.transport.actions;

import org.elasticsearch.action.ActionRequestBuilder;
import org.elasticsearch.client.ElasticsearchClient;

public class ServerRealmBuilder extends ActionRequestBuilder<ServerRealmRequest, ServerRealmResponse> {

    public ServerRealmBuilder(ElasticsearchClient client) {
    this(client, ServerRealmAction.INSTANCE);
    }

    public ServerRealmBuilder(ElasticsearchClient client, ServerRealmAction action) {
        super(client, action, new ServerRealmRequest());
    }
}
