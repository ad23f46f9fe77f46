// Stand-in for the door controllers, devices that are not rebuilt: the doors now in radio range,
// each with its MAC, RSSI and 32-character credential (device key, then password). The example's
// door and gone lines fill it; each running scan hears every change.
package cn.com.reformer.rfBleService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class Doors {
    static final List<Door> inRange = new ArrayList<>();
    static final List<BleService.RfBleKey> scans = new ArrayList<>();

    static class Door extends BleDevContext {
        String credential;
    }

    private Doors() {
    }

    public static void come(byte[] mac, int rssi, String credential) {
        go(mac);
        Door door = new Door();
        door.mac = mac;
        door.rssi = rssi;
        door.credential = credential;
        inRange.add(door);
        tell(door);
    }

    public static void go(byte[] mac) {
        Door door = find(mac);
        if (door != null) {
            inRange.remove(door);
            tell(door);
        }
    }

    /** Lets each running scan hear that the door came or went. */
    private static void tell(Door door) {
        for (BleService.RfBleKey scan : new ArrayList<>(scans)) {
            scan.update(door);
        }
    }

    static Door find(byte[] mac) {
        for (Door door : inRange) {
            if (Arrays.equals(door.mac, mac)) {
                return door;
            }
        }
        return null;
    }
}
