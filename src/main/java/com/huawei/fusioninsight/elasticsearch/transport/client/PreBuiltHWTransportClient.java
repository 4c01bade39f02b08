/*
 * Builds and holds one process-wide Elasticsearch transport client, plus the security cookie and
 * expiry that prepared requests carry. getClientWithOutPrepare creates the client once under a
 * class lock and builds its settings from ClientFactory's flags. In secure mode it adds the HW
 * transport plugin, connects to the configured addresses, queries the server realm, and writes the
 * Kerberos principal, JAAS and krb5 settings before publishing the client. prepare() must be
 * called before sending requests: it marks the thread context as client mode and, in secure mode,
 * attaches a cookie, fetching a new token when none is held or the old one has expired.
 */
package com.huawei.fusioninsight.elasticsearch.transport.client;

import static com.huawei.fusioninsight.elasticsearch.transport.common.SecurityConstant.CLIENT;
import static com.huawei.fusioninsight.elasticsearch.transport.common.SecurityConstant.CUSTOMISED_COOKIE;
import static com.huawei.fusioninsight.elasticsearch.transport.common.SecurityConstant.CUSTOMISED_MODE;
import static com.huawei.fusioninsight.elasticsearch.transport.common.SecurityConstant.ELASTICSEARCH_SECURITY_ENABLE;
import static com.huawei.fusioninsight.elasticsearch.transport.common.SecurityConstant.HW_TRANSPORT_SECURITY_SSL_ENABLED;
import static com.huawei.fusioninsight.elasticsearch.transport.common.SecurityConstant.NETTY_CLIENT_TRANSPORT_NAME;
import static com.huawei.fusioninsight.elasticsearch.transport.common.SecurityConstant.RETRY_TIMES;

import com.huawei.fusioninsight.elasticsearch.auth.LoginUtil;
import com.huawei.fusioninsight.elasticsearch.transport.actions.AuthenticateAction;
import com.huawei.fusioninsight.elasticsearch.transport.actions.AuthenticateBuilder;
import com.huawei.fusioninsight.elasticsearch.transport.common.Configuration;
import com.huawei.fusioninsight.elasticsearch.transport.common.KerberosAuthentication;
import com.huawei.fusioninsight.elasticsearch.transport.plugin.HwTransportPlugin;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.client.transport.TransportClient;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.transport.TransportAddress;
import org.elasticsearch.plugins.Plugin;
import org.elasticsearch.transport.client.PreBuiltTransportClient;

public class PreBuiltHWTransportClient extends PreBuiltTransportClient {
    private static final String CLIENT_TRANSPORT_SNIFF = "client.transport.sniff";

    private static final Logger LOG = LogManager.getLogger(PreBuiltHWTransportClient.class);

    private static final String DOMAIN_NAME_SEPARATOR = "@";

    /**
     * Volatile so that the unsynchronized first check in getClientWithOutPrepare sees a fully
     * published client.
     */
    private static volatile PreBuiltHWTransportClient client = null;

    private static Configuration esConfiguration;

    /**
     * Shared token cookie; setCookie also recomputes the two expiry fields from it.
     */
    private static String cookie = null;

    private static long tokenValidityPeriod;

    private static long tokenWillExpireAt;

    public static long getTokenValidityPeriod() {
        return tokenValidityPeriod;
    }

    public static long getTokenWillExpireAt() {
        return tokenWillExpireAt;
    }

    @SafeVarargs
    private PreBuiltHWTransportClient(Settings settings, Class<? extends Plugin>... plugins) {
        this(settings, Arrays.asList(plugins));
    }

    private PreBuiltHWTransportClient(Settings settings, Collection<Class<? extends Plugin>> plugins) {
        this(settings, plugins, null);
    }

    private PreBuiltHWTransportClient(Settings settings,
                                      Collection<Class<? extends Plugin>> plugins,
                                      TransportClient.HostFailureListener hostFailureListener) {
        // Every client built through this path gets HwTransportPlugin appended to the caller's
        // plugins, plus the transport type and security flags from addSettings.
        super(addSettings(settings), addPlugins(plugins, Collections.singletonList(HwTransportPlugin.class)),
                hostFailureListener);
    }

    /**
     * Used for non-secure mode. The flag is ignored and the settings go to the parent unchanged,
     * so neither HwTransportPlugin nor addSettings is applied.
     */
    private PreBuiltHWTransportClient(Settings settings, boolean isSecureMode) {
        super(settings);
    }

    /**
     * Reads ClientFactory's static flags, so ClientFactory.initConfiguration must have run first.
     * Sniffing is set only when enabled; otherwise the setting keeps the library default.
     */
    private static Settings addSettings(Settings settings) {
        Settings.Builder builder = Settings.builder().put(settings)
                .put("transport.type.default", NETTY_CLIENT_TRANSPORT_NAME)
                .put(ELASTICSEARCH_SECURITY_ENABLE, ClientFactory.isIsSecureMode())
                .put(HW_TRANSPORT_SECURITY_SSL_ENABLED, ClientFactory.isSslEnabled());
        if (ClientFactory.isIsSniff()) {
            builder.put(CLIENT_TRANSPORT_SNIFF, true);
        }
        return builder.build();
    }

    public static PreBuiltHWTransportClient getClientWithOutPrepare(Configuration configuration) {
        // Fast path without locking. It returns before the daemon start below, so the daemon
        // thread starts only on calls that pass through the lock.
        if (client != null) {
            return client;
        }
        synchronized (PreBuiltHWTransportClient.class)
        {
            // Checked again under the lock so that two racing callers create just one client.
            if (client == null) {
                createTransportClient(configuration);
            }
        }

        if (ClientFactory.isIsSecureMode()) {
            KerberosAuthentication.startDaemonThread();
        }
        return client;
    }

    /**
     * esConfiguration is stored first because setSecurityConfig reads the principal and file paths
     * from it.
     */
    private static PreBuiltHWTransportClient createTransportClient(Configuration configuration) {
        esConfiguration = configuration;
        Settings settings = Settings.builder()
                .put("cluster.name", configuration.getClusterName())
                .build();
        PreBuiltHWTransportClient transportClient;
        if (configuration.isSecureMode()) {
            transportClient = new PreBuiltHWTransportClient(settings);
        } else {
            transportClient = new PreBuiltHWTransportClient(settings, configuration.isSecureMode());
        }
        Set<TransportAddress> transportAddressesSet = configuration.getTransportAddress();
        for (TransportAddress transportAddress : transportAddressesSet) {
            transportClient.addTransportAddress(transportAddress);
        }
        // Security setup comes after the addresses are added, because the realm query sends a
        // request through this client; the client is published only once both are done.
        if (configuration.isSecureMode()) {
            try {
                setSecurityConfig(transportClient);
            } catch (RuntimeException e) {
                // Closing releases the half-built client's threads and connections. The static
                // field is not assigned on this path, so a later call tries again.
                transportClient.close();
                throw e;
            }
        }
        client = transportClient;
        return client;
    }

    public static synchronized String getCookie() {
        return PreBuiltHWTransportClient.cookie;
    }

    /**
     * Example: if the cookie's expiry is now plus 3,600,000 ms, tokenValidityPeriod becomes about
     * 3,600,000 ms.
     */
    public static synchronized void setCookie(String cookie) {
        PreBuiltHWTransportClient.cookie = cookie;
        PreBuiltHWTransportClient.tokenWillExpireAt = KerberosAuthentication.tokenWillExpireAt(cookie);
        PreBuiltHWTransportClient.tokenValidityPeriod = tokenWillExpireAt - System.currentTimeMillis();
    }

    public PreBuiltHWTransportClient prepare() {
        // Clears any headers left on the current thread before marking the request as coming from
        // a client.
        threadPool().getThreadContext().stashContext();
        threadPool().getThreadContext().putHeader(CUSTOMISED_MODE, CLIENT);
        if (ClientFactory.isIsSecureMode()) {
            boolean isTokenExpire = KerberosAuthentication.isTokenExpire();
            // The cookie is cleared so that the loop below runs. The loop stops as soon as the
            // cookie becomes non-null or after RETRY_TIMES (3) calls to getNewToken.
            if (isTokenExpire || null == PreBuiltHWTransportClient.cookie) {
                PreBuiltHWTransportClient.cookie = null;
                for (int retry = 0; null == PreBuiltHWTransportClient.cookie && retry < RETRY_TIMES; retry++) {
                    KerberosAuthentication.getNewToken(this);
                }
            }
            threadPool().getThreadContext().putHeader(CUSTOMISED_COOKIE, PreBuiltHWTransportClient.cookie);
        }
        return this;
    }

    public AuthenticateBuilder prepareAuthenticate() {
        return new AuthenticateBuilder(this, AuthenticateAction.INSTANCE);
    }

    /**
     * Both failures surface as IllegalArgumentException, which createTransportClient catches as a
     * RuntimeException so it can close the client.
     */
    private static void setSecurityConfig(PreBuiltHWTransportClient transportClient) {
        String serverRealm = ClientFactory.queryServerRealmWithRetry(transportClient);
        if (serverRealm == null) {
            throw new IllegalArgumentException("Get serverRealm failed.");
        }
        try {
            setSecurityConfig(serverRealm);
        } catch (IOException e) {
            LOG.error("Prepare transport client error when set security config.");
            throw new IllegalArgumentException("Prepare transport client error when set security config.", e);
        }
    }

    private static void setSecurityConfig(String serverRealm) throws IOException {
        // The principal is completed first so that the JAAS file gets the realm-qualified name.
        setPrincipal(serverRealm, esConfiguration.getPrincipal());

        LoginUtil.setJaasFile(esConfiguration.getPrincipal(),
                esConfiguration.getKeyTabPath() == null ? null :
                        (esConfiguration.getKeyTabPath() + "user.keytab"),
                esConfiguration.getCustomJaasPath());
        KerberosAuthentication.setEsJaasConfFile(LoginUtil.getJaasConfFilePath());
        System.setProperty("es.security.indication", "true");
        LoginUtil.setKrb5Config(esConfiguration.getKrb5Path() == null ? null :
                (esConfiguration.getKrb5Path() + "krb5.conf"));
    }

    private static void setPrincipal(String serverRealm, String principal) {
        if (principal == null || principal.isEmpty()) {
            LOG.warn("The principal is null.");
            return;
        }
        if (!principal.contains(DOMAIN_NAME_SEPARATOR)) {
            esConfiguration.setPrincipal(principal + serverRealm.substring(serverRealm.indexOf(DOMAIN_NAME_SEPARATOR)));
        }
    }
}
