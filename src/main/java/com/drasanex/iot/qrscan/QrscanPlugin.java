/*
 * Bridges a Flutter method channel to a native scanning screen: each Dart method name is mapped to
 * a set of boolean flags plus a platform number, which are sent as extras to QrScanActivity,
 * started for a result. The Dart call's Result is parked in mResult until the activity returns,
 * when callbackResult answers it with the scanned string or an error and clears it. Only one
 * pending call is tracked, so a new scan call replaces the stored Result. An activity must be
 * attached, through the v1 constructor or onAttachedToActivity, before any scan method is called.
 */
package com.drasanex.iot.qrscan;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.lang.ref.WeakReference;

public class QrscanPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware, PluginRegistry.ActivityResultListener {
    /**
     * The Dart side must open its MethodChannel with this exact name, or no calls reach
     * onMethodCall.
     */
    private static final String CHANNEL = "drasanex.iot.qrscan/ecdh";
    /// The MethodChannel that handles the communication between Flutter and native Android
    ///
    /// This local reference serves to register the plugin with the Flutter Engine and unregister it
    /// when the Flutter Engine is detached
    private MethodChannel channel;
    /**
     * Held weakly, and dereferenced with get() each time a scan screen is launched.
     */
    private WeakReference<Activity> activity;
    /**
     * Set by onMethodCall, then answered and set back to null by callbackResult.
     */
    private MethodChannel.Result mResult = null;
    /**
     * Tags the launch in showBarcodeView; callbackResult ignores results carrying any other
     * request code.
     */
    private int REQUEST_QR_SCAN_CODE = 100;

    /**
     * Extra key under which callbackResult reads the scanned text from the returned Intent.
     */
    public static final String RESULT_STRING = "result_string";
    public static final String RESULT_FINISH_AND_JUMP_FLUTTER = "result_jump_to_flutter";
    public static final String ERROR_RESULT_VERIFY_BY_PHOTOGRAPHY = "error_result_jump_to_photography";

    /**
     * These keys name the extras put on the launch Intent; the receiving activity sees the values
     * only under these exact strings.
     */
    public static final String IS_YEE_FULL_SCREEN_SCAN = "IS_YEE_FULL_SCREEN_SCAN"; //是否自定义全屏扫码
    public static final String IS_YEE_ENGINEER_COUPON = "IS_YEE_ENGINEER_COUPON"; //是否工程优惠券扫码
    public static final String IS_YEE_USER_SHARE_HOUSE = "IS_YEE_USER_SHARE_HOUSE";//是否用户共享家庭扫码
    public static final String IS_YEE_ENGINEER = "IS_YEE_ENGINEER";// 是否在工程应用下扫码
    public static final String IS_YEE_GATEEWAY_OP = "IS_YEE_GATEEWAY_OP"; // 是否网关相关操作
    public static final String IS_YEE_ENGINEER_BARCODE = "IS_YEE_ENGINEER_BARCODE"; //工程人员bar code扫码
    public static final String IS_YEE_SCAN_FOR_OAUTH = "IS_YEE_SCAN_FOR_OAUTH"; //Scan for oauth
    public static final String App_PLATFORM_TYPE = "App_PLATFORM_TYPE";

    /**
     * Sent as App_PLATFORM_TYPE: PRO is the default, some engineer methods force ENGINNER, oauth
     * forces SMART_LICT, and the rest take the Dart "platform" argument.
     */
    public static final int PLATFORM_PRO = 0x01;
    public static final int PLATFORM_ENGINNER = 0x02;
    public static final int PLATFORM_SMART_LICT = 0x03;

    /**
     * Used by the v2 embedding, where the activity arrives later through onAttachedToActivity.
     */
    public QrscanPlugin() {
    }

    /**
     * Used by registerWith, where the registrar supplies the activity up front.
     */
    public QrscanPlugin(Activity activity) {
        this.activity = new WeakReference<>(activity);
    }

    /**
     * Returns true only when the result belongs to this plugin's pending scan. For example, with
     * code 100, RESULT_OK and an Intent holding "result_string", Dart receives that string; with
     * RESULT_CANCELED it receives error "-1".
     */
    private boolean callbackResult(int requestCode, int resultCode, Intent data) {
        Log.d("FlutterPlugin", "requestCode:" + requestCode);
        Log.d("FlutterPlugin", "resultCode:" + resultCode);
        Log.d("FlutterPlugin", "data:" + data);
        if (requestCode == REQUEST_QR_SCAN_CODE && mResult != null) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                Log.d("FlutterPlugin", "data:" + data.getStringExtra(RESULT_STRING));
                // getStringExtra yields null when the extra is absent, so Dart can receive a null
                // success.
                mResult.success(data.getStringExtra(RESULT_STRING));
            } else {
                // Covers both a non-OK result code and an OK code that arrived without an Intent.
                mResult.error("-1", null, null);
            }
            // A Flutter Result may be answered only once, so the slot is cleared before a later
            // result with the same code can arrive.
            mResult = null;
            return true;
        }
        return false;
    }

    // Registration for the legacy (v1) Android embedding.
    public static void registerWith(PluginRegistry.Registrar registrar) {
        // v1 path: the plugin itself is the result listener, which is what makes its own
        // onActivityResult override take part.
        final MethodChannel channel = new MethodChannel(registrar.messenger(), CHANNEL);
        QrscanPlugin plugin = new QrscanPlugin(registrar.activity());
        channel.setMethodCallHandler(plugin);
        registrar.addActivityResultListener(plugin);
    }

    private void showBarcodeView(boolean isGateWayOpt, boolean isEnginner,
                                 boolean isUserShareHouse, boolean isEnginnerCoupon,
                                 boolean isFullScreenCustom, boolean isEngineerBarCode,
                                 boolean isScanforOauth, int appPlatform) {
        Intent data = new Intent(activity.get(), QrScanActivity.class);
        data.putExtra(IS_YEE_GATEEWAY_OP, isGateWayOpt);
        data.putExtra(IS_YEE_ENGINEER, isEnginner);
        data.putExtra(IS_YEE_USER_SHARE_HOUSE, isUserShareHouse);
        data.putExtra(IS_YEE_ENGINEER_COUPON, isEnginnerCoupon);
        data.putExtra(IS_YEE_FULL_SCREEN_SCAN, isFullScreenCustom);
        data.putExtra(IS_YEE_ENGINEER_BARCODE, isEngineerBarCode);
        data.putExtra(IS_YEE_SCAN_FOR_OAUTH, isScanforOauth);
        data.putExtra(App_PLATFORM_TYPE, appPlatform);
        // The outcome comes back through onActivityResult with this request code and is passed on
        // to callbackResult.
        activity.get().startActivityForResult(data, REQUEST_QR_SCAN_CODE);
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent intent) {
        return callbackResult(requestCode, resultCode, intent);
    }

    @Override
    public void onAttachedToActivity(ActivityPluginBinding activityPluginBinding) {
        // Each attach replaces the reference, so later launches use the newest activity.
        activity = new WeakReference<>(activityPluginBinding.getActivity());
        // v2 path: the listener forwards to callbackResult in the same way that onActivityResult
        // does on the v1 path.
        activityPluginBinding.addActivityResultListener(new PluginRegistry.ActivityResultListener() {
            @Override
            public boolean onActivityResult(int requestCode, int resultCode, Intent intent) {
                return callbackResult(requestCode, resultCode, intent);
            }
        });
    }


    @Override
    public void onAttachedToEngine(FlutterPluginBinding flutterPluginBinding) {
        channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), CHANNEL);
        channel.setMethodCallHandler(this);
    }

    @Override
    public void onDetachedFromActivity() {

    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {

    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        if (channel != null) {
            // Clearing the handler stops further Dart calls from reaching this instance.
            channel.setMethodCallHandler(null);
        }
        channel = null;
    }


    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        // Every flag starts false and the platform starts as PRO; each case below overrides only
        // what differs.
        boolean isGateWayOpt = false;
        boolean isEnginner = false;
        boolean isUserShareHouse = false;
        boolean isEnginnerCoupon = false;

        boolean isFullScreenCustom = false;

        boolean isEngineerBarCode = false;

        boolean isScanforOauth = false;

        int appPlatform = PLATFORM_PRO;
        switch (call.method) {
            case "gateway_qrscan":
                mResult = result;
                isGateWayOpt = true;
                isEnginner = false;
                break;
            case "qrscan":
                mResult = result;
                break;
            case "engineer_qrscan":
                // The "platform" argument is unboxed into an int, so the Dart side must send an
                // integer here.
                appPlatform = call.argument("platform");
                isEnginner = true;
                mResult = result;
                break;
            case "engineer_gateway_qrscan":
                isGateWayOpt = true;
                isEnginner = true;
                mResult = result;
                appPlatform = PLATFORM_ENGINNER;
                break;
            case "engineer_barcode_qrscan":
                isGateWayOpt = false;
                isEnginner = true;
                mResult = result;
                isEnginnerCoupon = true;
                isFullScreenCustom = false;
                isEngineerBarCode = true;
                isScanforOauth = false;
                appPlatform = PLATFORM_ENGINNER;
                // This case launches the scan itself and returns; the effect is the same as
                // breaking to the shared launch below.
                showBarcodeView(isGateWayOpt, isEnginner, isUserShareHouse, isEnginnerCoupon, isFullScreenCustom, isEngineerBarCode, isScanforOauth, appPlatform);
                return;
            case "user_share_house_qrscan":
                appPlatform = call.argument("platform");
                // Taken straight from the Dart boolean argument "isEnginner" instead of being
                // fixed.
                isEnginner = call.argument("isEnginner");
                isUserShareHouse = true;
                mResult = result;
                break;
            case "engineer_coupan_qrscan":
                isEnginner = true;
                isEnginnerCoupon = true;
                mResult = result;
                appPlatform = PLATFORM_ENGINNER;
                break;
            case "full_screen_custom_qrcode_qrscan":
                // The Integer is unboxed for the comparison; for example, platform 2 gives
                // isEnginner true, while platform 1 (PRO) gives false.
                isEnginner = (Integer) call.argument("platform") != PLATFORM_PRO;
                isFullScreenCustom = true;
                mResult = result;
                appPlatform = call.argument("platform");
                break;
            case "yee_oauth_scan_check":
                isEnginner = true;
                isFullScreenCustom = false;
                mResult = result;
                isScanforOauth = true;
                // The oauth check always runs as SMART_LICT with only the engineer and oauth flags
                // set.
                appPlatform = PLATFORM_SMART_LICT;
                showBarcodeView(isGateWayOpt, isEnginner, isUserShareHouse, isEnginnerCoupon, isFullScreenCustom, isEngineerBarCode, isScanforOauth, appPlatform);
                return;
            default:
                // Unknown names leave mResult untouched, so any scan already pending keeps its
                // Result.
                result.notImplemented();
                return;
        }

        // The shared launch for every case that ends in break.
        showBarcodeView(isGateWayOpt, isEnginner, isUserShareHouse, isEnginnerCoupon, isFullScreenCustom, isEngineerBarCode, isScanforOauth, appPlatform);
    }

    @Override
    public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {

    }

}
