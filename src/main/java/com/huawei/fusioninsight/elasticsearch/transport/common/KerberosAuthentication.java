/*
 * Obtains a Kerberos TGT by running Krb5LoginModule with options read from a JAAS configuration,
 * then turns it into a "Negotiate" header value, which getNewToken sends with a mode header on an
 * authenticate request. getTGT replaces the shared static subject. getServerTicket re-runs getTGT
 * when the subject's ticket is missing or near its end, and an optional daemon thread re-runs it
 * on a schedule derived from the ticket's start and end times. Unless setEsJaasConfFile has run
 * first, the options come from the JVM's installed JAAS configuration or from the file in
 * java.security.auth.login.config. isTokenExpire and tokenWillExpireAt judge token expiry from the
 * client class's stored times and from a cookie string.
 */
package com.huawei.fusioninsight.elasticsearch.transport.common;

import static com.huawei.fusioninsight.elasticsearch.transport.common.SecurityConstant.CLIENT;
import static com.huawei.fusioninsight.elasticsearch.transport.common.SecurityConstant.CUSTOMISED_AUTHORIZATION;
import static com.huawei.fusioninsight.elasticsearch.transport.common.SecurityConstant.CUSTOMISED_MODE;
import static com.huawei.fusioninsight.elasticsearch.transport.common.SecurityConstant.TOKEN_EXPIRE_LEFT_PERCENT;

import com.huawei.fusioninsight.elasticsearch.transport.client.ClientFactory;
import com.huawei.fusioninsight.elasticsearch.transport.client.PreBuiltHWTransportClient;
import com.sun.security.auth.login.ConfigFile;
import com.sun.security.auth.module.Krb5LoginModule;

import java.io.File;
import java.security.PrivilegedAction;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosTicket;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.LoginException;

import org.apache.commons.codec.binary.Base64;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.common.util.concurrent.ThreadContext;
import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

public class KerberosAuthentication
{

    /**
     * Shared Kerberos identity, replaced by each successful getTGT. It is null until the first
     * login, and isSubjectWillExpire treats that as expired.
     */
    private static Subject subject;

    private static final String KERBEROS_V5_PRINCIPAL_NAME = "1.2.840.113554.1.2.2.1";

    private static final String JAVA_SECURITY_AUTH_CONFIG = "java.security.auth.login.config";

    private static final String SPNEGO_OID = "1.3.6.1.5.5.2";

    private static final String NEGOTIATE = "Negotiate";

    private static final Logger LOG = LogManager.getLogger(KerberosAuthentication.class);
    
    /**
     * A scheduled refresh is kept at least 60 000 ms after now, unless keeping that gap would pass
     * the ticket's end time.
     */
    private static final long MIN_TIME_BEFORE_RELOGIN = 60 * 1000L;

    /**
     * Fraction of the ticket lifetime, counted from its start, at which the refresh thread renews;
     * a 10-hour ticket is refreshed 8 hours in.
     */
    private static final float TICKET_RENEW_WINDOW = 0.80f;

    private static final int TEN_SECONDS = 10 * 1000;
  
    /**
     * Serves as the number of extra attempts for a security context (up to four calls in all) and
     * as the total number of attempts for a TGT refresh (three).
     */
    private static final int RETRY_NUMBER = 3;

    /**
     * Path set through setEsJaasConfFile; when it is null or empty, the lookup falls back to the
     * JVM's JAAS sources.
     */
    private static String esJaasConfFile;

    /**
     * Login options for Krb5LoginModule, merged from every entry of the matching JAAS application;
     * an empty map makes getTGT reload them.
     */
    private static final Map<String, String> KERBEROS_OPTIONS = new HashMap<>(6);

    /**
     * get the kerberos TGT to subject, using the login options read from the "jaas.conf" file<br>
     *
     */
    private static synchronized void getTGT()
    {
        try
        {
            // Options are loaded lazily on first use. An IllegalArgumentException from the loader
            // passes straight through, because only LoginException is caught below.
            if (KERBEROS_OPTIONS.isEmpty())
            {
                initKerberosOptions();
                if (KERBEROS_OPTIONS.isEmpty())
                {
                    LOG.error("Please confirm that keytab and principal in jass.conf are correct.");
                    throw new IllegalArgumentException(
                            "Please confirm that keytab and principal in jass.conf are correct.");
                }
            }

            // Logs into a fresh Subject and assigns the shared field only after commit, so a
            // failed login keeps the previous subject and its tickets.
            Subject loginSubject = new Subject();
            Krb5LoginModule krb5 = new Krb5LoginModule();
            krb5.initialize(loginSubject, null, null, KERBEROS_OPTIONS);
            krb5.login();
            krb5.commit();
            subject = loginSubject;
            LOG.info("Get kerberos TGT successfully.");
        }
        catch (LoginException e)
        {
            // A LoginException reaches the caller as an IllegalArgumentException with it as cause.
            LOG.error("LoginException : {}.", e.getMessage());
            LOG.error("Please confirm that keytab and principal in jass.conf are correct.");
            throw new IllegalArgumentException(
                    "Please confirm that keytab and principal in jass.conf are correct.", e);
        }
    }

    private static void initKerberosOptions()
    {
        // get the login options of the jaas configuration entries.
        KERBEROS_OPTIONS.clear();
        AppConfigurationEntry[] appConfigurationEntries = getAppConfigurationEntry();
        if (null != appConfigurationEntries && appConfigurationEntries.length > 0)
        {
            for (AppConfigurationEntry entry : appConfigurationEntries)
            {
                // getOptions yields Map<String, ?>, hence the raw cast; when entries share a key,
                // the value from the later entry wins.
                KERBEROS_OPTIONS.putAll((Map<? extends String, ? extends String>) (Map) entry.getOptions());
            }
        } else{
            // An absent or empty entry array throws here, which also makes setEsJaasConfFile fail.
            LOG.error("Can not get ES app configuration entry from jaas conf file.");
            throw new IllegalArgumentException(
                "Can not get ES app configuration entry from jaas conf file.");
        }
    }

    private static AppConfigurationEntry[] getAppConfigurationEntry()
    {
        // The application name comes from the elasticsearch.kerberos.jaas.appname property and
        // defaults to EsClient.
        String jaasAppName = System.getProperty("elasticsearch.kerberos.jaas.appname", "EsClient");

        LOG.info(String.format(Locale.ENGLISH,
                "Get application configuration entry use by application name %s from jaas conf file.",
                jaasAppName));
        
        return readAppConfigurationEntryByAppName(jaasAppName);
    }
    
    /**
     * Tries three sources in order, moving on only while no entries have been found: the file from
     * setEsJaasConfFile, then the JVM's installed JAAS Configuration, then the file named by
     * java.security.auth.login.config. It may return null or an empty array, which
     * initKerberosOptions turns into an exception.
     */
    private static AppConfigurationEntry[] readAppConfigurationEntryByAppName(String appName) {
        LOG.info(String.format(Locale.ENGLISH, "Try to read the jaas configuration entry again, app name is %s.",
                appName));
        AppConfigurationEntry[] entries = null;

        LOG.info("Read application configuration entry from Es jaas conf file.");
        if (esJaasConfFile != null && !esJaasConfFile.isEmpty())
        {
            entries = readAppConfigurationEntryFromFile(esJaasConfFile, appName);
            LOG.info(String.format(Locale.ENGLISH, " Complete to read from Es jaas conf file, app name is %s.", appName));
        }
        else
        {
            LOG.warn("Fail to get application configuration entry from from Es jaas conf file, "
                    + "because Es jaas conf file path is empty.");
        }
        if (null == entries || entries.length <= 0)
        {
            LOG.warn("Fail to get application configuration entry from esJaasConfFile.");
            LOG.info(String.format(Locale.ENGLISH,
                    "Get application configuration entry use by application name %s from memory.", appName));
            entries = javax.security.auth.login.Configuration.getConfiguration().getAppConfigurationEntry(appName);
        }
        
        String securityAuthConfig = System.getProperty(JAVA_SECURITY_AUTH_CONFIG);
        if ((null == entries || entries.length <= 0) && (securityAuthConfig != null && !securityAuthConfig.isEmpty()))
        {
            LOG.info(String.format(Locale.ENGLISH, "Get application configuration entry from %s.",
                    JAVA_SECURITY_AUTH_CONFIG));
            entries = readAppConfigurationEntryFromFile(securityAuthConfig, appName);
        }
        if (null == entries || entries.length <= 0){
        LOG.error(String.format(Locale.ENGLISH, "Failed to read the jaas configuration entry user by application name %s.", appName));
        }
        return entries;
    }

    /**
     * Returns null when the path is not an existing regular file; otherwise it returns the parsed
     * file's entries for appName, which are null if that name is absent.
     */
    private static AppConfigurationEntry[] readAppConfigurationEntryFromFile(String jaasConfigFilePath, String appName){
        AppConfigurationEntry[] entries = null;
        File jaasConfigFile = new File(jaasConfigFilePath);
        if (jaasConfigFile.exists() && jaasConfigFile.isFile())
        {
            ConfigFile configFile = new ConfigFile(jaasConfigFile.toURI());
            LOG.info(String.format(Locale.ENGLISH, "Get application configuration entry use by application name %s.",
                    appName));
            entries = configFile.getAppConfigurationEntry(appName);
        }
        return entries;
    }

    /**
     * Generates a security context.
     * 
     * @param subject
     * @param servicePrincipalName
     * @return the initial security token, or null on failure
     */
    private static byte[] initiateSecurityContext(Subject subject, final String servicePrincipalName)
    {
        // Runs under doAs so that GSS looks for initiator credentials in the given subject. A
        // GSSException yields null, and any context that was created is disposed on every path.
        return Subject.doAs(subject, new PrivilegedAction<byte[]>()
        {
            @Override
            public byte[] run()
            {
                GSSContext context = null;
                try
                {
                    context = getGssContext(servicePrincipalName);
                    context.requestMutualAuth(true);
                    context.requestCredDeleg(true);
                    // An empty input token asks initSecContext for the first token of the
                    // exchange, which is the one sent to the server.
                    byte[] tokenNew = new byte[0];
                    return context.initSecContext(tokenNew, 0, tokenNew.length);
                }
                catch (GSSException e)
                {
                    LOG.error("GSSException :" + e.getMessage());
                    return null;
                }
                finally
                {
                    if (context != null)
                    {
                        try
                        {
                            context.dispose();
                        }
                        catch (GSSException e)
                        {
                            LOG.error("GSSException :" + e.getMessage());
                            // ignore it
                        }
                    }
                }
            }
        });
    }

    /**
     * Makes one call, then up to RETRY_NUMBER more while the result is null, so at most four
     * attempts run, with no pause between them.
     */
    private static byte[] initiateSecurityContextWithRetry(Subject subject, final String servicePrincipalName)
    {
        byte[] st = initiateSecurityContext(subject, servicePrincipalName);
        int retryTimes = 0;
        while (null == st && retryTimes < RETRY_NUMBER)
        {
            st = initiateSecurityContext(subject, servicePrincipalName);
            retryTimes++;
        }
        return st;
    }

    /**
     * Gets the GSSContext for a particular service principal.
     * 
     * @param servicePrincipalName
     * @return
     * @throws GSSException
     */
    private static GSSContext getGssContext(final String servicePrincipalName) throws GSSException
    {
        GSSManager manager = GSSManager.getInstance();
        // The name is built under the KERBEROS_V5_PRINCIPAL_NAME name type and canonicalized for
        // the SPNEGO_OID mechanism; the context then uses default credentials and the default
        // lifetime.
        GSSName serverName = manager.createName(servicePrincipalName, new Oid(KERBEROS_V5_PRINCIPAL_NAME));
        Oid oid = new Oid(SPNEGO_OID);

        // Initialize GSS context
        return manager.createContext(serverName.canonicalize(oid), oid, null, GSSContext.DEFAULT_LIFETIME);
    }

    /**
     * First renews the TGT when isSubjectWillExpire says so, then asks for a context token for the
     * principal returned by ClientFactory.getServerRealm. Throws IllegalArgumentException when
     * every attempt gives null.
     */
    private String getServerTicket()
    {
        if (isSubjectWillExpire(subject))
        {
            getTGT();
        }
        byte[] st = initiateSecurityContextWithRetry(subject, ClientFactory.getServerRealm());
        if (null != st)
        {
            // Base64 with line length 0 emits no line breaks; the token bytes 01 02 03 give
            // "Negotiate AQID".
            StringBuilder sbToken = new StringBuilder(NEGOTIATE).append(" ")
                    .append(new Base64(0).encodeToString(st));
            return sbToken.toString();
        }
        else
        {
            throw new IllegalArgumentException("Get security token failed.");
        }
    }
    
    /**
     * Indicates how long (in milliseconds) the current TGT is valid for.
     * 
     * @param kerberosTicket
     * @return
     */
    private static long getTgtValidityPeriod(KerberosTicket kerberosTicket)
    {
        Date endTime = kerberosTicket.getEndTime();
        Date startTime = kerberosTicket.getStartTime();

        // A ticket valid from 08:00 to 18:00 gives 36 000 000 ms. A missing time gives -1, which
        // isSubjectWillExpire treats as expiring.
        if ((null != endTime) && (null != startTime))
        {
            return (endTime.getTime() - startTime.getTime());
        }
        else
        {
            return -1;
        }
    }
    
    /**
     * 
     * @Description:Get kerberos ticket from subject
     * @param subject
     * @return KerberosTicket
     */
    private static KerberosTicket getKerberosTicket(Subject subject)
    {
        KerberosTicket kerberosTicket = null;
        if (null == subject)
        {
            return null;
        }
        
        //get kerberos ticket
        Set<Object> privateCredentials = subject.getPrivateCredentials();
        if (null == privateCredentials)
        {
            return null;
        }
        
        // When the subject holds several tickets, the last one met in the set's iteration order is
        // returned.
        for (Object privateCredential : privateCredentials)
        {
            if (privateCredential instanceof KerberosTicket)
            {
                kerberosTicket = (KerberosTicket) privateCredential;
            }
        }
        
        return kerberosTicket;
    }

    /**
     * The ticket is fetched before the context is stashed, so any TGT refresh or
     * IllegalArgumentException happens first. Stashing clears the thread context, so the two
     * headers travel only on this authenticate request, and closing the stored context restores
     * the previous headers. actionGet blocks until the response arrives, or rethrows its failure.
     */
    public static void getNewToken(PreBuiltHWTransportClient client)
    {
        String serverTicket = new KerberosAuthentication().getServerTicket();
        try (ThreadContext.StoredContext tCtx = client.threadPool().getThreadContext().stashContext()) {
            client.threadPool().getThreadContext().putHeader(CUSTOMISED_MODE, CLIENT);
            client.threadPool().getThreadContext().putHeader(CUSTOMISED_AUTHORIZATION, serverTicket);
            client.prepareAuthenticate().execute().actionGet();
        }
    }
    
    /**
     * Judge whether the Ticket-Granting Ticket will expire soon.
     * 
     * @param subject the subject holding the ticket
     * @return true if the subject is invalid or the ticket will expire soon
     */
    private static boolean isSubjectWillExpire(Subject subject)
    {
        // check if subject is null or principal is null.
        if (null == subject || null == subject.getPrincipals()
                || null == subject.getPrivateCredentials())
        {
            LOG.debug("The subject is invalid.");
            return true;
        }
        KerberosTicket kerberosTicket = getKerberosTicket(subject);
        
        if (null == kerberosTicket)
        {
            return true;
        }
        
        // A missing, zero or past end time, or a non-positive lifetime, counts as expiring.
        long tgtWillExpireAt = ((kerberosTicket.getEndTime() == null) ? -1 : kerberosTicket.getEndTime().getTime());
        long tgtValidityPeriod = getTgtValidityPeriod(kerberosTicket);
        if (tgtWillExpireAt <= 0 || tgtWillExpireAt <= System.currentTimeMillis() || tgtValidityPeriod <= 0)
        {
            return true;
        }
        // Otherwise, expiring means the time left is under TOKEN_EXPIRE_LEFT_PERCENT of the full
        // lifetime; for example, a 10-hour ticket with 1 hour left counts as expiring when that
        // fraction exceeds 0.1.
        boolean willExpired = tgtWillExpireAt - System.currentTimeMillis() < tgtValidityPeriod * TOKEN_EXPIRE_LEFT_PERCENT;
        if (willExpired)
        {
            LOG.debug("TGT will expire!");
        }
        return willExpired;
    }

    /**
     * Reads the token lifetime and end time stored statically on PreBuiltHWTransportClient. A
     * negative lifetime, a negative end time or an end already past counts as expired; otherwise
     * the same fraction rule as in isSubjectWillExpire applies.
     */
    public static boolean isTokenExpire()
    {
        // can not get the token expired time.
        if (PreBuiltHWTransportClient.getTokenValidityPeriod() < 0)
        {
            return true;
        }

        // check the token will expire time.
        long tokenWillExpireAt = PreBuiltHWTransportClient.getTokenWillExpireAt();
        if (tokenWillExpireAt < 0 || tokenWillExpireAt < System.currentTimeMillis())
        {
            return true;
        }

        return tokenWillExpireAt - System.currentTimeMillis() < PreBuiltHWTransportClient
                .getTokenValidityPeriod() * TOKEN_EXPIRE_LEFT_PERCENT;

    }

    /**
     * Parses the expiry from the text between "&e=" and the next "&s", so "a&e=12345&s=x" gives
     * 12345. Returns -1 for null, for a cookie without "&e=" or for a non-numeric value; when
     * there is no "&s", the whole remainder is parsed.
     */
    public static long tokenWillExpireAt(String cookie)
    {
        long expireTime = -1;

        if (null == cookie)
        {
            LOG.warn("cookie is null.");
            return expireTime;
        }

        String[] cookieSplit = cookie.split("&e=");

        if (cookieSplit.length < 2)
        {
            LOG.warn("cookie format is wrong.");
            return expireTime;
        }

        try
        {
            expireTime = Long.parseLong(cookieSplit[1].split("&s")[0]);
        }
        catch (NumberFormatException e)
        {
            LOG.warn("cookie format is wrong," + e.getMessage());
        }

        return expireTime;
    }

    /**
     * set the Elasticsearch JAAS configuration file path.
     * 
     * @param jaasConfFile
     */
    public synchronized static void setEsJaasConfFile(String jaasConfFile)
    {
        esJaasConfFile = jaasConfFile;
        // Reloads the options at once, so this throws IllegalArgumentException when no source has
        // entries. It holds the same class lock as getTGT, so it never runs during a login.
        initKerberosOptions();
    }

    /**
     * Delegates to RefreshTgtSingleton, which creates the refresh executor once.
     */
    public static void startDaemonThread()
    {
        RefreshTgtSingleton.startRefreshThread();
    }
    
    /**
     * Holds a single-thread executor whose daemon thread, named RefreshTGTThread, runs
     * RefreshTgtThread; because the thread is a daemon, it does not keep the JVM alive.
     */
    static class RefreshTgtSingleton
    {
        private volatile static ExecutorService esService;
        
        private RefreshTgtSingleton()
        {
        }
        
        public static void startRefreshThread()
        {
            // Double-checked creation on the volatile field; a call that finds the executor
            // already set at the first check submits nothing, so repeated calls add no refresh
            // loops.
            if (null == esService)
            {
                synchronized (RefreshTgtSingleton.class)
                {
                    if (null == esService)
                    {
                        esService = Executors.newFixedThreadPool(1, runnable -> {
                            Thread thread = Executors.defaultThreadFactory().newThread(runnable);
                            thread.setName("RefreshTGTThread");
                            thread.setDaemon(true);
                            return thread;
                        });
                    }
                    esService.submit(new RefreshTgtThread());
                }
            }
 
        }
    }

    /**
     * Loops: it computes the next refresh time from the current subject, sleeps until then,
     * refreshes with retries, and repeats.
     */
    static class RefreshTgtThread implements Runnable {

        @Override
        public void run()
        {
            LOG.info("TGT refresh thread statrted");
            // Runs until an exception, which is logged and ends the thread.
            while (true)
            {
                try
                {
                    long localCurrentTime = System.currentTimeMillis();
                    long nextRefresh = getNextRefreshTime(localCurrentTime, subject);

                    // A refresh time in the past is only logged, and the refresh happens at once;
                    // with no ticket, the next time equals now, so the sleep is zero.
                    if (localCurrentTime > nextRefresh){
                        LOG.warn("nextRefresh:{} is in the past: exiting refresh thread. Check clock sync between "
                                + "this host and KDC - (KDC's clock is likely ahead of this host). Manual intervention"
                                + " will be required for this client to successfully authenticate."
                                + " In case of TGT being expiring, try to refresh TGT right now.",
                                new Date(nextRefresh));
                    }else{
                        Date until = new Date(nextRefresh);
                        LOG.info("TGT refresh sleeping until: {}.", until.toString());
                        // The whole gap is slept in one call; an interrupt raises
                        // InterruptedException, and the catch below then ends the thread.
                        Thread.sleep(nextRefresh - localCurrentTime);
                    }
                    // A refresh that fails every attempt is logged inside getTgtWithRetry, and the
                    // loop goes on with the old subject; an exception from getNextRefreshTime ends
                    // the thread.
                    getTgtWithRetry();
                }
                catch (Exception le)
                {
                    LOG.error("Failed to refresh TGT: refresh thread exiting now.",le);
                    return;
                }
            }
        }
    }

    /**
     * Makes up to RETRY_NUMBER getTGT attempts, pausing 10 seconds after each failure except the
     * last. The last failure is logged, not thrown, while an InterruptedException from a pause
     * goes to the caller.
     */
    private static void getTgtWithRetry() throws InterruptedException
    {
        int count = 1;
        while (count <= RETRY_NUMBER)
        {
            try
            {
                getTGT();
                LOG.info("TGT refresh at: {}", new Date(System.currentTimeMillis()));
                break;
            }
            catch (Exception le)
            {
                if (count < RETRY_NUMBER)
                {
                    ++count;
                    Thread.sleep(TEN_SECONDS);
                }
                else
                {
                    LOG.error("Could not refresh TGT ",le);
                    break;
                }
            }
        }
    }
    
    /**
     * Starts from getRefreshTime, raises the result to at least now plus MIN_TIME_BEFORE_RELOGIN,
     * and falls back to now if that passes the ticket end. For a ticket from 0h to 10h the
     * proposal is 8h; at 7h59m30s it becomes 8h00m30s; at 9h59m30s the raise gives 10h00m30s,
     * which is past expiry, so now is returned.
     */
    public static long getNextRefreshTime(long localCurrentTime, Subject subject) {
        long nextRefreshTime ;
        KerberosTicket kerberosTicket = getKerberosTicket(subject);
        
        if (null == kerberosTicket)
        {
            // no ticket yet: refresh right away.
            nextRefreshTime = localCurrentTime;
            Date nextRefreshDate = new Date(nextRefreshTime);
            LOG.warn("No TGT found: will try again at {}", nextRefreshDate);
            return nextRefreshTime;
        }
        
        nextRefreshTime = getRefreshTime(kerberosTicket);
        long expiry = kerberosTicket.getEndTime().getTime();
        Date expiryDate = new Date(expiry);
        // An end time equal to the renew-till time means renewal cannot extend the ticket; the
        // IllegalArgumentException thrown here ends the refresh thread.
        if (kerberosTicket.getEndTime().equals(kerberosTicket.getRenewTill())) {
            LOG.error("The TGT cannot be renewed beyond the next expiry date: {}."
                    + "This process will not be able to authenticate new SASL "
                    + "connections after that time (for example, it will not "
                    + "be authenticate a new connection with a Zookeeper "
                    + "Quorum member).  Ask your system administrator to either"
                    + " increase the 'renew until' time by doing : 'modprinc "
                    + "-maxrenewlife username within kadmin, or instead, to "
                    + "generate a keytab for username."
                    + " Because the TGT's expiry cannot be further extended by refreshing",expiryDate);
            throw new IllegalArgumentException (String.format(Locale.ENGLISH, "The TGT cannot be renewed beyond the next expiry date: %s.", expiryDate));
        }
        
        //determine how long to sleep from looking at ticket's expiry. 
        // We should not allow the ticket to expire, but we should take into 
        // consideration MIN_TIME_BEFORE_RELOGIN. Will not sleep less than 
        // MIN_TIME_BEFORE_RELOGIN, unless doing so would cause ticket expiration.
        
        if (nextRefreshTime < localCurrentTime + MIN_TIME_BEFORE_RELOGIN){
            Date until = new Date(nextRefreshTime);
            Date newuntil = new Date(localCurrentTime + MIN_TIME_BEFORE_RELOGIN);
            nextRefreshTime = localCurrentTime + MIN_TIME_BEFORE_RELOGIN;
            LOG.warn("TGT refresh thread time adjusted from : {} to : {}"
                    + " since the former is sooner than the minimum refresh interval"
                    + " ({} seconds) from now.",until, newuntil,MIN_TIME_BEFORE_RELOGIN / 1000);
        }
        if (nextRefreshTime > expiry){
             LOG.info("refreshing now because expiry is before next scheduled refresh time.");
             nextRefreshTime = localCurrentTime;
        }
        return nextRefreshTime;

    }

    private static long getRefreshTime(KerberosTicket tgt) {
        long start = tgt.getStartTime().getTime();
        long expires = tgt.getEndTime().getTime();
        LOG.info("TGT valid starting at:        {}",tgt.getStartTime().toString());
        LOG.info("TGT expires:                  {}", tgt.getEndTime().toString());

        // refresh once TICKET_RENEW_WINDOW of the ticket's lifetime has passed.
        
        long proposedRefresh = start + (long) ((expires - start) * TICKET_RENEW_WINDOW);
        // A proposal past the end arises, for instance, when the end time precedes the start time;
        // the current time is then returned.
        if (proposedRefresh > expires){
            // proposedRefresh is too far in the future: it's after ticket expires: 
            // simply return now.
            return System.currentTimeMillis();
        }else{
            return proposedRefresh;
        }

    }
}
