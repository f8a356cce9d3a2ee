package ZalriVia;

import java.io.File;
import java.net.NetworkInterface;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

/**
 * Stand-in for the licence service's key checks (see README). No key is ever valid here: the runtime
 * and machine checks report no licence, and no machine key is installed. The node id is computed
 * from this machine, so the same machine always gets the same id.
 */
public class LicenseKeys {

    /** Returns this machine's node id: a digest of its machine id and network hardware addresses. */
    public static String LIC_GETNODEID() throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        File machineId = new File("/etc/machine-id");
        if (machineId.canRead()) {
            md.update(Files.readAllBytes(machineId.toPath()));
        }
        List<String> addresses = new ArrayList<String>();
        Enumeration<NetworkInterface> nics = NetworkInterface.getNetworkInterfaces();
        while (nics != null && nics.hasMoreElements()) {
            byte[] mac = nics.nextElement().getHardwareAddress();
            if (mac != null) {
                addresses.add(toHex(mac, mac.length));
            }
        }
        Collections.sort(addresses);
        md.update((System.getProperty("os.name") + addresses).getBytes("UTF-8"));
        String hex = toHex(md.digest(), 8);
        return hex.substring(0, 4) + "-" + hex.substring(4, 8) + "-" + hex.substring(8, 12) + "-" + hex.substring(12);
    }

    /** Checks the runtime key rtk for the product: expiry[0] is 0, no licence. */
    public static void checkRuntimeKey(int product, Class<?> caller, String rtk, int[] expiry) {
        expiry[0] = 0;
    }

    /** Returns the key installed on this machine: none is. */
    public static String GetMachineKey() {
        return "";
    }

    /** Checks the machine key for the product: there is none, so no runtime key is issued. */
    public static String checkMachineKey(int product, Class<?> caller, int[] expiry) {
        expiry[0] = 0;
        return null;
    }

    private static String toHex(byte[] bytes, int count) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            sb.append(String.format("%02X", bytes[i] & 0xFF));
        }
        return sb.toString();
    }
}
