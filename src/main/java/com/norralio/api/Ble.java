/*
 * Exposes a Bluetooth door-access service to JavaScript as a UZModule. The constructor binds
 * BleService, and when the connection arrives the service's RfBleKey is cached and result
 * listeners are registered on it. The JavaScript methods check Bluetooth and connection state,
 * turn 18-character hex MAC strings into 9 bytes, and pass them to RfBleKey with the device key
 * followed by a padded password. Results for open and setPass arrive later through listeners,
 * which answer the context stored by the most recent call. An init made before the connection is
 * deferred and replayed once the service connects.
 */
package com.norralio.api;

import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import cn.com.reformer.rfBleService.BleDevContext;
import cn.com.reformer.rfBleService.BleService;
import cn.com.reformer.rfBleService.OnCompletedListener;
import cn.com.reformer.rfBleService.OnPasswordWriteListener;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.annotation.UzJavascriptMethod;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Ble extends UZModule {
    /**
     * Stays null until onServiceConnected runs, so checkState and init treat null as "service not
     * connected".
     */
    private BleService.RfBleKey rfBleKey = null;
    /**
     * A 16-character prefix that open and setPass put in front of the 16-character padded
     * password, giving a 32-character string; setKey replaces it.
     */
    private String deviceKey = "3131313131313131";

    private BleService mService;

    /**
     * Holds one pending open at a time; a newer open overwrites it, and the completion listener
     * answers whichever context is stored when it fires.
     */
    private UZModuleContext onOpenDoorContext;
    private UZModuleContext onChangePasswordContext;
    /**
     * Set only when init arrives before the service connects; onServiceConnected replays init with
     * this context.
     */
    private UZModuleContext onServiceConnectedContext;
    /**
     * Registered by onDeviceChanged and answered with delete false, so each device-list change can
     * reach it again.
     */
    private UZModuleContext onDeviceChangedContext;

    public Ble(UZWebView webView) {
        super(webView);
        // BIND_AUTO_CREATE starts the service if needed, but the binder arrives asynchronously
        // through mServiceConnection, so rfBleKey is still null when the constructor returns.
        Intent bindIntent = new Intent(webView.getContext(), BleService.class);
        webView.getContext().bindService(bindIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    @UzJavascriptMethod
    public void jsmethod_init(UZModuleContext moduleContext) throws JSONException {
        Log.d(getClass().getCanonicalName(), "门禁服务初始化");
        // whiteList is optional; when it is absent, init is called with null instead of a list.
        JSONArray jsonArray = moduleContext.optJSONArray("whiteList");

        // Without a connection nothing is sent yet; the context is kept and the service connection
        // callback calls this method again.
        if (rfBleKey == null) {
            onServiceConnectedContext = moduleContext;
            return;
        }
        String message = checkState();

        if (message != null) {
            sendError(moduleContext, message, true);
        } else if (jsonArray == null) {
            if (rfBleKey.init(null)) {
                sendSuccess(moduleContext, "初始化成功", true);
            } else {
                sendError(moduleContext, "初始化失败", true);
            }
        } else {
            ArrayList<byte[]> mWhiteList = new ArrayList<>();

            // Entries shorter than 18 characters are skipped silently, and longer ones are cut to
            // their first 18 hex characters (9 bytes). If every entry is skipped, init receives an
            // empty list rather than null.
            for (int i = 0; i < jsonArray.length(); i++) {
                String tmp = jsonArray.getString(i);
                if (tmp.length() >= 18) {
                    byte[] bytes = stringToBytes(tmp.substring(0, 18));
                    mWhiteList.add(bytes);
                }
            }
            if (rfBleKey.init(mWhiteList)) {
                sendSuccess(moduleContext, "初始化白名单成功", true);
            } else {
                sendError(moduleContext, "初始化白名单失败", true);
            }
        }
    }


    /**
     * 扫描
     *
     * @param moduleContext
     */
    @UzJavascriptMethod
    public void jsmethod_scan(UZModuleContext moduleContext) throws JSONException {
        // When the service is not connected the list is empty, and checkState below reports the
        // error instead.
        ArrayList<BleDevContext> devices = rfBleKey == null ? new ArrayList<>() : rfBleKey.getDiscoveredDevices();
        JSONArray ret = new JSONArray();
        for (BleDevContext dev : devices) {
            JSONObject devi = new JSONObject();
            // A negative byte gives a sign-extended string, e.g. (byte)0xAB gives "ffffffab", and
            // bytePadLeft keeps "ab"; byte 5 gives "5", which becomes "05". The nine parts form
            // the same 18-character form that stringToBytes accepts.
            devi.put("mac", bytePadLeft(Integer.toHexString(dev.mac[0]), 2)
                    + bytePadLeft(Integer.toHexString(dev.mac[1]), 2)
                    + bytePadLeft(Integer.toHexString(dev.mac[2]), 2)
                    + bytePadLeft(Integer.toHexString(dev.mac[3]), 2)
                    + bytePadLeft(Integer.toHexString(dev.mac[4]), 2)
                    + bytePadLeft(Integer.toHexString(dev.mac[5]), 2)
                    + bytePadLeft(Integer.toHexString(dev.mac[6]), 2)
                    + bytePadLeft(Integer.toHexString(dev.mac[7]), 2)
                    + bytePadLeft(Integer.toHexString(dev.mac[8]), 2));
            devi.put("rssi", dev.rssi);
            ret.put(devi);
        }
        String message = checkState();
        // The onDeviceChanged context is kept, so that later changes reach it too.
        boolean delete = moduleContext != onDeviceChangedContext;
        if (message != null) {
            sendError(moduleContext, message, delete);
        } else {
            Log.d(getClass().getCanonicalName(), "扫描到" + devices.size() + "个设备");
            JSONObject result = new JSONObject();
            result.put("devices", ret);
            moduleContext.success(result, delete);
        }
    }

    /**
     * 开门
     *
     * @param moduleContext
     */
    @UzJavascriptMethod
    public void jsmethod_open(UZModuleContext moduleContext) throws JSONException {
        String message = checkState();
        if (message != null) {
            sendError(moduleContext, message, true);
        } else {
            if (deviceKey.length() != 16) {
                sendError(moduleContext, "未设置设备Key", true);
            }

            String mac = moduleContext.optString("mac", "");
            String password = moduleContext.optString("password", "");
            Log.d(getClass().getCanonicalName(), "开门" + mac);
            // The timeout defaults to 5 when absent and is passed to openDoor unchanged.
            int timeout = moduleContext.optInt("timeout", 5);
            if (mac.length() >= 18) {
                // Stored before openDoor so that the OnCompleted listener can answer it; a
                // successful call sends no reply here.
                onOpenDoorContext = moduleContext;

                // For example, password "1234" becomes "0000000000001234", which is appended to
                // deviceKey.
                rfBleKey.openDoor(stringToBytes(mac.substring(0, 18)), timeout, deviceKey + padPassword(password));
            } else {
                sendError(moduleContext, "MAC参数不正确", true);
            }
        }
    }

    /**
     * 设置密码
     */
    @UzJavascriptMethod
    public void jsmethod_setPass(UZModuleContext moduleContext) throws JSONException {
        String message = checkState();
        if (message != null) {
            sendError(moduleContext, message, true);
        } else {
            if (deviceKey.length() != 16) {
                sendError(moduleContext, "未设置设备Key", true);
            }

            String mac = moduleContext.optString("mac", "");
            String password = moduleContext.optString("password", "");

            if (mac.length() >= 18) {
                onChangePasswordContext = moduleContext;
                // A nonzero return is reported at once; on zero, the reply comes later from the
                // OnPasswordWrite listener through onChangePasswordContext.
                int result = rfBleKey.setDevPassword(stringToBytes(mac.substring(0, 18)),
                        deviceKey + padPassword(password));
                if (result != 0) {
                    sendError(moduleContext, "密码不合规范", true);
                }
            } else {
                sendError(moduleContext, "MAC参数不正确", true);
            }
        }
    }

    /**
     * 设置key
     */
    @UzJavascriptMethod
    public void jsmethod_setKey(UZModuleContext moduleContext) {

        String key = moduleContext.optString("key", "");
        // padPassword always returns 16 characters (an empty key becomes sixteen zeros), so after
        // this call deviceKey passes the length check in open and setPass.
        deviceKey = padPassword(key);
        sendSuccess(moduleContext, "设置设备Key成功", true);
    }

    /**
     * 版本
     */
    @UzJavascriptMethod
    public void jsmethod_getVersion(UZModuleContext moduleContext) {
        JSONObject jsonObject = new JSONObject();

        try {
            // Fixed values; nothing is read from the service.
            jsonObject.put("version", "1.0.0");
            jsonObject.put("company", "acme");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        moduleContext.success(jsonObject, true);
    }

    /**
     * 设备信息改变回调
     */
    @UzJavascriptMethod
    public void jsmethod_onDeviceChanged(UZModuleContext moduleContext) {
        // Only stores the context and sends nothing now; replies come from scan each time the
        // device list changes.
        onDeviceChangedContext = moduleContext;
    }

    @Override
    protected void onClean() {
        // Exceptions end cleanup silently; free() runs only once the service has connected.
        try {
            if (rfBleKey != null) {
                rfBleKey.free();
            }
            mWebView.getContext().unbindService(mServiceConnection);
        } catch (Exception e) {
        }
    }


    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            Log.d(Ble.class.getCanonicalName(), "门禁服务已经连接");
            mService = ((BleService.LocalBinder) rawBinder).getService();
            // Assigned before the replay below so that init does not defer again.
            rfBleKey = mService.getRfBleKey();
            try {
                // Replays an init deferred before the connection; any exception is reported to
                // that context as an init failure, and the listeners below are still registered.
                jsmethod_init(onServiceConnectedContext);
            } catch (Exception e) {
                sendError(onServiceConnectedContext, "初始化失败", true);
            }
            rfBleKey.setOnCompletedListener(new OnCompletedListener() {
                @Override
                public void OnCompleted(byte[] mac, int status) {
                    // The reply to JavaScript is posted to the UI thread with runOnUiThread rather
                    // than sent from the listener's calling thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Status 0 means success and 1 to 3 map to specific errors; any other
                            // status sends nothing and leaves the open waiting.
                            switch (status) {
                                case 0:
                                    sendSuccess(onOpenDoorContext, "开门成功", true);
                                    break;
                                case 1:
                                    sendError(onOpenDoorContext, "开门密码错误", true);
                                    break;
                                case 2:
                                    sendError(onOpenDoorContext, "蓝牙异常", true);
                                    break;
                                case 3:
                                    sendError(onOpenDoorContext, "超时或错误次数过多", true);
                                    break;
                                default:
                                    break;
                            }

                        }
                    });
                }
            });


            rfBleKey.setOnPasswordWriteListener(new OnPasswordWriteListener() {
                @Override
                public void OnPasswordWrite(byte[] mac, int status) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Only statuses 0 and 1 produce a reply; other values send nothing.
                            if (status == 0) {
                                sendSuccess(onChangePasswordContext, "密码设置成功", true);
                            } else if (status == 1) {
                                sendError(onChangePasswordContext, "密码设置失败", true);
                            }
                        }
                    });
                }
            });

            // Both new and gone devices re-run scan on the stored context, so JavaScript receives
            // the full current list rather than the single changed device.
            rfBleKey.setOnBleDevListChangeListener(new BleService.OnBleDevListChangeListener() {

                @Override
                public void onNewBleDev(BleDevContext mBleDevContext) {
                    if (onDeviceChangedContext != null) {
                        try {
                            jsmethod_scan(onDeviceChangedContext);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onGoneBleDev(BleDevContext mBleDevContext) {
                    if (onDeviceChangedContext != null) {
                        try {
                            jsmethod_scan(onDeviceChangedContext);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });


        }

        @Override
        public void onServiceDisconnected(ComponentName classname) {
            Log.d(Ble.class.getCanonicalName(), "门禁服务已经断开");
            mService = null;
        }
    };


    /**
     * Returns null when an adapter exists and is enabled and the service has connected; otherwise
     * it returns the message to report.
     */
    private String checkState() {
        // Checks run in order (adapter present, adapter enabled, service connected), and the first
        // failure gives the message.
        String message = null;
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            Log.d(getClass().getCanonicalName(), "您的机型可能不支持蓝牙");
            message = "您的机型可能不支持蓝牙";
        } else if (!bluetoothAdapter.isEnabled()) {
            Log.d(getClass().getCanonicalName(), "蓝牙未开启");
            message = "蓝牙未开启";
        } else if (rfBleKey == null) {
            Log.d(getClass().getCanonicalName(), "门禁服务未连接");
            message = "门禁服务未连接";
        }
        return message;
    }

    /**
     * Wraps msg as {"msg": msg}; with a null context it only logs, and delete is passed through to
     * UZModuleContext.
     */
    private static void sendSuccess(UZModuleContext context, String msg, boolean delete) {
        if (context != null) {
            JSONObject sus = new JSONObject();

            try {
                sus.put("msg", msg);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            context.success(sus, delete);
        } else {
            Log.d(Ble.class.getCanonicalName() + ".sendSuccess", "UZModuleContext is null");
        }
    }

    private static void sendError(UZModuleContext context, String msg, boolean delete) {
        if (context != null) {
            JSONObject err = new JSONObject();
            try {
                err.put("msg", msg);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The reply passes null as the first argument and carries the {"msg": msg} object as
            // the error.
            context.error(null, err, delete);
        } else {
            Log.d(Ble.class.getCanonicalName() + ".sendError", "UZModuleContext is null");
        }
    }

    /**
     * Keeps at most the last 2 characters, then left-pads with zeros to len when len is between
     * the string's length and 16. For example, ("f", 2) gives "0f" and ("ffffff9c", 2) gives "9c".
     */
    public static String bytePadLeft(String str, int len) {
        if (str.length() > 2) {
            str = str.substring(str.length() - 2);
        }
        String pad = "0000000000000000";
        return (len > str.length() && len <= 16 && len >= 0) ? pad.substring(0, len - str.length()) + str : str;
    }

    /**
     * Strings longer than 16 are cut to their first 16 characters; shorter ones are left-padded
     * with zeros, e.g. "abc" becomes 13 zeros followed by "abc".
     */
    public static String padPassword(String pass) {
        String pad = "0000000000000000";
        return pass.length() > 16 ? pass.substring(0, 16) : pad.substring(0, 16 - pass.length()) + pass;
    }


    /**
     * Convert hex string to byte[]
     *
     * @param hexString the hex string, 18 characters long
     * @return byte[], or null if the length is not 18
     */
    public static byte[] stringToBytes(String hexString) {
        byte[] mac = null;
        // Callers in this class pass only 18-character substrings, so they always get 9 bytes
        // back.
        if (hexString.length() != 18) {
            return null;
        }
        mac = new byte[hexString.length() / 2];
        for (int i = 0; i < mac.length; ++i) {
            String pair = hexString.substring(i * 2, i * 2 + 2);
            // Byte.valueOf rejects values above 127, so pairs from 128 to 255 are shifted by 256;
            // for example, "c8" = 200 becomes -56, which has the same bit pattern 0xC8. A pair
            // that is not hex throws NumberFormatException.
            if (Integer.valueOf(pair, 16) > 127) {
                mac[i] = (byte) (Integer.valueOf(pair, 16) - 256);
            } else {
                mac[i] = Byte.valueOf(pair, 16);
            }
        }
        return mac;
    }

}
