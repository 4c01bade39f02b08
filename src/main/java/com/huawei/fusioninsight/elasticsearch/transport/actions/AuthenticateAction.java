/*
 * Declares the authenticate transport action under the name server:token/get, with the stream
 * constructor of AuthenticateResponse as its reader; callers share INSTANCE.
 */
package com.huawei.fusioninsight.elasticsearch.transport.actions;

import org.elasticsearch.action.ActionType;

/**
 * Action for authenticating using a token.
 */
public class AuthenticateAction extends ActionType<AuthenticateResponse> {

    public static final String NAME = "server:token/get";
    public static final AuthenticateAction INSTANCE = new AuthenticateAction();

    protected AuthenticateAction() {
        super(NAME, AuthenticateResponse::new);
    }
}
