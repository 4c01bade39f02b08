/*
 * An authenticate request with no fields of its own; the stream constructor is the transport
 * reader, and validate returns null, so every request passes validation.
 */
package com.huawei.fusioninsight.elasticsearch.transport.actions;

import java.io.IOException;

import org.elasticsearch.action.ActionRequest;
import org.elasticsearch.action.ActionRequestValidationException;
import org.elasticsearch.common.io.stream.StreamInput;

/**
 * Request class for authenticating using a token
 */
public class AuthenticateRequest extends ActionRequest {

    AuthenticateRequest(StreamInput in) throws IOException {
        super(in);
    }

    public AuthenticateRequest() {
    }

    @Override
    public ActionRequestValidationException validate() {
        return null;
    }
}
