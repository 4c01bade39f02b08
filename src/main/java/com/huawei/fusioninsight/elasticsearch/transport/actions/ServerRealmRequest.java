/*
 * A server-realm request that carries no fields; its stream constructor is the reader that
 * TransportServerRealmAction registers, and validate returns null, so every request is accepted.
 */
package com.huawei.fusioninsight.elasticsearch.transport.actions;

import java.io.IOException;

import org.elasticsearch.action.ActionRequest;
import org.elasticsearch.action.ActionRequestValidationException;
import org.elasticsearch.common.io.stream.StreamInput;

public class ServerRealmRequest extends ActionRequest {

    public ServerRealmRequest(){
    }
    
    public ServerRealmRequest(StreamInput streamInput) throws IOException {
        super(streamInput);
    }

    @Override
    public ActionRequestValidationException validate() {
        return null;
    }
    
}
