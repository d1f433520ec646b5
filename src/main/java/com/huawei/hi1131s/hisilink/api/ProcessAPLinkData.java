/*
 * Builds the plaintext provisioning frame for a device reached over a stream connection and writes
 * it out as bytes. It also derives a Wi-Fi password from an SSID through the native AES routine.
 * constructAPLinkMessageToSend fills the totalMessage field and startSendAPLinkData later reads
 * it, so construction must come first; before that the field is null and sending throws. The
 * native library is loaded once, when the class initializes.
 */
package com.huawei.hi1131s.hisilink.api;

import java.io.IOException;
import java.io.OutputStream;

//构建AP配网数据并通过输出流发送
public class ProcessAPLinkData {
    /**
     * Frame built by constructAPLinkMessageToSend, one byte value per int slot; it is replaced on
     * each construction.
     */
    private int[] totalMessage = null;
    private final static int SECURITY_WEP = 1;

    static {
        // 加载本地加密库
        System.loadLibrary("HisiLink");
    }

    /**
     * 根据SSID生成PWD
     * 
     * @param ssid
     * @return
     */
    public String generateWifiPasswordBySSID(String ssid) {

        // Chars at SSID positions 9 to 24 become the 16-value IV. Slot 15 is reset to '0' on every
        // iteration, so for any non-empty SSID it ends as '0' even when position 24 exists, and
        // slots past a short SSID stay 0.
        int ssid_length = ssid.length();
        char[] chars = ssid.toCharArray();
        int[] ssid_c1 = new int[ssid_length];
        int[] aes_iv = new int[16];
        for (int i = 0; i < ssid_length; i++) {
            ssid_c1[i] = chars[i];
            // 取SSID第9到24个字符作为IV
            if (i >= 9 && i <= 24) {
                aes_iv[i - 9] = ssid_c1[i];

            }
            aes_iv[15] = '0';
        }

        // Rounds up to the next multiple of 16 and adds a whole block when already aligned: length
        // 10 gives 16, 16 gives 32, 20 gives 32.
        int password_length = (ssid_length % 16 == 0) ? ssid_length + 16 : ssid_length + 16
                - (ssid_length % 16);
        int[] aes_c2 = new int[password_length];
        byte[] temp_pwd_byte = new byte[password_length]; // 生成的密码
        // 计算AES的值
        aes_c2 = WbAes.aes_encrypt(aes_iv, ssid_c1, ssid_length, aes_c2, password_length);
        // 将密码范围调整在33~126，转换成字符
        for (int i = 0; i < password_length; i++) {
            // Maps each value from 0 to 255 into printable ASCII 33 to 126, e.g. 200 % 94 = 12,
            // plus 33 gives 45 ('-').
            aes_c2[i] = aes_c2[i] % 94 + 33;
            temp_pwd_byte[i] = (byte) aes_c2[i];
        }
        // 字符串重构
        return new String(temp_pwd_byte);

    }

    /**
     * 十六进制字符转换为数值
     * 
     * @param ch
     * @return
     */
    public int charToInt(char ch) {
        int ret = 0;
        // Only '0'-'9' and uppercase 'A'-'F' map to 0..15, e.g. 'C' gives 12 and '7' gives 7; any
        // char from 'A' upward takes the letter branch.
        if ('A' <= ch) {// 10、11、12、13、14、15
            ret = ch - 'A' + 10;
        } else {
            ret = ch - '0';
        }
        return ret;
    }

    /**
     * 构建AP配网数据
     * 
     * @param wifiConfigInfo
     *            包括WiFi的SSID、securityType、pwd和服务器的信息
     */
    public boolean constructAPLinkMessageToSend(WifiNetworkInfo wifiConfigInfo) {
        String ssId = wifiConfigInfo.getSsid();
        int secur = wifiConfigInfo.getSecurity();
        String password = wifiConfigInfo.getPassword();
        String strName = wifiConfigInfo.getDeviceName();
        String ip = wifiConfigInfo.getIp();
        int usrport = wifiConfigInfo.getPort();
        int onlineProto = wifiConfigInfo.getOnlineProto();

        int ssid_length = ssId.length();
        int pwd_length = password.length();

        int preLength, postLength;
        // 数据长度:2字节长度 + SSID + 密码 + 1字节安全类型 + 4字节IP + 2字节端口 + 2字节设备名末尾

        int totalLength = 2 + ssid_length + pwd_length + 1 + 4 + 2 + 2;
        // WEP密码长度为5或13时,密码前后各加一个引号
        if (SECURITY_WEP == secur && (pwd_length == 5 || pwd_length == 13)) {
            totalLength += 2;
        }
        // Layout: two length slots, SSID, password (quoted for those WEP keys), one
        // security/protocol slot, four IP slots, two port slots, two slots from the device name.
        totalMessage = new int[totalLength];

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
            // The length slot includes the quotes, so a 5-char WEP key is announced as 7; the
            // index arithmetic further down relies on this.
            totalMessage[1] += 2;
            pwd_length += 2;
        }

        // 安全类型存放在高四位
        byte security = (byte) secur;
        // Security type goes in the high nibble, e.g. 3 becomes 0x30; the low nibble is filled
        // with onlineProto further down.
        totalMessage[postLength] = security << 4;
        postLength++;

        // 构建公网IP地址
        preLength = postLength;
        char[] ip_chars = ip.toCharArray();
        // Each of the first four chars of ip is stored as its numeric char value; an ip shorter
        // than four chars throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < 4; i++) {
            totalMessage[i + preLength] = ip_chars[i];
        }
        postLength += 4;// IP地址
                        // 构建端口号,用两个字节表示
        totalMessage[postLength++] = usrport / 256;
        // Big-endian split, e.g. port 8080 gives 31 then 144.
        totalMessage[postLength++] = usrport % 256;

        // 设备名最后四个十六进制字符转换为两个字节
        char[] mac_chars = strName.toCharArray();
        // The last four chars of the device name are read as hex, e.g. a name ending "A1B2" yields
        // 161 and 178; a name shorter than four chars throws.
        totalMessage[postLength++] = charToInt(mac_chars[strName.length() - 4]) * 16
                + charToInt(mac_chars[strName.length() - 3]);
        totalMessage[postLength++] = charToInt(mac_chars[strName.length() - 2]) * 16
                + charToInt(mac_chars[strName.length() - 1]);
        // 低四位存放联网协议
        totalMessage[totalMessage[0] + totalMessage[1] + 2] &= 0xf0;
        // Index 2 + SSID length + password length (quotes included) is the security slot, e.g.
        // SSID 4 and password 8 give index 14. The line above clears its low nibble and this one
        // writes onlineProto there.
        totalMessage[totalMessage[0] + totalMessage[1] + 2] |= (onlineProto & 0xf);
        totalMessage[totalMessage[0] + totalMessage[1] + 7] = (usrport & 0xff00) >> 8;
        totalMessage[totalMessage[0] + totalMessage[1] + 8] = (usrport & 0xff);

        return true;
    }

    /**
     * 发送AP配置过程中使用的联网配置数据
     * 
     * @param outStream
     *            用于发送的输出流
     */
    public int startSendAPLinkData(OutputStream outStream) {
        byte[] dataBuffer = new byte[totalMessage.length];
        if (outStream == null) {
            return -1;
        }
        // 将结果转化成byte发送
        for (int j = 0; j < totalMessage.length; j++) {
            // Each slot is narrowed to its low 8 bits.
            dataBuffer[j] = (byte) totalMessage[j];
        }

        try {
            // The stream is flushed and closed here, so the caller cannot write to it afterwards.
            // An IOException is only printed and 0 is still returned, so -1 signals only a null
            // stream.
            outStream.write(dataBuffer);
            outStream.flush();
            outStream.close();
            outStream = null;

        } catch (IOException e) {
            e.printStackTrace();
        }
        return 0;
    }
}
