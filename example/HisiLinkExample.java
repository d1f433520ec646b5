// HiSiLink 示例: 如手机应用一般使用本库,参数见 README
import com.huawei.hi1131s.hisilink.api.ProcessAPLinkData;
import com.huawei.hi1131s.hisilink.api.ProcessMultiCastLinkData;
import com.huawei.hi1131s.hisilink.api.WifiNetworkInfo;
import java.io.FileOutputStream;

public class HisiLinkExample {
    public static void main(String[] args) throws Exception {
        // Arguments are positional as in the usage line; any count other than eight exits with
        // status 2 before anything is built.
        if (args.length != 8) {
            System.err.println("usage: HisiLinkExample deviceSsid homeSsid password security phoneIp port onlineProto frameFile");
            System.exit(2);
        }
        WifiNetworkInfo info = new WifiNetworkInfo();
        info.setDeviceName(args[0]);
        info.setSsid(args[1]);
        info.setPassword(args[2]);
        info.setSecurity(Integer.parseInt(args[3]));
        // 点分十进制IPv4地址转为四个字符,每个字符一个字节
        StringBuilder ip = new StringBuilder();
        for (String octet : args[4].split("\\.")) {
            ip.append((char) Integer.parseInt(octet));
        }
        info.setIp(ip.toString());
        info.setPort(Integer.parseInt(args[5]));
        info.setOnlineProto(Integer.parseInt(args[6]));

        ProcessAPLinkData apLink = new ProcessAPLinkData();
        // The password is derived from the device SSID, so the same device name gives the same
        // soft-AP password.
        System.out.println("Device soft-AP password: " + apLink.generateWifiPasswordBySSID(args[0]));
        // 应用中写入与设备的TCP连接
        apLink.constructAPLinkMessageToSend(info);
        // The frame comes from the call just before, which must run first; here it is written to a
        // file instead of the device's TCP stream.
        apLink.startSendAPLinkData(new FileOutputStream(args[7]));
        System.out.println("AP-mode frame written to " + args[7]);

        ProcessMultiCastLinkData multiCast = new ProcessMultiCastLinkData();
        multiCast.constructMultiCastLinkMessageToSend(info);
        // With true the sender keeps repeating rounds on its own thread until it is stopped.
        Thread sending = new Thread(() -> multiCast.startSendMultiBroadcast(true));
        sending.start();
        Thread.sleep(2000);
        // Stopping lets the running round finish, and join waits for it so the final message
        // prints only after sending has ended.
        multiCast.stopSendMultiBroadcast(false);
        sending.join();
        System.out.println("Multicast provisioning sent to 239.x.x.x:3516, stopped");
    }
}
