/*
 * Node plugin that registers settings for a keytab and a principal and installs a transport
 * interceptor. On the authenticate action it decodes the Negotiate header and accepts the SPNEGO
 * token with credentials from a Kerberos keytab login, which is made once and then cached. It then
 * adds a response cookie holding the client principal, an expiry one hour ahead and an HMAC-SHA256
 * signature. On indices: actions that arrive over a transport channel, it rejects any request
 * whose cookie header does not end in a signature matching the text before it. The signing key is
 * drawn at random for each plugin instance.
 */
package stubs;

import static com.huawei.fusioninsight.elasticsearch.transport.common.SecurityConstant.CUSTOMISED_AUTHORIZATION;
import static com.huawei.fusioninsight.elasticsearch.transport.common.SecurityConstant.CUSTOMISED_COOKIE;
import static com.huawei.fusioninsight.elasticsearch.transport.common.SecurityConstant.SERVER_COOKIE;

import com.huawei.fusioninsight.elasticsearch.transport.actions.AuthenticateAction;
import com.sun.security.auth.module.Krb5LoginModule;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PrivilegedExceptionAction;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.Subject;
import javax.security.auth.login.LoginException;

import org.elasticsearch.ElasticsearchSecurityException;
import org.elasticsearch.common.io.stream.NamedWriteableRegistry;
import org.elasticsearch.common.settings.Setting;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.util.concurrent.ThreadContext;
import org.elasticsearch.plugins.NetworkPlugin;
import org.elasticsearch.plugins.Plugin;
import org.elasticsearch.rest.RestStatus;
import org.elasticsearch.transport.TransportInterceptor;
import org.elasticsearch.transport.TransportRequest;
import org.elasticsearch.transport.TransportRequestHandler;
import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.Oid;

/**
 * Stand-in for the secure cluster's token service, which this code does not hold: a node plugin
 * that accepts the SPNEGO token of the authenticate action with the service keytab, answers with a
 * Cookie response header u=<client principal>&e=<expiry ms>&s=<signature>, and refuses indices:
 * requests from the network whose hw.transport.cookie it did not sign.
 */
public class TokenServicePlugin extends Plugin implements NetworkPlugin {
    public static final Setting<String> KEYTAB = Setting.simpleString("token_service.keytab",
            Setting.Property.NodeScope);

    public static final Setting<String> PRINCIPAL = Setting.simpleString("token_service.principal",
            Setting.Property.NodeScope);

    private static final long TOKEN_LIFETIME = TimeUnit.HOURS.toMillis(1);

    private static final String NEGOTIATE = "Negotiate ";

    private static final String SIGNATURE = "&s=";

    private final Settings settings;

    private final byte[] signingKey = new SecureRandom().generateSeed(32);

    private Subject service;

    public TokenServicePlugin(Settings settings) {
        this.settings = settings;
    }

    @Override
    public List<Setting<?>> getSettings() {
        return Arrays.asList(KEYTAB, PRINCIPAL);
    }

    @Override
    public List<TransportInterceptor> getTransportInterceptors(NamedWriteableRegistry namedWriteableRegistry,
                                                               ThreadContext threadContext) {
        return Collections.singletonList(new TransportInterceptor() {
            @Override
            public <T extends TransportRequest> TransportRequestHandler<T> interceptHandler(String action,
                    String executor, boolean forceExecution, TransportRequestHandler<T> handler) {
                return (request, channel, task) -> {
                    if (AuthenticateAction.NAME.equals(action)) {
                        threadContext.addResponseHeader(SERVER_COOKIE,
                                issueCookie(threadContext.getHeader(CUSTOMISED_AUTHORIZATION)));
                    } else if (action.startsWith("indices:") && "transport".equals(channel.getChannelType())
                            && !isSigned(threadContext.getHeader(CUSTOMISED_COOKIE))) {
                        throw new ElasticsearchSecurityException("no valid cookie for [{}]", RestStatus.UNAUTHORIZED,
                                action);
                    }
                    handler.messageReceived(request, channel, task);
                };
            }
        });
    }

    private String issueCookie(String authorization) throws Exception {
        if (authorization == null || !authorization.startsWith(NEGOTIATE)) {
            throw new ElasticsearchSecurityException("no Negotiate token", RestStatus.UNAUTHORIZED);
        }
        byte[] token = Base64.getDecoder().decode(authorization.substring(NEGOTIATE.length()));
        String client = Subject.doAs(login(), (PrivilegedExceptionAction<String>) () -> {
            GSSManager manager = GSSManager.getInstance();
            Oid spnego = new Oid("1.3.6.1.5.5.2");
            GSSContext context = manager.createContext(manager.createCredential(null,
                    GSSCredential.INDEFINITE_LIFETIME, spnego, GSSCredential.ACCEPT_ONLY));
            context.acceptSecContext(token, 0, token.length);
            if (!context.isEstablished()) {
                throw new GSSException(GSSException.DEFECTIVE_TOKEN);
            }
            return context.getSrcName().toString();
        });
        String cookie = "u=" + client + "&e=" + (System.currentTimeMillis() + TOKEN_LIFETIME);
        return cookie + SIGNATURE + sign(cookie);
    }

    private boolean isSigned(String cookie) throws GeneralSecurityException {
        int signature = cookie == null ? -1 : cookie.lastIndexOf(SIGNATURE);
        return signature > 0 && sign(cookie.substring(0, signature))
                .equals(cookie.substring(signature + SIGNATURE.length()));
    }

    private String sign(String content) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(signingKey, "HmacSHA256"));
        return Base64.getUrlEncoder().encodeToString(mac.doFinal(content.getBytes(StandardCharsets.UTF_8)));
    }

    private synchronized Subject login() throws LoginException {
        if (service == null) {
            Map<String, String> options = new HashMap<>();
            options.put("useKeyTab", "true");
            options.put("keyTab", KEYTAB.get(settings));
            options.put("principal", PRINCIPAL.get(settings));
            options.put("storeKey", "true");
            options.put("isInitiator", "false");
            options.put("doNotPrompt", "true");
            Subject subject = new Subject();
            Krb5LoginModule krb5 = new Krb5LoginModule();
            krb5.initialize(subject, null, null, options);
            krb5.login();
            krb5.commit();
            service = subject;
        }
        return service;
    }
}
