/*
 * Checks ProcessMultiCastLinkData against a Perl helper process that plays the device and prints
 * each datagram's length and source port, and checks crc_checksum directly. One round is expected
 * as 7 datagrams of 12 bytes, 33 of 6 and 25 of 12, all from getPort(), and setPort changes that
 * port for the next round. Another case runs continuous sending on a thread and checks that
 * stopping ends it with true.
 */
package com.huawei.hi1131s.hisilink.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

// 测试JVM在 stubs/lan 的私有网络中运行
public class ProcessMultiCastLinkDataTest {
    private final ProcessMultiCastLinkData multiCast = new ProcessMultiCastLinkData();

    @Test
    public void oneRoundOfDatagrams() throws Exception {
        assertTrue(multiCast.constructMultiCastLinkMessageToSend(
                ProcessAPLinkDataTest.networkInfo(3, "secret123")));
        receiveOneRound();
        // The next round must arrive from port 4000, since expect compares against getPort().
        multiCast.setPort(4000);
        receiveOneRound();
    }

    private void receiveOneRound() throws Exception {
        // 设备端: 绑定3516端口的套接字(JDK的套接字只收本身加入的组播组)
        Process device = new ProcessBuilder("perl", "-MIO::Socket::INET", "-MSocket", "-e", DEVICE).start();
        try {
            BufferedReader received = new BufferedReader(new InputStreamReader(device.getInputStream()));
            // Waiting for "ready" keeps sending from starting before the helper's socket is bound,
            // when early datagrams would be lost.
            assertEquals("ready", received.readLine());
            // With false a single round is sent and true is returned.
            assertTrue(multiCast.startSendMultiBroadcast(false));
            // The 27-byte frame behind these counts is the AP frame for the same info: 2 + 7 + 9 +
            // 1 + 4 + 2 + 2.
            expect(received, 7, 12);
            expect(received, 33, 6);
            // 帧长27补齐到32: n = (16 + 32 + 2) / 2
            expect(received, 25, 12);
        } finally {
            device.destroy();
        }
    }

    /**
     * $| = 1 flushes each line at once for readLine; alarm 10 ends the helper after ten seconds;
     * recv takes up to 64 bytes per datagram.
     */
    private static final String DEVICE = "$| = 1; alarm 10;"
            + "my $s = IO::Socket::INET->new(LocalPort => 3516, Proto => 'udp', ReuseAddr => 1) or die $!;"
            + "print \"ready\\n\";"
            + "while (my $from = $s->recv(my $d, 64)) { print length($d), ' ', (unpack_sockaddr_in($from))[0], \"\\n\" }";

    /** 依次收到 count 个 size 字节的数据报,源端口为 getPort() */
    private void expect(BufferedReader received, int count, int size) throws Exception {
        for (int j = 0; j < count; j++) {
            assertEquals(size + " " + multiCast.getPort(), received.readLine());
        }
    }

    @Test
    public void stopEndsSendingAfterItsRound() throws Exception {
        multiCast.constructMultiCastLinkMessageToSend(ProcessAPLinkDataTest.networkInfo(3, "secret123"));
        FutureTask<Boolean> sending = new FutureTask<>(() -> multiCast.startSendMultiBroadcast(true));
        new Thread(sending).start();
        // After one second continuous sending must still be running.
        Thread.sleep(1000);
        assertFalse(sending.isDone());
        multiCast.stopSendMultiBroadcast(false);
        // Once stopped, the call must return true within five seconds.
        assertTrue(sending.get(5, TimeUnit.SECONDS));
    }

    /**
     * crc_checksum adds big-endian 16-bit words, folds carries and returns the ones' complement
     * high byte first: the first case sums to 0x200FE, folds to 0x0100 and complements to 0xFEFF.
     */
    @Test
    public void crcChecksum() {
        // 奇数长度补零,并折叠进位: 0xFFFF + 0xFFFF + 0x0100
        assertArrayEquals(new int[] { 0xFE, 0xFF },
                ProcessMultiCastLinkData.crc_checksum(new int[] { 0xFF, 0xFF, 0xFF, 0xFF, 0x01 }, 5));
        // 0x1234 + 0x5678 = 0x68AC, and its complement is 0x9753.
        assertArrayEquals(new int[] { 0x97, 0x53 },
                ProcessMultiCastLinkData.crc_checksum(new int[] { 0x12, 0x34, 0x56, 0x78 }, 4));
        // Appending that checksum makes the sum 0xFFFF, so the result is zero.
        assertArrayEquals(new int[] { 0, 0 }, ProcessMultiCastLinkData
                .crc_checksum(new int[] { 0x12, 0x34, 0x56, 0x78, 0x97, 0x53 }, 6));
    }
}
