/*
 * Robolectric tests for the scanner screen that MainActivity opens over the
 * drasanex.iot.qrscan/ecdh channel. Each test follows one order: open sends the method and starts
 * QrScanActivity from the intent MainActivity issued. Next a code is shown to the camera, a
 * picture is picked or a button is clicked. Then returnResult hands the scanner's result back to
 * MainActivity, and only then does the Dart reply hold a value or an error. Other tests call the
 * static checks directly or cover the camera permission, the gallery picker, the torch and its
 * light sensor, and the older Registrar path.
 */
package com.drasanex.iot.qrscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.drasanex.drasanex_commercial_iot.MainActivity;
import com.drasanex.example.Dart;
import com.drasanex.example.Start;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Base64;
import java.util.Map;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

@RunWith(RobolectricTestRunner.class)
public class QrScanActivityTest {
    private static final String CHANNEL = "drasanex.iot.qrscan/ecdh";
    /**
     * Base64 of a JSON object with createTime, expiredTime and shareId, the form the share checks
     * accept; a payload holding only shareId is refused.
     */
    private static final String PAYLOAD = Base64.getEncoder().encodeToString(
            "{\"createTime\":1,\"expiredTime\":2,\"shareId\":\"s1\"}".getBytes());

    private MainActivity main;
    private Intent started;
    private ActivityController<QrScanActivity> controller;
    private QrScanActivity scanner;

    @Before
    public void startApp() {
        // Camera permission is granted before MainActivity starts, so most scanners can open the
        // camera at once; the permission test denies it again first.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Each call replaces started, controller and scanner, so a test that opens twice works on the
     * latest scanner; the returned reply stays empty until returnResult.
     */
    private Dart.Reply open(String method, Map<String, Object> arguments) {
        Dart.Reply reply = Dart.call(main, CHANNEL, method, arguments);
        // getNextStartedActivity takes the intent off the shadow's queue, so each open must follow
        // exactly one started activity.
        started = shadowOf(main).getNextStartedActivity();
        controller = Start.startScanner(started);
        scanner = controller.get();
        return reply;
    }

    private void show(String text, BarcodeFormat format) throws Exception {
        Start.showToCamera(scanner, picture(text, format));
    }

    private void returnResult() {
        Start.returnResult(main, started, scanner);
    }

    private String hint() {
        return ((TextView) scanner.findViewById(R.id.tv_scan_hint)).getText().toString();
    }

    /**
     * Encodes text with ZXing into a 200 by 200 matrix for QR codes and 200 by 80 for linear
     * codes. Then it turns each set bit into a black pixel and each clear bit into a white one,
     * reading pixel i at x = i % width and y = i / width (width 200, i = 401 gives x 1, y 2).
     */
    private static Bitmap picture(String text, BarcodeFormat format) throws Exception {
        BitMatrix matrix = new MultiFormatWriter().encode(text, format, 200, format == BarcodeFormat.QR_CODE ? 200 : 80);
        int[] pixels = new int[matrix.getWidth() * matrix.getHeight()];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = matrix.get(i % matrix.getWidth(), i / matrix.getWidth()) ? Color.BLACK : Color.WHITE;
        }
        return Bitmap.createBitmap(pixels, matrix.getWidth(), matrix.getHeight(), Bitmap.Config.ARGB_8888);
    }

    @Test
    public void qrscanTakesAMeshCodeAfterARejectedOne() throws Exception {
        // A plain-text QR code is refused: the scanner stays open and shows the failed hint. The
        // MAC address that follows is taken and returned verbatim.
        Dart.Reply reply = open("qrscan", null);
        show("hello", BarcodeFormat.QR_CODE);
        assertFalse(scanner.isFinishing());
        assertEquals(scanner.getString(R.string.qrcode_title_failed), hint());
        show("F8:24:41:AA:BB:CC", BarcodeFormat.QR_CODE);
        returnResult();
        assertEquals("F8:24:41:AA:BB:CC", reply.value);
    }

    @Test
    public void eachModeTakesItsOwnCodes() throws Exception {
        // The refused codes line up with the static checks tested below: engineer_qrscan takes a
        // C4:CC:37 code whose fourth byte starts with 8 but not 9.
        // full_screen_custom_qrcode_qrscan takes only the form with an ampersand.
        // yee_oauth_scan_check appears twice because it takes both a dali code and a share
        // payload.
        Object[][] modes = {
                // method, arguments, a code it refuses (or null), a code it takes, the code's format
                {"gateway_qrscan", null, "hello", "F82441AABBCC", BarcodeFormat.QR_CODE},
                {"engineer_qrscan", Map.of("platform", 2), "C4:CC:37:9A:01:02", "C4:CC:37:8A:01:02", BarcodeFormat.QR_CODE},
                {"engineer_gateway_qrscan", null, "hello", "F8:24:41:00:00:01", BarcodeFormat.QR_CODE},
                {"full_screen_custom_qrcode_qrscan", Map.of("platform", 3), "F82441AABBCC", "x&F82441AABBCC", BarcodeFormat.QR_CODE},
                {"engineer_coupan_qrscan", null, null, "hello", BarcodeFormat.QR_CODE},
                {"engineer_barcode_qrscan", null, null, "123456", BarcodeFormat.CODE_128},
                {"user_share_house_qrscan", Map.of("platform", 1, "isEnginner", false), "F82441AABBCC", PAYLOAD, BarcodeFormat.QR_CODE},
                {"yee_oauth_scan_check", null, "F82441AABBCC", "dali&42", BarcodeFormat.QR_CODE},
                {"yee_oauth_scan_check", null, "hello", PAYLOAD, BarcodeFormat.QR_CODE},
        };
        // Every row opens a new scanner from MainActivity, and the method name is the assertion
        // message, so a failure names its row.
        for (Object[] mode : modes) {
            @SuppressWarnings("unchecked")
            Dart.Reply reply = open((String) mode[0], (Map<String, Object>) mode[1]);
            if (mode[2] != null) {
                show((String) mode[2], (BarcodeFormat) mode[4]);
                // A refused code must leave the scanner open so scanning can go on.
                assertFalse((String) mode[0], scanner.isFinishing());
            }
            show((String) mode[3], (BarcodeFormat) mode[4]);
            returnResult();
            assertEquals((String) mode[0], mode[3], reply.value);
        }
    }

    @Test
    public void layoutAndColoursFollowTheCall() {
        // engineer_qrscan with platform 2 gives the discovery text and bottom panel one colour
        // scheme, and gateway_qrscan another, where tr_for_yee_device is also hidden.
        open("engineer_qrscan", Map.of("platform", 2));
        TextView discovery = scanner.findViewById(R.id.jumpToFlutterDiscoveryPage);
        assertEquals(0xFF333333, discovery.getCurrentTextColor());
        assertEquals(0xF2F5F5F5, ((android.graphics.drawable.ColorDrawable) scanner.findViewById(R.id.ll_bottom_info).getBackground()).getColor());
        open("gateway_qrscan", null);
        assertEquals(View.GONE, scanner.findViewById(R.id.tr_for_yee_device).getVisibility());
        assertEquals(0xCC000000, ((android.graphics.drawable.ColorDrawable) scanner.findViewById(R.id.ll_bottom_info).getBackground()).getColor());
    }

    @Test
    public void checksFollowTheirRules() {
        // checkQrScanResult takes a six-byte MAC with or without colons, in either case and
        // trimmed of spaces, and refuses five bytes and null. With true as the second argument, a
        // bare MAC is refused and one between ampersands is taken.
        assertTrue(QrScanActivity.checkQrScanResult("f8:24:41:aa:bb:cc", false));
        assertTrue(QrScanActivity.checkQrScanResult(" F82441AABBCC ", false));
        assertTrue(QrScanActivity.checkQrScanResult("C4:CC:37:8F:01:02", false));
        assertFalse(QrScanActivity.checkQrScanResult("C4:CC:37:9F:01:02", false));
        assertFalse(QrScanActivity.checkQrScanResult("F8:24:41:AA:BB", false));
        assertFalse(QrScanActivity.checkQrScanResult("F82441AABBCC", true));
        assertTrue(QrScanActivity.checkQrScanResult("x&F82441AABBCC&y", true));
        assertFalse(QrScanActivity.checkQrScanResult(null, false));
        // checkDaliQrScanResult needs dali& at the very start and at least one character after it.
        assertTrue(QrScanActivity.checkDaliQrScanResult("dali&1"));
        assertFalse(QrScanActivity.checkDaliQrScanResult(" dali&1"));
        assertFalse(QrScanActivity.checkDaliQrScanResult("dali&"));
        assertFalse(QrScanActivity.checkDaliQrScanResult("gw&1"));
        // A trailing newline after the Base64 is tolerated, while text that is not Base64 or is
        // null gives false rather than throwing.
        assertTrue(QrScanActivity.checkShareQrScanResult(PAYLOAD + "\n"));
        assertFalse(QrScanActivity.checkShareQrScanResult(Base64.getEncoder().encodeToString("{\"shareId\":1}".getBytes())));
        assertFalse(QrScanActivity.checkShareQrScanResult("not base64!"));
        assertFalse(QrScanActivity.checkShareQrScanResult(null));
    }

    @Test
    public void discoveryButtonAndCloseAnswerDart() {
        // The discovery button answers result_jump_to_flutter and the close button answers an
        // error with code -1, each only after returnResult.
        Dart.Reply jump = open("qrscan", null);
        scanner.findViewById(R.id.jumpToFlutterDiscoveryPage).performClick();
        returnResult();
        assertEquals("result_jump_to_flutter", jump.value);
        Dart.Reply closed = open("qrscan", null);
        scanner.findViewById(R.id.close).performClick();
        returnResult();
        assertEquals("-1", closed.errorCode);
    }

    @Test
    public void cameraStartsOnlyOnceThePermissionIsGranted() throws Exception {
        // With the camera denied, the scanner leaves its helper's camera null and asks for the
        // CAMERA permission.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        Dart.Reply reply = open("engineer_barcode_qrscan", null);
        assertNull(ReflectionHelpers.getField(scanner.getCaptureHelper(), "camera"));
        assertEquals(Manifest.permission.CAMERA, shadowOf(scanner).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Pause, grant under request code 100, then resume, as happens around a system permission
        // dialog; the camera is checked only after the resume, where it must be previewing.
        controller.pause();
        scanner.onRequestPermissionsResult(100, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        controller.resume();
        assertTrue(shadowOf((Camera) ReflectionHelpers.getField(scanner.getCaptureHelper(), "camera")).isPreviewing());
        show("123456", BarcodeFormat.CODE_128);
        returnResult();
        assertEquals("123456", reply.value);
    }

    @Test
    public void shareHousePicksAPictureFromTheGallery() throws Exception {
        // In share-house mode the discovery button becomes a gallery button whose first click asks
        // for READ_MEDIA_IMAGES under request code 101 before the picker opens.
        Dart.Reply reply = open("user_share_house_qrscan", Map.of("platform", 1, "isEnginner", false));
        TextView button = scanner.findViewById(R.id.jumpToFlutterDiscoveryPage);
        assertEquals(scanner.getString(R.string.event_to_system_photography_hint), button.getText().toString());
        button.performClick();
        assertEquals(Manifest.permission.READ_MEDIA_IMAGES, shadowOf(scanner).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        scanner.onRequestPermissionsResult(101, new String[]{Manifest.permission.READ_MEDIA_IMAGES}, new int[]{PackageManager.PERMISSION_GRANTED});
        // A blank picture holds no code, so the scanner stays open with the failed hint. The
        // second click opens the picker straight away because the permission is now held.
        pickPicture(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888));
        assertFalse(scanner.isFinishing());
        assertEquals(scanner.getString(R.string.qrcode_title_failed), hint());
        button.performClick();
        pickPicture(picture(PAYLOAD, BarcodeFormat.QR_CODE));
        returnResult();
        assertEquals(PAYLOAD, reply.value);
    }

    /**
     * Takes the ACTION_GET_CONTENT intent the scanner started, writes the picture as a PNG temp
     * file and returns that file's URI as a RESULT_OK result.
     */
    private void pickPicture(Bitmap picture) throws Exception {
        Intent picker = shadowOf(scanner).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        File file = File.createTempFile("picked", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(scanner).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    @Test
    public void torchFollowsTapsAndTheLight() {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager shadowSensors = shadowOf(sensors);
        // The light sensor must be registered before open so the scanner finds one to listen on.
        Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_LIGHT);
        shadowSensors.addSensor(sensor);
        open("qrscan", null);
        View torch = scanner.findViewById(scanner.getIvTorchId());
        Camera camera = ReflectionHelpers.getField(scanner.getCaptureHelper(), "camera");
        assertEquals(View.INVISIBLE, torch.getVisibility());
        // Trace: a reading of 45 shows the torch button, and a tap turns the flash to torch mode.
        // A reading of 100 keeps the button visible while the torch is on. A second tap turns the
        // flash off, and the next reading of 100 hides the button again.
        SensorEvent light = SensorEventBuilder.newBuilder(sensor, new float[]{45}).build();
        shadowSensors.sendSensorEventToListeners(light);
        assertEquals(View.VISIBLE, torch.getVisibility());
        torch.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        light.values[0] = 100;
        shadowSensors.sendSensorEventToListeners(light);
        assertEquals(View.VISIBLE, torch.getVisibility());
        torch.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
        shadowSensors.sendSensorEventToListeners(light);
        assertEquals(View.INVISIBLE, torch.getVisibility());
    }

    @Test
    public void legacyRegistrationScansFromTheRegistrarActivity() {
        DartExecutor messenger = new DartExecutor();
        // The listener is kept in a one-element array because the anonymous Registrar can only
        // capture effectively final locals.
        PluginRegistry.ActivityResultListener[] listener = new PluginRegistry.ActivityResultListener[1];
        QrscanPlugin.registerWith(new PluginRegistry.Registrar() {
            public BinaryMessenger messenger() {
                return messenger;
            }

            public PluginRegistry.Registrar addActivityResultListener(PluginRegistry.ActivityResultListener l) {
                listener[0] = l;
                return this;
            }

            public Activity activity() {
                return main;
            }
        });
        Dart.Reply reply = new Dart.Reply();
        // The call is sent from the Dart end of the messenger, so it reaches the handler the
        // plugin set on the Android end.
        new MethodChannel(messenger.getDartEnd(), CHANNEL).invokeMethod("qrscan", null, reply);
        assertEquals(QrScanActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // Request code 100 with RESULT_STRING in the extras is what completes the pending qrscan
        // reply.
        listener[0].onActivityResult(100, Activity.RESULT_OK, new Intent().putExtra(QrscanPlugin.RESULT_STRING, "F82441AABBCC"));
        assertEquals("F82441AABBCC", reply.value);
    }
}
