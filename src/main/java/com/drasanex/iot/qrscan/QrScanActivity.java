/*
 * Runs a camera scan screen whose layout, hint texts and accepted code types depend on boolean and
 * int extras of the launching intent. The camera decoder is set up in initCapture only once camera
 * permission is granted. Each decoded text, from the live camera or from an image picked in the
 * gallery, goes to onResultCallback. That method checks it against the rules of the current mode
 * and either returns it to the caller through setResult and finish, or shows a failure status and
 * keeps scanning. The instance flags read in onCreate steer every later check, so onCreate must
 * run before any result arrives.
 */
package com.drasanex.iot.qrscan;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.zxing.DecodeHintType;
import com.drasanex.iot.qrscan.camera.FrontLightMode;
import com.drasanex.iot.qrscan.util.CodeUtils;
import com.drasanex.iot.qrscan.util.ImageUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class QrScanActivity extends CaptureActivity {
    private static final String TAG = QrScanActivity.class.getSimpleName();
    private static final int REQUEST_IMAGE = 1001;
    private static final String DALI_DEVICE_QR_PREFIX = "dali";
    /**
     * Set true once a result is accepted; after that onResultCallback ignores every later frame,
     * so continuous scanning cannot finish the activity twice.
     */
    private boolean isScanSuccess = false;
    private LinearLayout llBottomInfo;
    private ImageView backBtn;
    private ImageView imgScanStatus;
    private TextView tvScanStatusHint;
    private TextView tvScanSubHint;
    private TextView tvJumpFlutterPage;
    private TableRow trForYeeDevice;
    private boolean tempIsUserShareHouse = false;
    /**
     * Static, so the value is shared by all instances and keeps the last assignment from onCreate,
     * which happens only when an intent is present; the static check methods do not read it.
     */
    private static boolean tempIsYeeOAuthScan;
    private boolean tempIsCoupon = false;
    private boolean tempIsFullScreenScan = false;
    private boolean tempIsBarcode = false;
    private int screenWidth;
    private int screenHeight;
    private Vibrator vibrator;
    /**
     * Request codes that onRequestPermissionsResult uses to tell the camera request from the
     * gallery request.
     */
    private final int PERMISSION_REQUEST_CODE_CAMERA = 100;
    private final int PERMISSION_REQUEST_CODE_GALLERY = 101;

    /**
     * Puts the text under the key "result_string", sets RESULT_OK and closes the screen; every
     * accepted result leaves through here.
     */
    void finishActivity(String resultString) {
        Intent resultIntent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("result_string", resultString);
        resultIntent.putExtras(bundle);
        this.setResult(Activity.RESULT_OK, resultIntent);
        QrScanActivity.this.finish();
    }

    /**
     * Chooses the engineer layout only when IS_YEE_ENGINEER is true; a missing intent or a false
     * or absent extra gives the user layout.
     */
    @Override
    public int getLayoutId() {
        Intent intent = getIntent();
        if (intent != null) {
            boolean isEngineer = intent.getBooleanExtra("IS_YEE_ENGINEER", false);
            if (isEngineer) {
                return R.layout.activity_engineer;
            }
        }
        return R.layout.activity_user;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        llBottomInfo = findViewById(R.id.ll_bottom_info);
        imgScanStatus = findViewById(R.id.img_scan_status);
        backBtn = findViewById(R.id.close);
        tvScanStatusHint = findViewById(R.id.tv_scan_hint);
        tvScanSubHint = findViewById(R.id.tv_scan_sub_hint);
        tvJumpFlutterPage = findViewById(R.id.jumpToFlutterDiscoveryPage);
        trForYeeDevice = findViewById(R.id.tr_for_yee_device);

        boolean isYeeGatewayOp = false;
        Intent intent = getIntent();
        if (intent != null) {
            isYeeGatewayOp = intent.getBooleanExtra("IS_YEE_GATEEWAY_OP", false);

            // Use to display dynamic UI configuration
            int appPlatformType = intent.getIntExtra("App_PLATFORM_TYPE", 1);
            // Any platform type other than 2 or 3, including the default 1 when the extra is
            // absent, gets the base logo and button style.
            switch (appPlatformType) {
                case 2:
                    imgScanStatus.setImageResource(R.drawable.ic_qrcode_logo_engineer);
                    tvJumpFlutterPage.setBackgroundResource(R.drawable.btn_engineer_bg_to_discovery_devices);
                    tvJumpFlutterPage.setTextColor(Color.parseColor("#FF333333"));
                    break;
                case 3:
                    imgScanStatus.setImageResource(R.drawable.ic_qrcode_logo_purple);
                    tvJumpFlutterPage.setBackgroundResource(R.drawable.btn_smartlict_bg_to_discovery_devices);
                    tvJumpFlutterPage.setTextColor(Color.parseColor("#FF4B2FBE"));
                    break;
                case 1:
                default:
                    imgScanStatus.setImageResource(R.drawable.ic_qrcode_logo);
                    tvJumpFlutterPage.setBackgroundResource(R.drawable.btn_bg_to_discovery_devices);
                    tvJumpFlutterPage.setTextColor(Color.parseColor("#E6FFFFFF"));
                    break;
            }


            // The device row starts visible and each mode below may hide it. The blocks run in a
            // fixed order, so when several flags are set the later block's texts win; for example,
            // with both coupon and barcode set, the barcode hints are the ones shown.
            trForYeeDevice.setVisibility(View.VISIBLE);

            // 网关接口调用
            if (isYeeGatewayOp) {
                trForYeeDevice.setVisibility(View.GONE);
            }

            // Whether it is a coupon
            tempIsCoupon = intent.getBooleanExtra("IS_YEE_ENGINEER_COUPON", false);
            if (tempIsCoupon) {
                tvScanStatusHint.setText(R.string.qrcode_title_coupon);
                tvScanSubHint.setText(R.string.tips_scan_code_coupon);
                trForYeeDevice.setVisibility(View.GONE);
            }
            // Whether it is a barcode
            tempIsBarcode = intent.getBooleanExtra("IS_YEE_ENGINEER_BARCODE", false);
            if (tempIsBarcode) {
                tvScanStatusHint.setText(R.string.qrcode_title_barcode);
                tvScanSubHint.setText(R.string.tips_scan_code_barcode);
                imgScanStatus.setImageResource(R.drawable.ic_barcode);
                imgScanStatus.setColorFilter(Color.parseColor("#2D8DFF"));
                trForYeeDevice.setVisibility(View.GONE);
            }
            //  Whether it is full screen scan
            tempIsFullScreenScan = intent.getBooleanExtra("IS_YEE_FULL_SCREEN_SCAN", false);
            if (tempIsFullScreenScan) {
                tvScanStatusHint.setText(R.string.qrcode_title_screen_scan);
                tvScanSubHint.setText(R.string.tips_scan_code_screen_scan);
                trForYeeDevice.setVisibility(View.GONE);
            }

            // Whether it is a dali scan
            tempIsYeeOAuthScan = intent.getBooleanExtra("IS_YEE_SCAN_FOR_OAUTH", false);
            // In OAuth and share-house modes the jump button is relabelled as a gallery entry, and
            // the click listener below tests the same two flags to open the gallery instead.
            if (tempIsYeeOAuthScan) {
                tvScanStatusHint.setText(R.string.qrcode_title_dali_gateway_scan);
                tvScanSubHint.setText(R.string.tips_scan_code_dali_gateway_scan);
                tvJumpFlutterPage.setText(R.string.event_to_system_photography_hint);
            }

            tempIsUserShareHouse = intent.getBooleanExtra("IS_YEE_USER_SHARE_HOUSE", false);
            if (tempIsUserShareHouse) {
                tvScanStatusHint.setText(R.string.qrcode_share_house_title);
                tvScanSubHint.setText(appPlatformType == 3 ? R.string.tips_share_project_scan_code : R.string.tips_share_house_scan_code);
                tvJumpFlutterPage.setText(R.string.event_to_system_photography_hint);
            }
        }

        WindowManager wm = getWindowManager();
        // Pixel sizes of the default display; they drive the bottom panel height and the torch
        // position below.
        screenWidth = wm.getDefaultDisplay().getWidth();
        screenHeight = wm.getDefaultDisplay().getHeight();

        int heightDp = CodeUtils.px2dip(this, screenHeight);
        // Screens taller than ViewfinderView.SCREEN_16_9_H in dp place the torch further into the
        // gap below the scan frame (0.625 of it instead of 0.5).
        boolean isLongScreenResolution = heightDp > ViewfinderView.SCREEN_16_9_H;
        float yMargin = isLongScreenResolution ? 0.625f : 0.5f;

        int halfScreenHeight = screenHeight / 2;

        llBottomInfo.getLayoutParams().height = halfScreenHeight;

        int ivTorchId = getIvTorchId();
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) findViewById(ivTorchId).getLayoutParams();

        // 0.525 is the same ratio given to framingRectRatio in initCapture, so the two must change
        // together. Example on a 1080x2340 long screen: half height 1170, 1080*0.525 = 567, gap
        // 603, so the top margin is (int)(567 + 603*0.625) = 943, minus the torch height and 10dp.
        float scanCodeBottomMargin = halfScreenHeight - screenWidth * 0.525f;
        lp.topMargin = (int) (screenWidth * 0.525f + scanCodeBottomMargin * yMargin) - lp.height - CodeUtils.dip2px(this, 10);

        RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) backBtn.getLayoutParams();
        rlp.topMargin = CodeUtils.dip2px(this, isLongScreenResolution ? 29 : 15);

        // 检查相机权限
        checkCameraPermission();
        // In normal modes the button returns the "result_jump_to_flutter" marker. In share-house
        // or OAuth mode it opens the gallery after checking storage or media permission.
        tvJumpFlutterPage.setOnClickListener(view -> {
            if (!tempIsUserShareHouse && !tempIsYeeOAuthScan) {
                onResultCallback("result_jump_to_flutter");
            } else {
                checkGalleryPermission();
            }
        });

        // Closing without setResult leaves the activity's default canceled result for the caller.
        backBtn.setOnClickListener((v) -> QrScanActivity.this.finish());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A denied or empty grant does nothing: the camera stays uninitialized, or the gallery is
        // not opened.
        if (requestCode == PERMISSION_REQUEST_CODE_CAMERA) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                initCapture();
            }
        } else if (requestCode == PERMISSION_REQUEST_CODE_GALLERY) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startPhotograph();
            }
        }
    }

    /**
     * True only for PERMISSION_DENIED, which is the value checkSelfPermission returns when the
     * permission is not held.
     */
    private boolean hasNoPermission(String permission) {
        return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_DENIED;
    }

    private void checkCameraPermission() {
        if (hasNoPermission(Manifest.permission.CAMERA)) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, PERMISSION_REQUEST_CODE_CAMERA);
        } else {
            initCapture();
        }
    }

    private void checkGalleryPermission() {
        List<String> permissions = new ArrayList<>();
        // On API 33 and above only READ_MEDIA_IMAGES is needed. Below that, if either storage
        // permission is missing, both are requested together.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (hasNoPermission(Manifest.permission.READ_MEDIA_IMAGES)) {
                permissions.add(Manifest.permission.READ_MEDIA_IMAGES);
            }
        } else {
            if (hasNoPermission(Manifest.permission.READ_EXTERNAL_STORAGE) || hasNoPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
                permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
        }
        // 检查是否缺少所需权限，若缺少则请求权限，否则直接启动相册
        if (permissions.isEmpty()) {
            startPhotograph();
        } else {
            ActivityCompat.requestPermissions(this, permissions.toArray(new String[0]), PERMISSION_REQUEST_CODE_GALLERY);
        }
    }
    /**
     * 初始化相机连续扫码模式
     */
    private void initCapture() {
        // Barcode mode decodes one-dimensional formats over the full screen; every other mode
        // decodes QR codes inside the framed area. The 45 and 100 lux thresholds are the points
        // where the automatic torch switches on and off.
        getCaptureHelper()
                .playBeep(false) // 关闭提示音
                .vibrate(false) // 关闭震动
                .supportVerticalCode(false) // 不支持扫垂直条码
                .decodeFormats(tempIsBarcode ? DecodeFormatManager.ONE_D_FORMATS : DecodeFormatManager.QR_CODE_FORMATS)// 只识别二维码，条码模式识别一维码
                .frontLightMode(FrontLightMode.AUTO) // 设置闪光灯模式
                .tooDarkLux(45) // 设置最小阈值,可调节进入自动轻触模式的阈值
                .brightEnoughLux(100) // 设置最大阈值,可调节取消自动轻触模式的阈值
                .continuousScan(true) // 设置连扫
                .supportLuminanceInvert(true) // 是否支持识别反色码
                .framingRectRatio(0.525f) // 设置扫描框的大小，取值0到1之间
                .decodeHint(DecodeHintType.TRY_HARDER, Boolean.TRUE).fullScreenScan(tempIsBarcode);
    }

    /**
     * Only a REQUEST_IMAGE result with data and a URI is handled. The image at the resolved file
     * path is decoded. On success the text goes through onResultCallback like a camera scan. On
     * failure or an exception, the "error_result_jump_to_photography" marker takes that same path
     * instead.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_IMAGE && data != null) {
            Uri uri = data.getData();
            if (uri != null) {
                try {
                    CodeUtils.analyzeBitmap(ImageUtil.getImageAbsolutePath(this, uri), new CodeUtils.AnalyzeCallback() {
                        @Override
                        public void onAnalyzeSuccess(Bitmap mBitmap, String result) {
                            Vibrator mVibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                            mVibrator.vibrate(200);
                            onResultCallback(result);
                        }

                        @Override
                        public void onAnalyzeFailed() {
                            onResultCallback("error_result_jump_to_photography");
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    onResultCallback("error_result_jump_to_photography");
                }
            }
        }
    }

    /**
     * Opens a picker for openable images; the chosen URI comes back in onActivityResult under
     * REQUEST_IMAGE.
     */
    private void startPhotograph() {
        Intent innerIntent = new Intent();
        innerIntent.setAction(Intent.ACTION_GET_CONTENT);
        innerIntent.addCategory(Intent.CATEGORY_OPENABLE);
        innerIntent.setType("image/*");
        startActivityForResult(innerIntent, REQUEST_IMAGE);
    }

    /**
     * Checks run in a fixed order: an already accepted scan short-circuits, coupon and barcode
     * modes accept any text, and the jump marker finishes and defers to the base class. Anything
     * else must pass validation. Every path except the jump marker returns true.
     */
    @Override
    public boolean onResultCallback(String scanResult) {
        if (isScanSuccess) {
            return true;
        }
        if (tempIsCoupon || tempIsBarcode) {
            isScanSuccess = true;
            tvScanStatusHint.setText(R.string.qrcode_title_success);
            imgScanStatus.setImageResource(R.drawable.ic_scan_success);
            if (vibrator != null) {
                vibrator.vibrate(200);
            }
            finishActivity(scanResult);
            return true;
        }
        if (scanResult.equals("result_jump_to_flutter")) {
            finishActivity(scanResult);
            return super.onResultCallback(scanResult);
        }
        Log.d("onResultCallback", "scanResult:" + scanResult + " tempIsFullScreenScan:" + tempIsFullScreenScan + " tempIsUserShareHouse:" + tempIsUserShareHouse
                + " tempIsYeeOAuthScan:" + tempIsYeeOAuthScan);
        // A result is accepted if it passes the device-code check outside share-house mode, or if
        // it is a Base64 share payload in OAuth or share-house mode. The device-code check is
        // strict, requiring "&", in full-screen or OAuth mode.
        if ((checkQrScanResult(scanResult, tempIsFullScreenScan || tempIsYeeOAuthScan) && !tempIsUserShareHouse) || ((tempIsYeeOAuthScan || tempIsUserShareHouse) && checkShareQrScanResult(scanResult))) {
            isScanSuccess = true;
            tvScanStatusHint.setText(R.string.qrcode_title_success);
            imgScanStatus.setImageResource(R.drawable.ic_scan_success);
            if (vibrator != null) {
                vibrator.vibrate(200);
            }
            finishActivity(scanResult);
            return true;
        } else {
            // On rejection isScanSuccess stays false, so continuous scanning keeps feeding new
            // frames and a later frame can still succeed.
            if (vibrator != null) {
                vibrator.vibrate(200);
            }
            tvScanStatusHint.setText(R.string.qrcode_title_failed);
            imgScanStatus.setImageResource(R.drawable.ic_scan_failure);
        }
        return true;
    }

    /**
     * Trims the text, Base64-decodes it and requires all three keys in the decoded text. A decode
     * exception is swallowed and yields false.
     */
    static boolean checkShareQrScanResult(String scanResult) {
        try {
            if (scanResult == null) {
                return false;
            }
            scanResult = scanResult.trim();
            String result = decode(scanResult);
            if (result.contains("createTime") && result.contains("expiredTime") && result.contains("shareId")) {
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Bytes are turned into a String with the platform default charset.
     */
    public static String decode(String str) {
        return new String(Base64.decode(str, Base64.DEFAULT));
    }

    /**
     * With Base64.DEFAULT the output is line-wrapped and ends with a newline.
     */
    public static String encode(String decodeStr) {
        return Base64.encodeToString(decodeStr.getBytes(), Base64.DEFAULT);
    }

    /**
     * When needCheck is true, text without "&" is rejected at once. A "dali&..." value is accepted
     * before any MAC parsing. Otherwise the part after the first "&" (or the whole text) is
     * normalized to colon form and matched against two address patterns.
     */
    static boolean checkQrScanResult(String scanResult, boolean needCheck) {
        Log.d("checkQrScanResult", "scanResult:" + scanResult + " needCheckFormat:" + needCheck);
        if (scanResult == null) {
            return false;
        }
        if (needCheck && !checkAndSpecialStrResult(scanResult)) {
            return false;
        }

        // dali
        if (checkDaliQrScanResult(scanResult)) {
            return true;
        }

        // needCheck being true here already implies "&" is present, so only the second segment is
        // kept and any further segments are ignored; for example "x&F8:24:41:00:11:22" becomes
        // "F8:24:41:00:11:22".
        if (needCheck && checkAndSpecialStrResult(scanResult)) {
            String[] qrNoArr = scanResult.split("&");
            if (qrNoArr != null && qrNoArr.length > 1) {
                scanResult = qrNoArr[1];
            }
        }

        scanResult = scanResult.trim();
        // A 17-character text with colons is used as is, and 12 characters without colons get
        // colons inserted: "f8244112ab3c" becomes "f8:24:41:12:ab:3c". Any other length becomes
        // empty so neither pattern matches.
        if (scanResult.length() == 17 && scanResult.contains(":")) {
            // xx:xx:xx:xx:xx:xx
        } else if (scanResult.length() == 12 && !scanResult.contains(":")) {
            scanResult = scanResult.substring(0, 2) + ":" + scanResult.substring(2, 4) + ":" + scanResult.substring(4, 6) + ":" + scanResult.substring(6, 8) + ":" + scanResult.substring(8, 10) + ":" + scanResult.substring(10, 12);
        } else {
            scanResult = "";
        }
        // 检查是否是MESH QR码，F8:24:41
        boolean isMeshQrCode = Pattern.matches("^F8:24:41(:[A-F0-9]{2}){3}$", scanResult.toUpperCase());

        // 检查是否是DaliGW QR码，C4:CC:37:8*(:[A-F0-9]){2}
        boolean isDaliGwQrCode = Pattern.matches("^C4:CC:37:8[A-F0-9](:[A-F0-9]{2}){2}$", scanResult.toUpperCase());

        return isMeshQrCode || isDaliGwQrCode;
    }

    /**
     * True only when the text contains "&", splits into at least two segments, and the first
     * segment equals "dali" exactly and case-sensitively. Because split drops trailing empty
     * strings, "dali&" gives one segment and returns false.
     */
    static boolean checkDaliQrScanResult(String scanResult) {
        try {
            if (scanResult == null) {
                return false;
            }
            String trimmed = scanResult.trim();
            if (trimmed.contains("&")) {
                String[] res = scanResult.split("&");
                if (res != null && res.length > 1) {
                    return DALI_DEVICE_QR_PREFIX.equals(res[0]);
                }
            }
        } catch (Exception e) {
        }

        return false;
    }

    /**
     * True when the trimmed text contains "&" anywhere; null gives false.
     */
    static boolean checkAndSpecialStrResult(String scanResult) {
        if (scanResult == null) {
            return false;
        }
        scanResult = scanResult.trim();

        try {
            if (scanResult.contains("&")) {
                return true;
            }
        } catch (Exception e) {
        }

        return false;
    }
}
