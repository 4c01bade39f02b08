/*
 * Holds process-wide client settings and the Kerberos server realm as static state shared with
 * PreBuiltHWTransportClient. initConfiguration must run first, because the transport client's
 * settings read the secure, SSL and sniff flags stored here. In secure mode the client setup calls
 * queryServerRealmWithRetry, which sends a realm request through the new client and caches a
 * normalized realm string for later lookups.
 */
package com.huawei.fusioninsight.elasticsearch.transport.client;

import static com.huawei.fusioninsight.elasticsearch.transport.common.SecurityConstant.CLIENT;
import static com.huawei.fusioninsight.elasticsearch.transport.common.SecurityConstant.CUSTOMISED_MODE;
import static com.huawei.fusioninsight.elasticsearch.transport.common.SecurityConstant.RETRY_TIMES;

import com.huawei.fusioninsight.elasticsearch.transport.actions.ServerRealmAction;
import com.huawei.fusioninsight.elasticsearch.transport.actions.ServerRealmRequest;
import com.huawei.fusioninsight.elasticsearch.transport.common.Configuration;

import java.util.Locale;

import org.elasticsearch.common.util.concurrent.ThreadContext;

public class ClientFactory {
    private static final String SERVER_REALM_PREFIX = "elasticsearch/hadoop.";

    private static final String REALM_SEP = "@";

    /**
     * Cached normalized realm; once it is set, queryRealm returns it without contacting the
     * cluster.
     */
    private static String serverRealm;

    private static PreBuiltHWTransportClient client;

    private static Configuration configuration;

    private static boolean isSecureMode;

    private static boolean sslEnabled;

    private static boolean isSniff;

    public static String getServerRealm() {
        return ClientFactory.serverRealm;
    }

    public static void initConfiguration(Configuration configuration) {
        ClientFactory.configuration = configuration;
        ClientFactory.isSecureMode = configuration.isSecureMode();
        ClientFactory.sslEnabled = configuration.isSslEnabled();

        // SSL is honoured only in secure mode: a non-secure configuration forces SSL off both in
        // this flag and in the passed Configuration object.
        if (!ClientFactory.isSecureMode) {
            ClientFactory.sslEnabled = false;
            ClientFactory.configuration.setSslEnabled(false);
        }

        ClientFactory.isSniff = configuration.isSniff();
    }

    /**
     * When the field is null, returns the shared client from PreBuiltHWTransportClient after
     * prepare() has reset its thread context headers.
     */
    public static synchronized PreBuiltHWTransportClient getClient() {
        if (ClientFactory.client == null) {
            return PreBuiltHWTransportClient.getClientWithOutPrepare(configuration).prepare();
        }
        return ClientFactory.client;
    }

    private static String queryRealm(PreBuiltHWTransportClient transportClient) {
        if (ClientFactory.serverRealm != null) {
            return ClientFactory.serverRealm;
        }

        // Stashing the thread context clears the caller's headers for this request, and closing
        // the try block restores them.
        try (ThreadContext.StoredContext tCtx = transportClient.threadPool().getThreadContext().stashContext()) {
            if (transportClient.threadPool().getThreadContext().getHeader(CUSTOMISED_MODE) == null) {
                transportClient.threadPool().getThreadContext().putHeader(CUSTOMISED_MODE, CLIENT);
            }
            return transportClient.execute(ServerRealmAction.INSTANCE, new ServerRealmRequest())
                    .actionGet().getServerRealm();
        }
    }

    public static String queryServerRealmWithRetry(PreBuiltHWTransportClient transportClient) {
        String realm = null;
        int retryTimes = 0;
        // Stops at the first non-null answer or after RETRY_TIMES attempts (3).
        while (realm == null && retryTimes < RETRY_TIMES) {
            realm = queryRealm(transportClient);
            retryTimes ++;
        }
        if (realm != null && !realm.isEmpty()) {
            if (realm.toLowerCase(Locale.ENGLISH).startsWith(SERVER_REALM_PREFIX)) {
                serverRealm = realm;
            } else {
                serverRealm = SERVER_REALM_PREFIX + realm.toLowerCase(Locale.ENGLISH) + REALM_SEP
                        + realm.toUpperCase(Locale.ENGLISH);
            }
        }
        return serverRealm;
    }

    public static boolean isIsSecureMode() {
        return isSecureMode;
    }

    public static boolean isSslEnabled() {
        return sslEnabled;
    }

    public static boolean isIsSniff() {
        return isSniff;
    }
}
