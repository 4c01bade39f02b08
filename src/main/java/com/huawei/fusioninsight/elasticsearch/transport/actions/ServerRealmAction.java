/*
 * Declares the server-realm transport action named server:serverrealm/get, which reads replies
 * with the stream constructor of ServerRealmResponse; INSTANCE is the shared copy.
 */
package com.huawei.fusioninsight.elasticsearch.transport.actions;

import org.elasticsearch.action.ActionType;

public class ServerRealmAction extends ActionType<ServerRealmResponse> {

    public static final String NAME = "server:serverrealm/get";
    public static final ServerRealmAction INSTANCE = new ServerRealmAction();

    protected ServerRealmAction() {
        super(NAME, ServerRealmResponse::new);
    }

}
