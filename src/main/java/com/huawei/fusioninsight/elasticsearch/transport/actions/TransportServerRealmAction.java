/*
 * Server-side handler for the server-realm action, registered under ServerRealmAction.NAME with
 * the stream constructor of ServerRealmRequest as its reader.
 */
package com.huawei.fusioninsight.elasticsearch.transport.actions;

import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.support.ActionFilters;
import org.elasticsearch.action.support.HandledTransportAction;
import org.elasticsearch.common.inject.Inject;
import org.elasticsearch.tasks.Task;
import org.elasticsearch.transport.TransportService;

public class TransportServerRealmAction extends HandledTransportAction<ServerRealmRequest, ServerRealmResponse>{

    @Inject
    public TransportServerRealmAction(ActionFilters actionFilters,
                                       TransportService transportService) {
        super(ServerRealmAction.NAME, transportService, actionFilters, ServerRealmRequest::new);

    }

    @Override
    protected void doExecute(Task task, ServerRealmRequest request, ActionListener<ServerRealmResponse> listener) {
        // The response is empty at this point; its realm string is produced only when writeTo
        // serializes it, from this node's server.default.realm property.
        listener.onResponse(new ServerRealmResponse());
    }
}
