/*
 * Delivers barcode scans from several handheld scanner families to JavaScript as a Cordova plugin.
 * execute runs each action on a pool thread by reflecting onto the package-private method of the
 * same name. init reads Build.BRAND and Build.MANUFACTURER into static fields, confirms the device
 * through isRunPda, and registers one QrCodeInfoReceiver for every known scan broadcast. register
 * and unRegister keep a static map from a caller-chosen key to a kept callback, and each decoded
 * scan is pushed to every entry in that map. init must run first, because openScanner,
 * closeScanner and getBuid branch on the cached brand fields and on the scan managers that
 * isRunPda creates.
 */
package cn.com.valletix.plugin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.device.DeviceManager;
import android.os.Build;

import com.keyence.autoid.sdk.scan.ScanManager;
import com.seuic.misc.Misc;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.LOG;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PDAPlugin extends CordovaPlugin {
    // 定义Tag
    private static final String TAG = "PDAPlugin";
    /**
     * Each *_ACTION_BROADCAST_RECEIVER action pairs with the *_EXTRA_BARCODE_DATA key that
     * onReceive reads for it. Supporting another family needs a constant pair here, an addAction
     * in init, a test in onReceive's condition and a switch case.
     */
    private static final String KEYENCE_ACTION_BROADCAST_RECEIVER = "com.android.iscts.action";
    private static final String KEYENCE_EXTRA_BARCODE_DATA = "com.keyence.autoid.scanmanagersdk.data";
    private static final String XJ_ACTION_BROADCAST_RECEIVER = "com.cipherlab.barcodebaseapi.PASS_DATA_2_APP";
    private static final String XJ_EXTRA_BARCODE_DATA = "Decoder_Data";
    private static final String EXTRA_BARCODE_DATA = "com.android.decode.intentwedge.barcode_data";
    private static final String EXTRA_BARCODE_STRING = "com.android.decode.intentwedge.barcode_string";
    /**
     * Adding this category does not narrow the filter. Android only requires an intent's own
     * categories to appear in the filter, so broadcasts with no category and any listed action
     * still match.
     */
    private static final String CATEGORY_BROADCAST_RECEIVER = "com.android.decodewedge.decode_category";
    private static final String ACTION_BROADCAST_RECEIVER = "com.android.decodewedge.decode_action";
    private static final String EXTRA_BARCODE_TYPE = "com.android.decode.intentwedge.barcode_type";
    private static final String DA_ACTION_BROADCAST_RECEIVER = "com.android.server.scannerservice.broadcast";
    private static final String DA_EXTRA_BARCODE_DATA = "scannerdata";
    private static final String YBX_ACTION_BROADCAST_RECEIVER = "android.intent.ACTION_DECODE_DATA";
    private static final String YBX_EXTRA_BARCODE_DATA = "barcode_string";
    private static final String XDL_ACTION_BROADCAST_RECEIVER = "nlscan.action.SCANNER_RESULT";
    private static final String XDL_EXTRA_BARCODE_DATA = "SCAN_BARCODE1";
    private static final String ZEBRA_ACTION_BROADCAST_RECEIVER = "com.android.iscts.zebra.action";
    private static final String ZEBRA_EXTRA_BARCODE_DATA = "com.symbol.datawedge.data_string";
    private static final String HONEYWELL_ACTION_BROADCAST_RECEIVER = "com.android.iscts.honeywell.action";
    private static final String HONEYWELL_EXTRA_BARCODE_DATA = "data";
    /**
     * Replaced on every successful init; the previous instance is unregistered first so that only
     * one receiver handles each scan.
     */
    private QrCodeInfoReceiver mQrCodeInfoReceiver;
    private CallbackContext mGlobalCallbackContext;
    /**
     * Static, so listeners are shared by all plugin instances. register and unRegister change it
     * on pool threads while onReceive reads it on the main thread, which is why a
     * ConcurrentHashMap is used.
     */
    private static Map<String, CallbackContext> eventCallbackMap = new ConcurrentHashMap<>();
    /*
     定义属性
    */
    private static String runPdaBrand = null;
    /**
     * Set only by init and null until then, so before init every brand comparison in openScanner,
     * closeScanner and getBuid fails and no branch runs.
     */
    private static String brandManufacturer = null;
    /**
     * Each manager is created only in isRunPda for its matching brand/manufacturer pair, so it is
     * non-null whenever closeScanner or openScanner later sees the same pair in the cached fields.
     */
    private static ScanManager keyenceScanManager = null;
    private static android.device.ScanManager ybxScanManager = null;

    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
        mGlobalCallbackContext = callbackContext;
        // 将执行工作移交至线程池
        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                try {
                    // 反射执行插件中具体的函数
                    Method method = PDAPlugin.class.getDeclaredMethod(action, JSONArray.class, CallbackContext.class);
                    method.invoke(PDAPlugin.this, args, callbackContext);
                } catch (Exception e) {
                    LOG.e(TAG, "调用插件函数出现异常:" + e.getMessage());
                    e.printStackTrace();
                    callbackContext.error("调用插件函数出现异常:" + e.getMessage());
                }
            }
        });
        // True tells Cordova the action was accepted, even if the reflected call fails later.
        return true;
    }

    /**
     * 初始化PDA插件设置
     */
    void init(JSONArray args, CallbackContext callbackContext) {
        // 获取手持机的品牌和硬件制造商
        runPdaBrand = Build.BRAND;
        // Both values are cached statically because later actions compare against them instead of
        // reading Build again.
        brandManufacturer = Build.MANUFACTURER;
        LOG.i(TAG, "设备名称:" + runPdaBrand);
        LOG.i(TAG, "硬件制造商:" + brandManufacturer);
        // 判断是否运行在PDA
        if (!isRunPda(runPdaBrand, brandManufacturer)) {
            // Error 0 tells JavaScript the device is not recognised. The method returns before
            // touching the receiver, so one left from an earlier successful init stays registered.
            callbackContext.error(0);
            return;
        }
        // 注册广播
        IntentFilter intentFilter = new IntentFilter();
        // A single filter covers every family's action, so one receiver serves whichever scanner
        // the device has.
        intentFilter.addAction(ACTION_BROADCAST_RECEIVER);
        intentFilter.addCategory(CATEGORY_BROADCAST_RECEIVER);
        intentFilter.addAction(DA_ACTION_BROADCAST_RECEIVER);
        intentFilter.addAction(KEYENCE_ACTION_BROADCAST_RECEIVER);
        intentFilter.addAction(XJ_ACTION_BROADCAST_RECEIVER);
        intentFilter.addAction(XDL_ACTION_BROADCAST_RECEIVER);
        intentFilter.addAction(YBX_ACTION_BROADCAST_RECEIVER);
        intentFilter.addAction(ZEBRA_ACTION_BROADCAST_RECEIVER);
        intentFilter.addAction(HONEYWELL_ACTION_BROADCAST_RECEIVER);
        // 再次初始化时先取消上一次的广播监听
        if (mQrCodeInfoReceiver != null) {
            // Without this step a second init would leave the old receiver registered, and every
            // scan would be delivered twice.
            cordova.getActivity().unregisterReceiver(mQrCodeInfoReceiver);
        }
        mQrCodeInfoReceiver = new QrCodeInfoReceiver(callbackContext);
        cordova.getActivity().registerReceiver(mQrCodeInfoReceiver, intentFilter);
        // 初始化成功，回调并保持回调
        PluginResult result = new PluginResult(PluginResult.Status.OK, 2);
        result.setKeepCallback(true);
        callbackContext.sendPluginResult(result);
    }

    /**
     * 判断是否运行在PDA上
     */
    boolean isRunPda(String brand, String manufacturer) {
        // The checks are independent rather than else-if, so any matching pair sets the flag. A
        // match for KEYENCE or YBX also creates that family's scan manager as a side effect.
        boolean runPda = false;
        // 判断是否是摩比PDA
        if ("Mobydata".equals(brand) && "Mobydata".equals(manufacturer)) {
            runPda = true;
            LOG.i(TAG, "运行在摩比PDA!");
        }
        try {
            // 获取东大PDA的服务来判断是否是东大PDA
            Misc misc = new Misc();
            if (misc != null && misc.getSN() != null) {
                // 是东大PDA
                runPda = true;
                LOG.i(TAG, "东大设备信息:" + misc.getSN());
                LOG.i(TAG, "运行在东大PDA!");
            }
        } catch (Exception e) {
            LOG.e(TAG, "获取东大PDA信息异常" + e.getMessage());
        }
        // 判断是否是基恩士PDA
        if ("KEYENCE".equals(brand) && "KEYENCE CORPORATION".equals(manufacturer)) {
            runPda = true;
            // Created from the application context so that closeScanner and openScanner can lock
            // and unlock the scanner later.
            keyenceScanManager = ScanManager.createScanManager(cordova.getActivity().getApplicationContext());
            LOG.i(TAG, "是否运行在基恩士PDA!");
        }
        // 判断是否是欣技PDA
        if ("CipherLab".equals(brand) && "CipherLab".equals(manufacturer)) {
            runPda = true;
            LOG.i(TAG, "运行在欣技PDA (甲客户使用)!");
        }
        // 判断是否是新大陆PDA
        if ("zltd".equals(brand) && "zltd".equals(manufacturer)) {
            runPda = true;
            LOG.i(TAG, "运行在新大陆PDA (乙客户使用)!");
        }
        // 判断是否是新大陆PDA
        if ("Newland".equals(brand) && "alps".equals(manufacturer)) {
            // A second brand/manufacturer pair that is logged as the same family as the check
            // above.
            runPda = true;
            LOG.i(TAG, "运行在新大陆PDA (乙客户使用)!");
        }
        // 判断是否是优博讯PDA
        if ("Urovo".equals(brand) && "Urovo".equals(manufacturer)) {
            runPda = true;
            ybxScanManager = new android.device.ScanManager();
            LOG.i(TAG, "运行在优博讯PDA (丙客户使用)!");
        }
        // 判断是否是斑马PDA
        if ("Zebra".equals(brand) && "Zebra Technologies".equals(manufacturer)) {
            runPda = true;
            LOG.i(TAG, "运行在斑马PDA (丁客户使用)!");
        }
        // 判断是否是霍尼韦尔PDA
        if ("Honeywell".equals(brand) && "Honeywell".equals(manufacturer)) {
            runPda = true;
            LOG.i(TAG, "运行在霍尼韦尔PDA (戊客户使用)!");
        }
        // Reads the static runPdaBrand rather than the brand parameter; init sets that field
        // before calling here, so the two hold the same value.
        LOG.i(TAG, "PDA运行平台状态:" + runPda + "运行平台：" + runPdaBrand);
        return runPda;
    }

    // 注册二维码阅读监听
    void register(JSONArray args, CallbackContext callbackContext) {
        try {
            // 返回NO_RESULT并保持回调
            PluginResult result = new PluginResult(PluginResult.Status.NO_RESULT);
            result.setKeepCallback(true);
            callbackContext.sendPluginResult(result);
            // The first argument is the listener key, and registering an existing key replaces its
            // callback, so a key receives at most one copy of each scan. If args is empty,
            // getString throws after the NO_RESULT reply has been sent, and the error is only
            // logged.
            String key = args.getString(0);
            eventCallbackMap.put(key, callbackContext);
        } catch (Exception e) {
            LOG.e(TAG, "register error..." + e.getMessage());
        }
    }

    // 取消注册二维码阅读监听
    void unRegister(JSONArray args, CallbackContext callbackContext) {
        try {
            String key = args.getString(0);
            // Removing a key that is not registered changes nothing, and success(1) is sent either
            // way.
            eventCallbackMap.remove(key);
            callbackContext.success(1);
        } catch (Exception e) {
            LOG.e(TAG, "register error..." + e.getMessage());
        }
    }

    //插件注销时清理方法
    void destroy(JSONArray args, CallbackContext callbackContext) {
        //取消广播监听
        cordova.getActivity().unregisterReceiver(mQrCodeInfoReceiver);
        // With mQrCodeInfoReceiver reset to null, a later init skips its own unregister step.
        // Clearing the static map drops listeners added through any instance.
        mGlobalCallbackContext = null;
        mQrCodeInfoReceiver = null;
        eventCallbackMap.clear();
    }

    // 关闭扫码头
    void closeScanner(JSONArray args, CallbackContext callbackContext) {
        try {
            // 判断是否是优博讯PDA
            if ("Urovo".equals(runPdaBrand) && "Urovo".equals(brandManufacturer)) {
                ybxScanManager.closeScanner();
                callbackContext.success("关闭成功");
            } else if ("KEYENCE".equals(runPdaBrand) && "KEYENCE CORPORATION".equals(brandManufacturer)) {
                // 判断是否是基恩士PDA
                keyenceScanManager.lockScanner();
                callbackContext.success("关闭成功");
            } else if ("Zebra".equals(runPdaBrand) && "Zebra Technologies".equals(brandManufacturer)) {
                // 判断是否是斑马
                // 关闭扫描头
                Intent i = new Intent();
                // This family is controlled by a broadcast to its scanning service rather than by
                // a manager object, and the DISABLE_PLUGIN extra turns off scanner input.
                i.setAction("com.symbol.datawedge.api.ACTION");
                i.putExtra("com.symbol.datawedge.api.SCANNER_INPUT_PLUGIN", "DISABLE_PLUGIN");
                cordova.getContext().sendBroadcast(i);
            }
        } catch (Exception e) {
            LOG.e(TAG, "closeScanner error..." + e.getMessage());
        }
    }

    // 打开扫码头
    void openScanner(JSONArray args, CallbackContext callbackContext) {
        try {
            // 判断是否是优博讯PDA
            if ("Urovo".equals(runPdaBrand) && "Urovo".equals(brandManufacturer)) {
                ybxScanManager.openScanner();
                callbackContext.success("打开成功");
            } else if ("KEYENCE".equals(runPdaBrand) && "KEYENCE CORPORATION".equals(brandManufacturer)) {
                // 判断是否是基恩士PDA
                keyenceScanManager.unlockScanner();
                callbackContext.success("打开成功");
            } else if ("Zebra".equals(runPdaBrand) && "Zebra Technologies".equals(brandManufacturer)) {
                // 判断是否是斑马
                // 打开扫描头
                Intent i = new Intent();
                i.setAction("com.symbol.datawedge.api.ACTION");
                i.putExtra("com.symbol.datawedge.api.SCANNER_INPUT_PLUGIN", "ENABLE_PLUGIN");
                cordova.getContext().sendBroadcast(i);
            }
        } catch (Exception e) {
            LOG.e(TAG, "openScanner error..." + e.getMessage());
        }
    }

    // 获取品牌和制造商信息
    void getBuid(JSONArray args, CallbackContext callbackContext) {
        try {
            JSONObject jsonObject = new JSONObject();
            // Before init both fields are null, and org.json's put with a null value removes the
            // key, so the reply then holds only deviceId.
            jsonObject.put("brand", runPdaBrand);
            jsonObject.put("manufacturer", brandManufacturer);
            // "-" remains the deviceId for every device except the pair checked next, which reads
            // its ID from DeviceManager.
            String deviceId = "-";
            // 判断是否是优博讯PDA
            if ("Urovo".equals(runPdaBrand) && "Urovo".equals(brandManufacturer)) {
                DeviceManager deviceManager = new DeviceManager();
                deviceId = deviceManager.getDeviceId();
            }
            if ("KEYENCE".equals(runPdaBrand) && "KEYENCE CORPORATION".equals(brandManufacturer)) {
                // 判断是否是基恩士PDA
            }
            jsonObject.put("deviceId", deviceId);
            LOG.i(TAG, "设备ID:" + jsonObject.get("deviceId"));
            PluginResult result = new PluginResult(PluginResult.Status.OK, jsonObject);
            // The callback is kept open even though only this one result is sent.
            result.setKeepCallback(true);
            callbackContext.sendPluginResult(result);
        } catch (Exception e) {
            LOG.e(TAG, "getBuid error..." + e.getMessage());
        }
    }


    /*
    * 二维码广播接收器
    * */
    private class QrCodeInfoReceiver extends BroadcastReceiver {
        private CallbackContext mCallbackContext = null;

        public QrCodeInfoReceiver(CallbackContext callbackContext) {
            mCallbackContext = callbackContext;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // 判断是否是指定的广播
            if (action.equals(ACTION_BROADCAST_RECEIVER)
                    || action.equals(DA_ACTION_BROADCAST_RECEIVER)
                    || action.equals(KEYENCE_ACTION_BROADCAST_RECEIVER)
                    || action.equals(XJ_ACTION_BROADCAST_RECEIVER)
                    || action.equals(XDL_ACTION_BROADCAST_RECEIVER)
                    || action.equals(YBX_ACTION_BROADCAST_RECEIVER)
                    || action.equals(ZEBRA_ACTION_BROADCAST_RECEIVER)
                    || action.equals(HONEYWELL_ACTION_BROADCAST_RECEIVER)) {
                // 定义返回的数据变量...
                String codeType = null;
                String codeData = null;
                // Only the ACTION_BROADCAST_RECEIVER case fills codeType, so every other family
                // reports an empty type.
                switch (action) {
                    case ACTION_BROADCAST_RECEIVER:
                        // 判断是否是运行在摩比PDA
                        codeType = intent.getStringExtra(EXTRA_BARCODE_TYPE);
                        codeData = intent.getStringExtra(EXTRA_BARCODE_STRING);
                        break;
                    case DA_ACTION_BROADCAST_RECEIVER:
                        // 判断是否是运行在东大PDA
                        codeData = intent.getStringExtra(DA_EXTRA_BARCODE_DATA);
                        break;
                    case KEYENCE_ACTION_BROADCAST_RECEIVER:
                        // 判断是否是运行在基恩士PDA
                        codeData = intent.getStringExtra(KEYENCE_EXTRA_BARCODE_DATA);
                        break;
                    case XJ_ACTION_BROADCAST_RECEIVER:
                        // 判断是否是运行在欣技PDA
                        codeData = intent.getStringExtra(XJ_EXTRA_BARCODE_DATA);
                        break;
                    case XDL_ACTION_BROADCAST_RECEIVER:
                        // 判断是否是运行在新大陆PDA
                        codeData = intent.getStringExtra(XDL_EXTRA_BARCODE_DATA);
                        break;
                    case YBX_ACTION_BROADCAST_RECEIVER:
                        // 判断是否是运行在优博讯PDA
                        codeData = intent.getStringExtra(YBX_EXTRA_BARCODE_DATA);
                        break;
                    case ZEBRA_ACTION_BROADCAST_RECEIVER:
                        // 判断是否是运行在斑马PDA
                        codeData = intent.getStringExtra(ZEBRA_EXTRA_BARCODE_DATA);
                        break;
                    case HONEYWELL_ACTION_BROADCAST_RECEIVER:
                        // 判断是否是运行在霍尼韦尔PDA
                        codeData = intent.getStringExtra(HONEYWELL_EXTRA_BARCODE_DATA);
                        break;
                }
                // 解析获取到的二维码内容
                JSONObject jsonObject = new JSONObject();
                try {
                    // Missing extras become empty strings, so JavaScript always receives both
                    // fields.
                    jsonObject.put("type", codeType == null ? "" : codeType);
                    jsonObject.put("value", codeData == null ? "" : codeData);
                    // 遍历已经注册监听的数据
                    Set<String> keys = eventCallbackMap.keySet();
                    // Each scan goes to every registered key. If the map is empty, the scan is
                    // built and then dropped without any reply.
                    for (String key : keys) {
                        // 将key添加到返回数据中
                        jsonObject.put("key", key);
                        // 并对已经注册的监听做出返回
                        PluginResult result = new PluginResult(PluginResult.Status.OK, jsonObject);
                        result.setKeepCallback(true);
                        eventCallbackMap.get(key).sendPluginResult(result);
                    }
                } catch (JSONException e) {
                    LOG.e(TAG, "解析二维码内容出错:" + e.getMessage());
                    e.printStackTrace();
                }
            }
        }
    }

}
