/*
 * Checks Ble's callbacks against two simulated doors, driving Ble through BleExample.replay as the
 * engine would. Each test starts with doors A and B in range and ends by closing the page and
 * removing both doors, since Doors keeps its lists in static fields. Results are compared as exact
 * "method outcome json" strings joined by newlines, so their order and message text both matter.
 */
package com.norralio.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BleTest {
    // Door A has the default key and password 1234; door B the key 99 and password 5678.
    private static final String A = "8001020304050607FF";
    private static final String B = "a0b1c2d3e4f5061708";
    /**
     * Expected scan entries: the MAC comes back as lower-case hex, e.g. …FF becomes …ff, with the
     * RSSI given in the door line.
     */
    private static final String DEV_A = "{\"mac\":\"8001020304050607ff\",\"rssi\":-60}";
    private static final String DEV_B = "{\"mac\":\"a0b1c2d3e4f5061708\",\"rssi\":-72}";

    private final BleExample engine = new BleExample();

    @Before
    public void setUp() throws Exception {
        engine.start();
        // Each credential is the 16-digit device key followed by the password left-padded to 16
        // digits, as padPassword("1234") shows in staticRules.
        engine.replay("door " + A + " -60 31313131313131310000000000001234");
        engine.replay("door " + B + " -72 00000000000000990000000000005678");
    }

    @After
    public void tearDown() throws Exception {
        // close runs Ble.onClean, and the gone lines empty the static Doors.inRange, so no door or
        // scan is left for the next test.
        engine.replay("close");
        engine.replay("gone " + A);
        engine.replay("gone " + B);
    }

    private String call(String line) throws Exception {
        // An empty string means the line produced no callback.
        return String.join("\n", engine.replay(line));
    }

    private String open(String mac, String password) throws Exception {
        // E.g. open(A, "1234") sends {mac:'8001020304050607FF', password:'1234'} through replay.
        return call("open {mac:'" + mac + "', password:'" + password + "'}");
    }

    @Test
    public void init() throws Exception {
        // This Ble is made after start's idle, so its init result arrives only when call("") idles
        // the looper again.
        Ble early = new Ble(new UZWebView(RuntimeEnvironment.getApplication()));
        early.jsmethod_init(new UZModuleContext("init", new JSONObject()));
        assertEquals("init success {\"msg\":\"初始化成功\"}", call(""));
        // After the white list, scan reports A only; B is no longer discovered.
        assertEquals("init success {\"msg\":\"初始化白名单成功\"}", call("init {whiteList:['123', '" + A + "00']}"));
        assertEquals("scan success {\"devices\":[" + DEV_A + "]}", call("scan"));
        call("bluetooth off");
        assertEquals("init error {\"msg\":\"蓝牙未开启\"}", call("init"));
    }

    @Test
    public void scan() throws Exception {
        call("init");
        assertEquals("scan success {\"devices\":[" + DEV_A + "," + DEV_B + "]}", call("scan"));
        // A fresh Ble whose connection is not yet delivered: scan and open both fail with the
        // not-connected message, reported in call order once call("") idles.
        Ble early = new Ble(new UZWebView(RuntimeEnvironment.getApplication()));
        early.jsmethod_scan(new UZModuleContext("scan", new JSONObject()));
        early.jsmethod_open(new UZModuleContext("open", new JSONObject("{mac:'" + A + "'}")));
        assertEquals("scan error {\"msg\":\"门禁服务未连接\"}\nopen error {\"msg\":\"门禁服务未连接\"}", call(""));
    }

    @Test
    public void open() throws Exception {
        assertEquals("open success {\"msg\":\"开门成功\"}", open(A, "1234"));
        // A wrong password makes the door report status 1, which Ble turns into the wrong-password
        // error.
        assertEquals("open error {\"msg\":\"开门密码错误\"}", open(A, "4321"));
        // A well-formed MAC with no door in range gives status 3 and the timeout message.
        assertEquals("open error {\"msg\":\"超时或错误次数过多\"}", open("112233445566778899", "1234"));
        // A MAC too short for a door's 9 bytes gets a parameter error instead of a door status.
        assertEquals("open error {\"msg\":\"MAC参数不正确\"}", open("80010203", "1234"));
    }

    @Test
    public void setPass() throws Exception {
        assertEquals("setPass success {\"msg\":\"密码设置成功\"}", call("setPass {mac:'" + A + "', password:'abc'}"));
        // setPass stored A's credential with the padded new password, so the old password no
        // longer opens the door.
        assertEquals("open error {\"msg\":\"开门密码错误\"}", open(A, "1234"));
        assertEquals("open success {\"msg\":\"开门成功\"}", open(A, "abc"));
        // The digit x is not hex, so this password is refused with its own message.
        assertEquals("setPass error {\"msg\":\"密码不合规范\"}", call("setPass {mac:'" + A + "', password:'12x4'}"));
        // B's device key is 99 while Ble still sends the default key, so the door refuses the
        // write.
        assertEquals("setPass error {\"msg\":\"密码设置失败\"}", call("setPass {mac:'" + B + "', password:'1234'}"));
    }

    @Test
    public void setKey() throws Exception {
        assertEquals("setKey success {\"msg\":\"设置设备Key成功\"}", call("setKey {key:'99'}"));
        // With the key set to 99, Ble's credential matches B's key, so B opens with its password
        // 5678.
        assertEquals("open success {\"msg\":\"开门成功\"}", open(B, "5678"));
    }

    @Test
    public void getVersion() throws Exception {
        assertEquals("getVersion success {\"version\":\"1.0.0\",\"company\":\"acme\"}", call("getVersion"));
    }

    @Test
    public void onDeviceChanged() throws Exception {
        call("init");
        call("onDeviceChanged");
        // Once onDeviceChanged is registered, every change reports the whole discovered list:
        // removing A leaves B, and A's return puts it after B.
        assertEquals("onDeviceChanged success {\"devices\":[" + DEV_B + "]}", call("gone " + A));
        assertEquals("onDeviceChanged success {\"devices\":[" + DEV_B + "," + DEV_A + "]}",
                call("door " + A + " -60 31313131313131310000000000001234"));
    }

    @Test
    public void onCleanUnbindsAndStopsDeviceChanges() throws Exception {
        call("init");
        call("onDeviceChanged");
        call("close");
        // onClean must unbind the service, and afterwards a door leaving sends no callback.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty());
        assertEquals("", call("gone " + A));
    }

    @Test
    public void staticRules() {
        // An odd number of hex digits gives null.
        assertNull(Ble.stringToBytes("80010203040506070"));
        // Each digit pair becomes one signed byte, so 80 is -128 and ff is -1.
        assertArrayEquals(new byte[] {-128, -1, 127, 0, 1, 2, 3, 4, 5}, Ble.stringToBytes("80ff7f000102030405"));
        // The last two characters of a sign-extended hex string such as ffffffab are kept, and a
        // short one is left-padded with 0.
        assertEquals("ab", Ble.bytePadLeft("ffffffab", 2));
        assertEquals("05", Ble.bytePadLeft("5", 2));
        assertEquals("0000000000001234", Ble.padPassword("1234"));
        // Passwords are left-padded with 0 to 16 characters, and only the first 16 characters of a
        // longer password are kept.
        assertEquals("0123456789abcdef", Ble.padPassword("0123456789abcdef99"));
    }
}
