/*
 * A reply to an authenticate request that carries no payload: writeTo writes no bytes, which
 * matches the stream constructor, since it reads only what the base ActionResponse reads.
 */
package com.huawei.fusioninsight.elasticsearch.transport.actions;

import java.io.IOException;

import org.elasticsearch.action.ActionResponse;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;

/**
 * Response class for a authenticate request.
 */
public class AuthenticateResponse extends ActionResponse {

    AuthenticateResponse() {
    }

    public AuthenticateResponse(StreamInput streamInput) throws IOException {
        super(streamInput);
    }

    @Override
    public void writeTo(StreamOutput streamOutput) {}
}
