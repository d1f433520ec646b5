/*
 * Builds the same provisioning frame as the stream variant, encrypts it, and broadcasts the result
 * by encoding bytes into IPv4 multicast group addresses. constructMultiCastLinkMessageToSend pads
 * the frame to a multiple of 16 and encrypts it with a fresh random 32-value key and IV through
 * hisi_aes_encrypt. It encrypts that key with another random IV through aes_encrypt and appends a
 * 16-bit checksum to each part. The result goes into the static sendMessage, which
 * startSendMultiBroadcast splits into a 66-value key block and a data block and sends round after
 * round until allowSendData is cleared. Construction must precede sending, and all instances share
 * the last message built.
 */
package com.huawei.hi1131s.hisilink.api;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.security.SecureRandom;
import java.util.Arrays;

// 构建加密的配网数据并通过组播发送
public class ProcessMultiCastLinkData {
    /**
     * Local port the multicast socket binds to; the packets themselves go to destination port
     * 3516.
     */
    private int port = 3516;
    /**
     * Volatile, so a clear from another thread is seen by the send loop, which checks it only
     * after a complete round.
     */
    private volatile boolean allowSendData = true;
    /**
     * Static, so shared by all instances; holds the key block followed by the data block, each
     * value one byte.
     */
    private static int[] sendMessage;
    /**
     * Plaintext frame before padding and encryption.
     */
    private int[] totalMessage = null;
    private final static int SECURITY_WEP = 1;

    static {
        // 加载本地加密库
        System.loadLibrary("HisiLink");
    }

    /**
     * 检测当前是否有多播发送允许
     * 
     * @return 当前是否允许发送组播
     */
    public boolean getAllowSendData() {

        return allowSendData;
    }

    /**
     * 设置是否允许发送组播
     * 
     * @param allowSendData
     *            是否允许发送组播
     */
    public void setAllowSendData(boolean allowSendData) {

        this.allowSendData = allowSendData;
    }

    public int getPort() {

        return port;
    }

    public void setPort(int port) {

        this.port = port;
    }

    /**
     * 设置发送状态,为false时发送在本轮结束后停止
     */
    public void stopSendMultiBroadcast(boolean status) {

        // Passing false makes startSendMultiBroadcast return after the round in progress; true
        // keeps it looping.
        this.setAllowSendData(status);

    }

    /**
     * 十六进制字符转换为数值
     * 
     * @param ch
     * @return
     */
    public int charToInt(char ch) {

        int ret = 0;
        // '0'-'9' and uppercase 'A'-'F' give 0..15, e.g. 'B' gives 11.
        if ('A' <= ch) {// 10、11、12、13、14、15
            ret = ch - 'A' + 10;
        } else {
            ret = ch - '0';
        }
        return ret;
    }

    /**
     * 构建加密的组播配网数据
     * 
     * @param wifiConfigInfo
     *            包括WiFi的SSID、securityType、pwd和服务器的信息
     */
    public boolean constructMultiCastLinkMessageToSend(WifiNetworkInfo wifiConfigInfo) {

        String ssId = wifiConfigInfo.getSsid(); // wifiSSID
        int secur = wifiConfigInfo.getSecurity(); // security
        String password = wifiConfigInfo.getPassword(); // passWord
        String strName = wifiConfigInfo.getDeviceName();// 设备名
        String ip = wifiConfigInfo.getIp();
        int usrport = wifiConfigInfo.getPort();
        int onlineProto = wifiConfigInfo.getOnlineProto();

        int ssid_length = ssId.length();
        int pwd_length = password.length();
        // 数据长度:2字节长度 + SSID + 密码 + 1字节安全类型 + 4字节IP + 2字节端口 + 2字节设备名末尾
        int origMessageLength = 2 + ssid_length + pwd_length + 1 + 4 + 2 + 2;

        // WEP密码长度为5或13时,密码前后各加一个引号
        if (SECURITY_WEP == secur && (pwd_length == 5 || pwd_length == 13)) {
            origMessageLength += 2;
        }
        // Same layout as the stream frame: lengths, SSID, password, security/protocol slot, four
        // IP slots, two port slots, two device-name slots.
        totalMessage = new int[origMessageLength];

        int preLength, postLength;
        preLength = 0;
        postLength = 0;
        // 帧头:SSID长度和密码长度
        totalMessage[0] = ssid_length; // ssidLength
        preLength++;
        totalMessage[1] = pwd_length; // pwd_length
        preLength++;
        // 构建SSID
        char[] ssid_chars = ssId.toCharArray();
        for (int i = 0; i < ssid_length; i++) {
            totalMessage[i + preLength] = ssid_chars[i];
        }
        // 添加SSID的长度
        postLength = preLength + ssid_length;

        // 构建PWD
        char[] pwd_chars = password.toCharArray();
        preLength = postLength;
        if (SECURITY_WEP == secur && (pwd_chars.length == 5 || pwd_chars.length == 13)) {
            // 存储前引号
            totalMessage[preLength++] = '"';
        }
        // 存储pwd
        for (int i = 0; i < pwd_length; i++) {
            totalMessage[i + preLength] = pwd_chars[i];
        }

        postLength = preLength + pwd_length; // PWD

        if (SECURITY_WEP == secur && (pwd_chars.length == 5 || pwd_chars.length == 13)) {
            // 存储后引号,密码长度计入两个引号
            totalMessage[postLength++] = '"';
            // The length slot counts both quotes, so a 5-char WEP key is announced as 7.
            totalMessage[1] += 2;
            pwd_length += 2;
        }

        // 安全类型存放在高四位,联网协议存放在低四位
        byte security = (byte) secur; // 安全类型
        // E.g. security 3 with onlineProto 1 gives 0x31 (49); only the low four bits of
        // onlineProto are kept.
        totalMessage[postLength] = security << 4;
        totalMessage[postLength] |= (onlineProto & 0xf);
        postLength++;

        // 构建公网IP地址
        preLength = postLength;
        char[] ip_chars = ip.toCharArray();
        // The first four chars of ip are stored as their char values; fewer than four chars
        // throws.
        for (int i = 0; i < 4; i++) {
            totalMessage[i + preLength] = ip_chars[i];
        }
        postLength += 4;// IP地址

        // 构建端口号,用两个字节表示
        totalMessage[postLength++] = usrport / 256;
        // Big-endian port, e.g. 8080 gives 31 then 144.
        totalMessage[postLength++] = usrport % 256;
        
        // 设备名最后四个十六进制字符转换为两个字节
        char[] mac_chars = strName.toCharArray();
        // The last four device-name chars are read as two hex bytes, e.g. "A1B2" gives 161 and
        // 178.
        totalMessage[postLength++] = charToInt(mac_chars[strName.length() - 4]) * 16
                + charToInt(mac_chars[strName.length() - 3]);
        totalMessage[postLength++] = charToInt(mac_chars[strName.length() - 2]) * 16
                + charToInt(mac_chars[strName.length() - 1]);


        // 对配网数据进行AES加密
        // 调整输出信息的长度为16的整数倍
        int total_message_length = ((origMessageLength + 15) / 16) * 16;
        // 存储加密信息
        int[] encrypted_data = new int[total_message_length];
        // The length rounds up to a multiple of 16 with no extra block when already aligned, e.g.
        // 30 gives 32 and 32 stays 32; copyOf fills the added slots with zeros.
        int[] padded_message = Arrays.copyOf(totalMessage, total_message_length);
        int key_length = 32; // 数据密钥的长度

        // 密钥加密的iv
        int key_iv_length = 16;
        // nextInt(255) yields 0 to 254, so each IV and key value fits in one byte.
        SecureRandom random = new SecureRandom();
        int[] key_iv = new int[key_iv_length];
        for (int i = 0; i < key_iv_length; i++) {
            key_iv[i] = random.nextInt(255);
        }
        // 随机生成数据加密密钥
        SecureRandom random2 = new SecureRandom();
        // The data key is drawn fresh on every construction, so two builds from the same network
        // info produce different messages.
        int[] key = new int[key_length];
        for (int i = 0; i < key_length; i++) {
            key[i] = random2.nextInt(255);
        }

        // 数据加密iv(连接在数据前面),长度为16
        int iv_length = 16;
        SecureRandom random3 = new SecureRandom();
        int[] data_iv = new int[iv_length];
        for (int i = 0; i < iv_length; i++) {
            data_iv[i] = random3.nextInt(255);
        }

        // 加密后密钥的长度是48
        int encoded_key_length = 48;
        int[] encoded_key = new int[encoded_key_length];
        // The random key is encrypted under key_iv and travels with the message. Sending expects
        // key_iv plus this result plus a 2-value checksum to total 66 values, i.e. 16 + 48 + 2.
        encoded_key = WbAes.aes_encrypt(key_iv, key, key_length, encoded_key, encoded_key_length);
        // 数据加密
        encrypted_data = WbAes.hisi_aes_encrypt(key, data_iv, padded_message,
                total_message_length, encrypted_data, total_message_length);
        // 将iv拼接在密文前面
        int[] encrypted_message_nochecksum = intMerger(data_iv, encrypted_data);
        // Key block: key_iv followed by the encrypted key. Data block: data_iv followed by the
        // ciphertext.
        int[] encrypted_key = intMerger(key_iv, encoded_key);
        // 计算校验和
        int[] key_checksum = crc_checksum(encrypted_key, encrypted_key.length);
        // Each block gets its own checksum over IV and ciphertext, appended as two values.
        int[] data_checksum = crc_checksum(encrypted_message_nochecksum,
                encrypted_message_nochecksum.length);
        int[] encrypted_key_checksum = intMerger(encrypted_key, key_checksum);
        int[] encrypted_message_checksum = intMerger(encrypted_message_nochecksum, data_checksum);
        // The final order is key block, its checksum, data block, its checksum; e.g. a 30-value
        // frame gives 66 + (16 + 32 + 2) = 116 values.
        sendMessage = intMerger(encrypted_key_checksum, encrypted_message_checksum);
        return true;
    }

    /**
     * 数据包校验计算
     * 
     * @param input_array
     * @param length
     * @return
     */
    public static int[] crc_checksum(int[] input_array, int length) {

        // Computes a 16-bit ones'-complement sum over the first length values, each taken as
        // 0..255, and returns it as high byte then low byte.
        int ul_checksum, i;
        short us_checksum;
        int[] checksum_array = new int[2];
        ul_checksum = 0;
        us_checksum = 0;
        i = 0;
        while (i < length) {
            // Values are paired big-endian into 16-bit words; an odd final value becomes a high
            // byte with a zero low byte, e.g. [1, 2, 3] sums 0x0102 + 0x0300 = 0x0402.
            ul_checksum += input_array[i++] << 8;
            if (i < length) {
                ul_checksum += input_array[i++];
            } else
                ul_checksum += 0;
        }

        // Carries above 16 bits are folded back in until none remain, e.g. 0x1FFFE becomes 0xFFFE
        // + 1 = 0xFFFF.
        while (ul_checksum > 0xFFFF) {
            ul_checksum = (ul_checksum & 0xFFFF) + ((ul_checksum & 0xFFFF0000) >> 16);
        }
        // The folded sum is inverted, e.g. 0x0402 gives 0xFBFD. The masks below drop the short's
        // sign extension, so the result is [0xFB, 0xFD].
        us_checksum = (short) ((ul_checksum & 0xFFFFFFFF) ^ 0xFFFF);
        checksum_array[0] = (us_checksum & 0xFF00) >> 8;
        checksum_array[1] = us_checksum & 0xFF;

        return checksum_array;
    }

    /**
     * 拼接两个数组
     * 
     * @param first
     * @param second
     * @return
     */
    public static int[] intMerger(int[] first, int[] second) {

        // The new array holds first, then second; neither input is modified.
        int[] merged = new int[first.length + second.length];
        System.arraycopy(first, 0, merged, 0, first.length);
        System.arraycopy(second, 0, merged, first.length, second.length);
        return merged;
    }

    /**
     * 发送多播配置过程中使用的WiFi网络协同配网数据
     * 
     * @param sendingStatus
     *            初始发送状态,为false时只发送一轮
     * @return 总是返回true
     */
    public boolean startSendMultiBroadcast(boolean sendingStatus) {

        // Payloads are fixed 0xff filler, 6 bytes for key packets and 12 for length and data
        // packets; the information travels in the destination group address.
        int bufferLength = 6;
        int bufferLength_ssid = 12;
        InetAddress address;
        DatagramPacket sendpacket;

        byte[] buffer = new byte[bufferLength];
        byte[] buffer_ssid = new byte[bufferLength_ssid];

        int origMessageLength = sendMessage.length;
        // The first 66 values are the key block with its checksum, and the rest is the data block
        // with its checksum.
        int[] keyMessage = Arrays.copyOf(sendMessage, 66);
        int[] dataMessage = Arrays.copyOfRange(sendMessage, 66, origMessageLength);
        MulticastSocket socket;
        setPort(port);
        // With sendingStatus false the loop exits after its first full round.
        setAllowSendData(sendingStatus);

        for (int i = 0; i < buffer.length; i++) {
            buffer[i] = (byte) 0xff;
        }
        for (int i = 0; i < buffer_ssid.length; i++) {
            buffer_ssid[i] = (byte) 0xff;
        }

        // 构建socket连接
        try {
            // Bound to the port field. Any exception below, including one from setup, is printed
            // and the method still returns true.
            socket = new MulticastSocket(port);

            // One round is seven length announcements, then 33 key pairs, then the data pairs.
            while (true) {
                // 发送数据长度
                for (int j = 0; j < 7; j++) {
                    address = InetAddress.getByName(String.format("%d.%d.%d.%d", 239,
                            (origMessageLength - 66) / 2, 0, 0));
                    // 加入组播组
                    socket.joinGroup(address);
                    sendpacket = new DatagramPacket(buffer_ssid, buffer_ssid.length, address, 3516);

                    socket.send(sendpacket);
                    // Each group is joined for just its one packet and then left, and the 3 ms
                    // sleep paces successive packets.
                    socket.leaveGroup(address); // 发送后退出组播组
                    Thread.sleep(3);
                }

                // 发送密钥部分,前66个为密钥部分
                for (int j = 0; j < 33; j++) {
                    address = InetAddress.getByName(String.format("%d.%d.%d.%d", 239, j,
                            keyMessage[2 * j], keyMessage[2 * j + 1]));
                    // 加入组播组
                    socket.joinGroup(address);
                    sendpacket = new DatagramPacket(buffer, buffer.length, address, 3516);
                    socket.send(sendpacket);
                    socket.leaveGroup(address); // 发送后退出组播组
                    Thread.sleep(3);
                }

                // 发送数据部分
                for (int j = 0; j < ((origMessageLength - 66) / 2); j++) {
                    // Data pairs use the same 239.index.high.low form, with the index restarting
                    // at 0.
                    address = InetAddress.getByName(String.format("%d.%d.%d.%d", 239, j,
                            dataMessage[2 * j], dataMessage[2 * j + 1]));
                    sendpacket = new DatagramPacket(buffer_ssid, buffer_ssid.length, address, 3516);
                    // 加入组播组
                    socket.joinGroup(address);
                    socket.send(sendpacket);
                    socket.leaveGroup(address); // 发送后退出组播组
                    Thread.sleep(3);
                }

                // Checked only at the end of a round, so clearing the flag takes effect only after
                // the data pairs are sent.
                if (!allowSendData) {
                    socket.close(); // 关闭连接
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace(); // 显示异常信息
        }
        return true;
    }
}
