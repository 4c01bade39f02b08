/*
 * Prepares Kerberos login for this JVM: writes a one-entry JAAS file for keytab login through
 * Krb5LoginModule, keeps its absolute path for getJaasConfFilePath, and sets
 * java.security.krb5.conf. getJaasConfFilePath returns null until a setJaasFile call has written a
 * file, and both methods are synchronized on the class.
 */
package com.huawei.fusioninsight.elasticsearch.auth;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Writes the JAAS file that KerberosAuthentication reads, and points the JVM at the krb5.conf.
 */
public class LoginUtil {
    private static final Logger LOG = LogManager.getLogger(LoginUtil.class);

    private static final String JAAS_FILE_NAME = "jaas.conf";

    private static final String JAVA_SECURITY_KRB5_CONF = "java.security.krb5.conf";

    private static String jaasConfFilePath;

    /**
     * The section is named after the application name KerberosAuthentication looks up; the file
     * goes to customJaasPath when set, else to java.io.tmpdir.
     */
    public static synchronized void setJaasFile(String principal, String keytabPath, String customJaasPath)
            throws IOException {
        File jaasFile = (customJaasPath == null || customJaasPath.isEmpty())
                ? new File(System.getProperty("java.io.tmpdir"), JAAS_FILE_NAME) : new File(customJaasPath);
        // The entry name defaults to EsClient and can be changed with the
        // elasticsearch.kerberos.jaas.appname property. Its test shows that
        // KerberosAuthentication.setEsJaasConfFile rejects a file whose entry has another name.
        String appName = System.getProperty("elasticsearch.kerberos.jaas.appname", "EsClient");
        String content = appName + " {\n"
                + "com.sun.security.auth.module.Krb5LoginModule required\n"
                + "useKeyTab=true\n"
                + "keyTab=\"" + keytabPath + "\"\n"
                + "principal=\"" + principal + "\"\n"
                + "storeKey=true\n"
                + "useTicketCache=false;\n"
                + "};\n";
        // Creates the file or truncates an existing one. If writing fails, the IOException leaves
        // the earlier jaasConfFilePath in place.
        Files.write(jaasFile.toPath(), content.getBytes(StandardCharsets.UTF_8));
        jaasConfFilePath = jaasFile.getAbsolutePath();
        LOG.info("Write jaas conf file {}.", jaasConfFilePath);
    }

    public static synchronized String getJaasConfFilePath() {
        return jaasConfFilePath;
    }

    public static void setKrb5Config(String krb5ConfPath) {
        // Null or empty leaves any earlier java.security.krb5.conf value in place.
        if (krb5ConfPath == null || krb5ConfPath.isEmpty()) {
            return;
        }
        System.setProperty(JAVA_SECURITY_KRB5_CONF, krb5ConfPath);
    }
}
