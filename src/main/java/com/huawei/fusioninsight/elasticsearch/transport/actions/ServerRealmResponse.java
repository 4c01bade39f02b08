/*
 * Carries a realm-based principal string from the answering node to the caller. writeTo ignores
 * the field and builds the string from the writer's server.default.realm property, and the stream
 * constructor stores what it reads so that getServerRealm can return it on the receiving side.
 */
package com.huawei.fusioninsight.elasticsearch.transport.actions;

import java.io.IOException;
import java.util.Locale;

import org.elasticsearch.action.ActionResponse;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;

public class ServerRealmResponse extends ActionResponse {

    private String serverRealm;

    ServerRealmResponse() {


    }

    public ServerRealmResponse(StreamInput streamInput) throws IOException {
        serverRealm = streamInput.readString();
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        String serverRealmStr = getServerRealmFromServer();
        if (serverRealmStr != null && !serverRealmStr.isEmpty()) {
            out.writeString(serverRealmStr);
        } else {
            out.writeString("");
        }
    }

    private String getServerRealmFromServer() {
        String realm = System.getProperty("server.default.realm");
        if (realm == null) {
            return null;
        }
        return "elasticsearch/hadoop." + realm.toLowerCase(Locale.US) + "@" + realm;
    }

    public String getServerRealm() {
        return serverRealm;
    }
}
