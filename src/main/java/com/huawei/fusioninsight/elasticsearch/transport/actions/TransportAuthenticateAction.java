/*
 * Server-side handler for the authenticate action. HandledTransportAction registers it under
 * AuthenticateAction.NAME with the stream constructor of AuthenticateRequest as its reader, and
 * doExecute answers each request at once with an empty AuthenticateResponse, making no checks of
 * its own.
 */
package com.huawei.fusioninsight.elasticsearch.transport.actions;

import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.support.ActionFilters;
import org.elasticsearch.action.support.HandledTransportAction;
import org.elasticsearch.common.inject.Inject;
import org.elasticsearch.tasks.Task;
import org.elasticsearch.transport.TransportService;

/**
 * Transport implementation of the {@link AuthenticateAction}.
 */
public class TransportAuthenticateAction extends HandledTransportAction<AuthenticateRequest, AuthenticateResponse> {

    @Inject
    public TransportAuthenticateAction(ActionFilters actionFilters,
                                       TransportService transportService) {
        super(AuthenticateAction.NAME, transportService, actionFilters, AuthenticateRequest::new);

    }

    @Override
    protected void doExecute(Task task, AuthenticateRequest request, ActionListener<AuthenticateResponse> listener) {
        // The listener is completed before doExecute returns.
        listener.onResponse(new AuthenticateResponse());
    }
}
