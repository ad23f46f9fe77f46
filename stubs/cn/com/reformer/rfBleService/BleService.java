// Replacement for the door SDK's service, which no registry serves: only the members that Ble
// calls. Its RfBleKey scans the doors of the Doors stand-in, opens them and writes their
// passwords.
package cn.com.reformer.rfBleService;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.Arrays;

public class BleService extends Service {
    private final RfBleKey rfBleKey = new RfBleKey();

    public class LocalBinder extends Binder {
        public BleService getService() {
            return BleService.this;
        }
    }

    public interface OnBleDevListChangeListener {
        void onNewBleDev(BleDevContext mBleDevContext);

        void onGoneBleDev(BleDevContext mBleDevContext);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder();
    }

    public RfBleKey getRfBleKey() {
        return rfBleKey;
    }

    public static class RfBleKey {
        private ArrayList<byte[]> whiteList;
        private final ArrayList<BleDevContext> discovered = new ArrayList<>();
        private OnCompletedListener onCompletedListener;
        private OnPasswordWriteListener onPasswordWriteListener;
        private OnBleDevListChangeListener onBleDevListChangeListener;

        /** Starts the scan, or replaces its white list; null lets every door through. */
        public boolean init(ArrayList<byte[]> whiteList) {
            this.whiteList = whiteList;
            if (!Doors.scans.contains(this)) {
                Doors.scans.add(this);
            }
            for (Doors.Door door : new ArrayList<>(Doors.inRange)) {
                update(door);
            }
            return true;
        }

        /** Discovers the door, or lets it go, as its range and the white list now say. */
        void update(Doors.Door door) {
            boolean wanted = Doors.inRange.contains(door) && Doors.scans.contains(this) && listed(door.mac);
            if (wanted == discovered.contains(door)) {
                return;
            }
            if (wanted) {
                discovered.add(door);
            } else {
                discovered.remove(door);
            }
            if (onBleDevListChangeListener != null) {
                if (wanted) {
                    onBleDevListChangeListener.onNewBleDev(door);
                } else {
                    onBleDevListChangeListener.onGoneBleDev(door);
                }
            }
        }

        private boolean listed(byte[] mac) {
            if (whiteList == null) {
                return true;
            }
            for (byte[] entry : whiteList) {
                if (Arrays.equals(entry, mac)) {
                    return true;
                }
            }
            return false;
        }

        public ArrayList<BleDevContext> getDiscoveredDevices() {
            return new ArrayList<>(discovered);
        }

        /** Reports 0 when the door in range takes the credential, 1 when not, 3 when no such door is in range. */
        public void openDoor(byte[] mac, int timeout, String credential) {
            Doors.Door door = Doors.find(mac);
            int status = door == null ? 3 : door.credential.equalsIgnoreCase(credential) ? 0 : 1;
            if (onCompletedListener != null) {
                onCompletedListener.OnCompleted(mac, status);
            }
        }

        /**
         * Returns nonzero for a credential that is not 32 hex digits; otherwise reports 0 when the
         * door in range has the credential's key, and then takes its password, else 1.
         */
        public int setDevPassword(byte[] mac, String credential) {
            if (!credential.matches("[0-9a-fA-F]{32}")) {
                return 1;
            }
            Doors.Door door = Doors.find(mac);
            boolean written = door != null && door.credential.substring(0, 16).equalsIgnoreCase(credential.substring(0, 16));
            if (written) {
                door.credential = credential;
            }
            if (onPasswordWriteListener != null) {
                onPasswordWriteListener.OnPasswordWrite(mac, written ? 0 : 1);
            }
            return 0;
        }

        /** Stops the scan and drops the discovered doors and the listeners. */
        public void free() {
            Doors.scans.remove(this);
            discovered.clear();
            onCompletedListener = null;
            onPasswordWriteListener = null;
            onBleDevListChangeListener = null;
        }

        public void setOnCompletedListener(OnCompletedListener listener) {
            onCompletedListener = listener;
        }

        public void setOnPasswordWriteListener(OnPasswordWriteListener listener) {
            onPasswordWriteListener = listener;
        }

        public void setOnBleDevListChangeListener(OnBleDevListChangeListener listener) {
            onBleDevListChangeListener = listener;
        }
    }
}
