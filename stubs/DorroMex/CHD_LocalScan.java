/* Stands in for the camera maker's SDK (package DorroMex), written from the app's calls. Instead of
 * searching the Wi-Fi network it probes the host:port addresses listed, comma-separated, in the
 * system property "chd.scan" (e.g. -Dchd.scan=127.0.0.1:7070); no address is built in. */
package DorroMex;

import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public class CHD_LocalScan {
    public static final String SCAN_PROPERTY = "chd.scan";

    private final List<String> mFound = new ArrayList<>();

    /** Probes every listed address and counts those that answer. */
    public synchronized int getLocalScanNum() {
        mFound.clear();
        for (String address : System.getProperty(SCAN_PROPERTY, "").split(",")) {
            address = address.trim();
            if (address.isEmpty()) {
                continue;
            }
            try (Socket s = new Socket()) {
                s.connect(CHD_Client.socketAddress(address), 500);
                mFound.add(address);
            } catch (Exception e) {
                // not there
            }
        }
        return mFound.size();
    }

    public synchronized String getLocalDevIpAddress(int i) {
        return mFound.get(i);
    }
}
