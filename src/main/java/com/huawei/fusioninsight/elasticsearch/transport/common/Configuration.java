/*
 * Mutable settings holder passed to ClientFactory.initConfiguration and read when the transport
 * client is built. It carries the cluster name, addresses, Kerberos principal and file locations,
 * and the secure, SSL and sniff flags. It does no validation; each setter simply replaces its
 * field.
 */
package com.huawei.fusioninsight.elasticsearch.transport.common;

import java.util.Set;

import org.elasticsearch.common.transport.TransportAddress;

public class Configuration {

    private String clusterName;

    /**
     * The set is stored and returned as the same instance, so changes the caller makes after
     * setting it are seen when the client adds addresses.
     */
    private Set<TransportAddress> transportAddress;

    private String principal;

    /**
     * Treated as a directory prefix: "user.keytab" is appended directly to it.
     */
    private String keyTabPath;

    /**
     * Also a directory prefix; "krb5.conf" is appended directly to it.
     */
    private String krb5Path;

    /**
     * Defaults to true. ClientFactory forces sslEnabled to false when this is false.
     */
    private boolean isSecureMode = true;

    private boolean sslEnabled = true;

    private boolean isSniff;

    private String customJaasPath;

    public String getClusterName() {
        return clusterName;
    }

    public void setClusterName(String clusterName) {
        this.clusterName = clusterName;
    }

    public Set<TransportAddress> getTransportAddress() {
        return transportAddress;
    }

    public void setTransportAddress(Set<TransportAddress> transportAddress) {
        this.transportAddress = transportAddress;
    }

    public String getPrincipal() {
        return principal;
    }

    public void setPrincipal(String principal) {
        this.principal = principal;
    }

    public String getKrb5Path() {
        return krb5Path;
    }

    public void setKrb5Path(String krb5Path) {
        this.krb5Path = krb5Path;
    }

    public boolean isSecureMode() {
        return isSecureMode;
    }

    public void setSecureMode(boolean secureMode) {
        isSecureMode = secureMode;
    }

    public boolean isSslEnabled() {
        return sslEnabled;
    }

    public void setSslEnabled(boolean sslEnabled) {
        this.sslEnabled = sslEnabled;
    }

    public boolean isSniff() {
        return isSniff;
    }

    public void setSniff(boolean sniff) {
        isSniff = sniff;
    }

    public String getKeyTabPath() {
        return keyTabPath;
    }

    public void setKeyTabPath(String keyTabPath) {
        this.keyTabPath = keyTabPath;
    }

    public String getCustomJaasPath() {
        return customJaasPath;
    }

    public void setCustomJaasPath(String customJaasPath) {
        this.customJaasPath = customJaasPath;
    }

    @Override
    public String toString() {
        // The key tab, krb5 and custom JAAS paths are left out of the text.
        return "Configuration{"
                + "clusterName='" + clusterName + '\''
                + ", transportAddress=" + transportAddress
                + ", principal='" + principal + '\''
                + ", isSecureMode=" + isSecureMode
                + ", sslEnabled=" + sslEnabled
                + ", isSniff=" + isSniff
                + '\''
                + '}';
    }
}
