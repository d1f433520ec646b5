/*
 * Carries the home network and server values that the AP-mode and multicast message builders read,
 * set once per provisioning run through plain get/set pairs that store each value as given.
 */
package com.huawei.hi1131s.hisilink.api;

// 配网所需的WiFi网络与服务器信息
public class WifiNetworkInfo {
    private String ssid;
    /**
     * Packed with onlineProto into one frame byte as security << 4 | onlineProto, so 3 and 1 give
     * 0x31.
     */
    private int security;
    private String password;
    /**
     * For example a name ending in "AB12" puts the bytes 0xAB and 0x12 at the end of the AP frame.
     */
    private String deviceName; // 末尾四个大写十六进制字符为MAC的最后两个字节
    private String ip; // 四个字符,每个字符为IPv4地址的一个字节
    /**
     * Sent big-endian in two bytes, so 5683 becomes 0x16, 0x33.
     */
    private int port;
    private int onlineProto;

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public int getSecurity() {
        return security;
    }

    public void setSecurity(int security) {
        this.security = security;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public int getOnlineProto() {
        return onlineProto;
    }

    public void setOnlineProto(int onlineProto) {
        this.onlineProto = onlineProto;
    }
}
