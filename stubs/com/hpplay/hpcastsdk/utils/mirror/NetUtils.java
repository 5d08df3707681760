// Stand-in for com.hpplay.hpcastsdk.utils.mirror.NetUtils, of the screen-cast SDK: whether an
// address is one of the private (LAN) IPv4 ranges 10/8, 172.16/12 or 192.168/16.
package com.hpplay.hpcastsdk.utils.mirror;

public class NetUtils {
    public static boolean isLanAddress(String address) {
        if (address == null) {
            return false;
        }
        String[] parts = address.split("\\.");
        if (parts.length != 4) {
            return false;
        }
        int[] b = new int[4];
        try {
            for (int i = 0; i < 4; i++) {
                b[i] = Integer.parseInt(parts[i]);
                if (b[i] < 0 || b[i] > 255) {
                    return false;
                }
            }
        } catch (NumberFormatException e) {
            return false;
        }
        return b[0] == 10 || (b[0] == 172 && b[1] >= 16 && b[1] <= 31) || (b[0] == 192 && b[1] == 168);
    }
}
