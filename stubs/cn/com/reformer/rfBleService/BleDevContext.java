// Replacement for the door SDK, which no registry serves: a door that the scan discovered.
package cn.com.reformer.rfBleService;

public class BleDevContext {
    public byte[] mac;
    public int rssi;
}
