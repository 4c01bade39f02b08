/*
 * Shared header names, setting keys and limits used by the HW transport client and its plugin. The
 * two Setting objects register node-scoped booleans: SSL defaults to on and security to off.
 * addSettings writes both keys from ClientFactory's flags.
 */
package com.huawei.fusioninsight.elasticsearch.transport.common;

import org.elasticsearch.common.settings.Setting;

public class SecurityConstant {

    public static final String CUSTOMISED_AUTHORIZATION = "hw.transport.authorization";

    public static final String CUSTOMISED_COOKIE = "hw.transport.cookie";

    public static final String CUSTOMISED_MODE = "hw.transport.mode";

    public static final String ELASTICSEARCH_SECURITY_ENABLE = "elasticsearch_security_enable";

    public static final String HW_TRANSPORT_SECURITY_SSL_ENABLED = "hw.transport.security.ssl.enabled";

    public static final Setting<Boolean> SECURITY_SSL_ENABLED = Setting.boolSetting(HW_TRANSPORT_SECURITY_SSL_ENABLED,
            true, Setting.Property.NodeScope);

    public static final Setting<Boolean> SETTING_ELASTICSEARCH_SECURITY_ENABLE = Setting.boolSetting(ELASTICSEARCH_SECURITY_ENABLE,
            false, Setting.Property.NodeScope);

    public static final String NETTY_CLIENT_TRANSPORT_NAME = "hw_client_transport_netty4";

    public static final String CLIENT = "client";

    public static final String SERVER_COOKIE = "Cookie";

    /**
     * Caps both the realm query loop and the token fetch loop at three attempts each.
     */
    public static final int RETRY_TIMES = 3;

    public static final double TOKEN_EXPIRE_LEFT_PERCENT = 0.25;
}
