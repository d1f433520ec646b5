/*
 * Checks ProcessAPLinkData two ways: the soft-AP password derived from a device SSID, and the
 * exact AP-mode frame bytes as received over a loopback TCP connection. The networkInfo fixture,
 * also used by the multicast test, fixes SSID, device name, IP and port, and frame() rebuilds the
 * expected layout so each case varies only security and password.
 */
package com.huawei.hi1131s.hisilink.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

public class ProcessAPLinkDataTest {
    private final ProcessAPLinkData apLink = new ProcessAPLinkData();

    @Test
    public void passwordFromDeviceSsid() {
        String password = apLink.generateWifiPasswordBySSID("Hi1131S-HiSiLink-Device-AB12");
        // Expects 32 printable ASCII characters from 33 to 126, so no space or control characters.
        assertEquals(32, password.length());
        for (char c : password.toCharArray()) {
            assertTrue(c >= 33 && c <= 126);
        }
        assertEquals(password, apLink.generateWifiPasswordBySSID("Hi1131S-HiSiLink-Device-AB12"));
        assertNotEquals(password, apLink.generateWifiPasswordBySSID("Hi1131S-HiSiLink-Device-CD34"));
        // The 28-character SSID gives 32 characters, while the 33-character one with "-XYZW" gives
        // 48.
        assertEquals(48, apLink.generateWifiPasswordBySSID("Hi1131S-HiSiLink-Device-AB12-XYZW").length());
    }

    @Test
    public void frameOverTcp() throws Exception {
        WifiNetworkInfo info = networkInfo(3, "secret123");
        // 3 << 4 | 1 is 0x31: security in the high nibble, onlineProto 1 in the low one.
        assertArrayEquals(frame("secret123", 3 << 4 | 1), sendOverTcp(info));

        // WEP 密码长度为5或13时加引号
        info.setSecurity(1);
        info.setPassword("abcde");
        assertArrayEquals(frame("\"abcde\"", 1 << 4 | 1), sendOverTcp(info));

        // A null stream is reported as -1 rather than thrown.
        assertEquals(-1, apLink.startSendAPLinkData(null));
    }

    static WifiNetworkInfo networkInfo(int security, String password) {
        WifiNetworkInfo info = new WifiNetworkInfo();
        info.setSsid("HomeNet");
        info.setSecurity(security);
        info.setPassword(password);
        info.setDeviceName("Hi1131S-HiSiLink-Device-AB12");
        info.setIp(new String(new char[] { 127, 0, 0, 1 }));
        info.setPort(5683);
        info.setOnlineProto(1);
        return info;
    }

    /**
     * Layout: SSID length, password length, SSID, password, the security/proto byte, four IP
     * bytes, the port as 0x16 0x33, then 0xAB 0x12 from the device name's last four hex
     * characters.
     */
    private static byte[] frame(String password, int securityAndProto) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(7);
        // For a quoted WEP password the length counts the quotes, so "abcde" gives 7.
        out.write(password.length());
        out.write("HomeNet".getBytes(), 0, 7);
        out.write(password.getBytes(), 0, password.length());
        for (int b : new int[] { securityAndProto, 127, 0, 0, 1, 0x16, 0x33, 0xAB, 0x12 }) {
            out.write(b);
        }
        return out.toByteArray();
    }

    private byte[] sendOverTcp(WifiNetworkInfo info) throws Exception {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        // Port 0 picks a free loopback port; the phone socket connects before accept, which then
        // returns the device end of the same connection.
        try (ServerSocket server = new ServerSocket(0, 1, loopback);
                Socket phone = new Socket(loopback, server.getLocalPort());
                Socket device = server.accept()) {
            assertTrue(apLink.constructAPLinkMessageToSend(info));
            assertEquals(0, apLink.startSendAPLinkData(phone.getOutputStream()));
            InputStream in = device.getInputStream();
            ByteArrayOutputStream received = new ByteArrayOutputStream();
            // Reading to -1 needs end of stream, so this returns only if startSendAPLinkData
            // closes the phone stream after writing, since phone itself is closed only after the
            // return.
            for (int b; (b = in.read()) != -1;) {
                received.write(b);
            }
            return received.toByteArray();
        }
    }
}
