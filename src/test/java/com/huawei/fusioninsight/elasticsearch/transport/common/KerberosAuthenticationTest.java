/*
 * Tests KerberosAuthentication's static helpers without a KDC: reading the expiry from a cookie,
 * choosing when to refresh a TGT, ending the refresh thread, and accepting only the JAAS entry
 * name it expects. withTicket builds a Subject holding one renewable ticket with the given start,
 * end and renew-till times.
 */
package com.huawei.fusioninsight.elasticsearch.transport.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import com.huawei.fusioninsight.elasticsearch.auth.LoginUtil;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;

import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.auth.kerberos.KerberosTicket;

import org.junit.Test;

public class KerberosAuthenticationTest {
    private static final long MINUTE = 60 * 1000L;

    private static final long HOUR = 60 * MINUTE;

    private static final int RENEWABLE_FLAG = 8;

    @Test
    public void tokenExpiryIsReadFromTheCookie() {
        assertEquals(12345L, KerberosAuthentication.tokenWillExpireAt("u=user&e=12345&s=abc"));
        assertEquals(-1L, KerberosAuthentication.tokenWillExpireAt("u=user&s=abc"));
        assertEquals(-1L, KerberosAuthentication.tokenWillExpireAt("u=user&e=soon&s=abc"));
        assertEquals(-1L, KerberosAuthentication.tokenWillExpireAt(null));
    }

    @Test
    public void tgtIsRefreshedAtEightyPercentOfItsLifetime() {
        long now = System.currentTimeMillis();
        // A start of now and an end of now+10h give a 10h life whose 80% point is now+8h. The
        // second ticket's 80% point lies in the past, so the result is now+1min. With only 30s
        // left the result is now, as it is for a Subject with no ticket.
        assertEquals(now + 8 * HOUR, KerberosAuthentication.getNextRefreshTime(now, withTicket(now, now + 10 * HOUR, now + 20 * HOUR)));
        assertEquals(now + MINUTE,
                KerberosAuthentication.getNextRefreshTime(now, withTicket(now - 10 * HOUR, now + HOUR, now + 20 * HOUR)));
        assertEquals(now,
                KerberosAuthentication.getNextRefreshTime(now, withTicket(now - 10 * HOUR, now + MINUTE / 2, now + 20 * HOUR)));
        assertEquals(now, KerberosAuthentication.getNextRefreshTime(now, new Subject()));
        // A ticket whose renew-till equals its end cannot be renewed beyond it, and
        // getNextRefreshTime throws.
        assertThrows(IllegalArgumentException.class,
                () -> KerberosAuthentication.getNextRefreshTime(now, withTicket(now, now + HOUR, now + HOUR)));
    }

    @Test
    public void refreshThreadEndsOnATicketThatCannotBeRenewed() throws Exception {
        long now = System.currentTimeMillis();
        // The static subject field is set by reflection so the thread meets the non-renewable
        // ticket without any login.
        Field subject = KerberosAuthentication.class.getDeclaredField("subject");
        subject.setAccessible(true);
        subject.set(null, withTicket(now, now + HOUR, now + HOUR));
        Thread refresh = new Thread(new KerberosAuthentication.RefreshTgtThread());
        refresh.setDaemon(true);
        refresh.start();
        // The thread must end by itself within 5 seconds. As a daemon, it cannot keep the JVM
        // alive if it does not.
        refresh.join(5000L);
        assertFalse(refresh.isAlive());
    }

    @Test
    public void jaasEntryIsLoadedFromTheFileLoginUtilWrites() throws Exception {
        File jaasFile = File.createTempFile("jaas", ".conf");
        LoginUtil.setJaasFile("user@EXAMPLE.COM", "/tmp/user.keytab", jaasFile.getPath());
        KerberosAuthentication.setEsJaasConfFile(LoginUtil.getJaasConfFilePath());

        // Rewriting the same file with an entry named Other makes setEsJaasConfFile throw, so the
        // entry name is checked, not only the file.
        Files.write(jaasFile.toPath(), "Other {\ncom.sun.security.auth.module.Krb5LoginModule required;\n};\n"
                .getBytes(StandardCharsets.UTF_8));
        assertThrows(IllegalArgumentException.class, () -> KerberosAuthentication.setEsJaasConfFile(jaasFile.getPath()));
    }

    private static Subject withTicket(long start, long end, long renewTill) {
        KerberosPrincipal client = new KerberosPrincipal("user@EXAMPLE.COM");
        KerberosPrincipal server = new KerberosPrincipal("krbtgt/EXAMPLE.COM@EXAMPLE.COM");
        boolean[] flags = new boolean[32];
        flags[RENEWABLE_FLAG] = true;
        Subject subject = new Subject();
        subject.getPrivateCredentials().add(new KerberosTicket(new byte[1], client, server, new byte[16], 17, flags,
                new Date(start), new Date(start), new Date(end), new Date(renewTill), null));
        return subject;
    }
}
