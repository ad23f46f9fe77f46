/*
 * Stands in for the app engine under Robolectric so that Ble can be driven by plain text lines.
 * start makes any bind to BleService return the binder of a service built here, turns Bluetooth on
 * and creates Ble. replay then either changes the simulated world (Bluetooth, doors coming and
 * going, the page closing) or maps a JS call onto Ble's annotated jsmethod_ methods. It then runs
 * the main looper and returns only the callbacks added since the previous replay. start must run
 * before the first replay, because it sets the cursor into the shared static results list.
 */
package com.norralio.api;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.os.Looper;

import cn.com.reformer.rfBleService.BleService;
import cn.com.reformer.rfBleService.Doors;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.annotation.UzJavascriptMethod;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays the engine's part under Robolectric: binds BleService, creates Ble on a page and replays
 * a calls file (-Dcalls), printing every callback that Ble sends.
 */
@RunWith(RobolectricTestRunner.class)
public class BleExample {
    Ble ble;
    /**
     * Index into UZModuleContext.results up to which callbacks have already been returned; the
     * list is static and outlives each Ble, so start sets it to the list's current size, not zero.
     */
    private int seen;

    @Before
    public void start() {
        Application app = RuntimeEnvironment.getApplication();
        BleService service = Robolectric.buildService(BleService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BleService.class), service.onBind(null));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        seen = UZModuleContext.results.size();
        ble = new Ble(new UZWebView(app));
        // Runs whatever creating Ble posted to the main looper (Robolectric delivers bound-service
        // connections there), so the first replay starts from a connected page.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Replays one line of a calls file and returns the callbacks that came of it. */
    List<String> replay(String line) throws Exception {
        // Splits off the command word, e.g. "door 80…FF -60 3131…" gives ["door", "80…FF -60
        // 3131…"]; an empty line gives [""], so words[0] always exists and matches nothing.
        String[] words = line.trim().split("\\s+", 2);
        String rest = words.length > 1 ? words[1] : "";
        if (words[0].equals("bluetooth")) {
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(rest.equals("on"));
        } else if (words[0].equals("door")) {
            String[] door = rest.split("\\s+");
            // A door line needs MAC hex, RSSI and the 32-digit credential in that order; fewer
            // fields throw ArrayIndexOutOfBoundsException.
            Doors.come(Ble.stringToBytes(door[0]), Integer.parseInt(door[1]), door[2]);
        } else if (words[0].equals("gone")) {
            Doors.go(Ble.stringToBytes(rest));
        } else if (words[0].equals("close")) {
            ble.onClean();
        } else if (!words[0].isEmpty() && !words[0].startsWith("#")) {
            // As the engine maps a JS call to a module method.
            for (Method method : Ble.class.getMethods()) {
                // Only a public method named jsmethod_ plus the word and carrying the annotation
                // is called, so an unknown word calls nothing and yields no callbacks.
                if (method.getName().equals("jsmethod_" + words[0]) && method.isAnnotationPresent(UzJavascriptMethod.class)) {
                    // org.json parses leniently, so unquoted keys and single quotes such as
                    // {mac:'…'} are accepted, and no parameters become {}.
                    method.invoke(ble, new UZModuleContext(words[0], new JSONObject(rest.isEmpty() ? "{}" : rest)));
                }
            }
        }
        // Results that Ble posts through runOnUiThread exist only after the looper is idled, so
        // this must come before the new results are collected.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> results = UZModuleContext.results;
        // Copied because a subList view would break once the list grows on the next replay.
        List<String> fresh = new ArrayList<>(results.subList(seen, results.size()));
        seen = results.size();
        return fresh;
    }

    @Test
    public void replayCalls() throws Exception {
        // The path comes from the system property calls, defaulting to example/calls.txt relative
        // to the working directory.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "example/calls.txt")))) {
            for (String result : replay(line)) {
                System.out.println(result);
            }
        }
    }
}
