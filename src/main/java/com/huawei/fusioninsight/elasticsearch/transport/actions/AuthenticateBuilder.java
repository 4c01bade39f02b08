/*
 * Builds and sends an authenticate request through an Elasticsearch client by pairing
 * AuthenticateAction with a new, empty AuthenticateRequest; the one-argument constructor uses the
 * shared AuthenticateAction.INSTANCE.
 */
package com.huawei.fusioninsight.elasticsearch.transport.actions;

import java.io.IOException;

import org.elasticsearch.action.ActionRequestBuilder;
import org.elasticsearch.client.ElasticsearchClient;

public class AuthenticateBuilder extends ActionRequestBuilder<AuthenticateRequest, AuthenticateResponse> {
    
    public AuthenticateBuilder(ElasticsearchClient client) throws IOException {
        this(client, AuthenticateAction.INSTANCE);
    }

    public AuthenticateBuilder(ElasticsearchClient client, AuthenticateAction action) {
        super(client, action, new AuthenticateRequest());
    }
}
