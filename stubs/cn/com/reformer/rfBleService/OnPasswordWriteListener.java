// Replacement for the door SDK, which no registry serves: the outcome of setDevPassword, 0 written,
// 1 refused.
package cn.com.reformer.rfBleService;

public interface OnPasswordWriteListener {
    void OnPasswordWrite(byte[] mac, int status);
}
