// Replacement for the door SDK, which no registry serves: the outcome of openDoor, 0 opened,
// 1 wrong credential, 3 no such door in range.
package cn.com.reformer.rfBleService;

public interface OnCompletedListener {
    void OnCompleted(byte[] mac, int status);
}
