/*
 * Runs MainActivity under Robolectric as one JUnit test and replays the calls given in the calls
 * property through Dart's helpers, printing each reply. OssServer is brought up first and stopped
 * last, and answerToken is installed before any call so the OSS channel always has a handler.
 * After each call it takes the next started activity, builds it as a QrScanActivity with a
 * surface, feeds it frames of the picture or closes it, and passes its result back; then it takes
 * the next started service and runs it. Only then does it wait for the reply, so a reply that
 * comes after the scanner's result is back is still caught.
 */
package com.drasanex.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.drasanex.drasanex_commercial_iot.MainActivity;
import com.drasanex.iot.qrscan.QrScanActivity;
import com.drasanex.iot.qrscan.R;
import com.drasanex.iot.qrscan.ViewfinderView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import oss.OssServer;

/**
 * The app's start: MainActivity under Robolectric, with this class playing the Dart side and the
 * device. It sends each call of -Dcalls ("CHANNEL METHOD key=value,key=value; ..."), answers
 * getFederationToken with the token of the OSS stand-in it brings up on -Doss.port (8990), prints
 * every reply, and names any activity or service a call starts (and runs the service). A scanner it starts gets -Dpicture (a PNG of a
 * code) as its camera's preview frames; with no picture, the person closes it.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /**
     * The same value goes to OssServer and to answerToken, so the token the app is handed matches
     * the one the server is given.
     */
    public static final String TOKEN = "start-security-token";

    @Test
    public void start() throws Exception {
        // Integer.getInteger falls back to 8990 when oss.port is unset or not a number; files go
        // under oss.folder, which defaults to target/oss.
        OssServer oss = new OssServer(Integer.getInteger("oss.port", 8990), new File(System.getProperty("oss.folder", "target/oss")), TOKEN);
        // Granted before the activity exists, so CaptureHelper's permission check in openCamera
        // passes when a scanner starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // setup() takes the activity through create, start and resume, which configures the engine
        // and registers the plugins.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        answerToken(activity, TOKEN);
        String path = System.getProperty("picture");
        // A missing property or a file BitmapFactory cannot read leaves picture null; then no
        // frame is shown and the close control is clicked.
        Bitmap picture = path == null ? null : BitmapFactory.decodeFile(path);
        // With no calls property the split yields one empty line, which splits to a single word
        // and is skipped.
        for (String line : System.getProperty("calls", "").split(";")) {
            // The limit of 3 keeps the argument text whole: "ch m a=1, b=2" gives ch, m and "a=1,
            // b=2".
            String[] words = line.trim().split("\\s+", 3);
            if (words.length < 2) {
                continue;
            }
            // The reply may still be empty here; it is awaited only after the started activity and
            // service are handled.
            Dart.Reply reply = Dart.call(activity, words[0], words[1], words.length > 2 ? arguments(words[2]) : null);
            // getNextStartedActivity takes the intent off the shadow's queue, so each started
            // activity is handled once; startScanner builds a QrScanActivity from it whatever its
            // component.
            Intent started = shadowOf(activity).getNextStartedActivity();
            if (started != null) {
                System.out.println("started " + started.getComponent().getClassName());
                QrScanActivity scanner = startScanner(started).get();
                // At most ten frames, stopping as soon as the scanner is finishing; a null picture
                // skips the loop.
                for (int frame = 0; picture != null && frame < 10 && !scanner.isFinishing(); frame++) {
                    showToCamera(scanner, picture);
                }
                // A scanner still open after the frames is closed by its close control before its
                // result is passed on.
                if (!scanner.isFinishing()) {
                    scanner.findViewById(R.id.close).performClick();
                }
                returnResult(activity, started, scanner);
            }
            Intent service = shadowOf(activity).getNextStartedService();
            if (service != null) {
                // The class comes from the intent's component name and must be a Service; it is
                // created and sent one start command with flags 0 and start id 1.
                Service running = Robolectric.buildService(Class.forName(service.getComponent().getClassName())
                        .asSubclass(Service.class), service).create().startCommand(0, 1).get();
                // Null when the service never went to the foreground, and then only its name is
                // printed.
                Notification notification = shadowOf(running).getLastForegroundNotification();
                System.out.println("started service " + service.getComponent().getClassName() + (notification == null ? ""
                        : ", in the foreground: " + notification.extras.getString(Notification.EXTRA_TITLE)));
            }
            // Runs the main looper for up to ten seconds; Reply.toString prints "no reply" if
            // nothing came by then.
            Dart.await(reply, 10);
            System.out.println(line.trim() + " -> " + reply);
        }
        oss.stop();
    }

    /** Answers getFederationToken on the OSS channel's Dart end with this security token. */
    public static void answerToken(MainActivity activity, String securityToken) {
        // The handler ignores call.method and answers every call on this channel with the same
        // map.
        Dart.channel(activity, "flutter_aliyun_oss").setMethodCallHandler((call, result) -> {
            Map<String, Object> token = new HashMap<>();
            token.put("accessKeyId", "start-key");
            token.put("accessKeySecret", "start-secret");
            token.put("securityToken", securityToken);
            token.put("expiration", "2099-01-01T00:00:00Z");
            result.success(token);
        });
    }

    /** Starts the scanner with its intent and gives it a camera with a surface. */
    public static ActivityController<QrScanActivity> startScanner(Intent intent) {
        // Robolectric's camera needs info for id 0 before openCamera can call Camera.open(0) and
        // getCameraInfo(0); a default CameraInfo has orientation 0.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        // setup() resumes the scanner, but its camera stays closed until the surface exists.
        ActivityController<QrScanActivity> controller = Robolectric.buildActivity(QrScanActivity.class, intent).setup();
        SurfaceView surfaceView = controller.get().findViewById(R.id.surfaceView);
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) shadowOf(surfaceView)).getFakeSurfaceHolder();
        // Calling surfaceCreated on every registered callback, CaptureHelper among them, sets its
        // hasSurface and, as it is already resumed, opens the camera.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        return controller;
    }

    /** Hands the scanner's result to the activity that started it, as Android does once it finishes. */
    public static void returnResult(MainActivity activity, Intent started, QrScanActivity scanner) {
        // Uses the result code and intent the scanner set; receiveResult delivers them to the
        // activity's onActivityResult.
        shadowOf(activity).receiveResult(started, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
    }

    /** Hands the camera one preview frame (NV21) showing the picture inside the scan frame. */
    public static void showToCamera(QrScanActivity scanner, Bitmap picture) {
        // CaptureHelper keeps its camera in a private field, read here by reflection.
        Camera camera = ReflectionHelpers.getField(scanner.getCaptureHelper(), "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        ViewfinderView finder = scanner.findViewById(R.id.viewfinderView);
        Rect frame = finder.getFramingRect();
        // The frame is mapped from view to preview coordinates with no quarter turns, which
        // matches framingRectInPreview only when cameraRotation is 0. With a 640x480 preview, a
        // 1080x1920 view and a 200x200 picture, the frame is 378 square at (351, 189) and scale is
        // min(1.12, 0.4725), so a 94x94 image goes at left 273, top 47.
        float scaleX = (float) size.width / finder.getWidth();
        float scaleY = (float) size.height / finder.getHeight();
        float scale = Math.min(frame.width() * scaleX / picture.getWidth(), frame.height() * scaleY / picture.getHeight());
        int width = (int) (picture.getWidth() * scale);
        int height = (int) (picture.getHeight() * scale);
        int left = (int) (frame.centerX() * scaleX) - width / 2;
        int top = (int) (frame.centerY() * scaleY) - height / 2;
        int[] pixels = new int[picture.getWidth() * picture.getHeight()];
        picture.getPixels(pixels, 0, picture.getWidth(), 0, 0, picture.getWidth(), picture.getHeight());
        // NV21 is a full-size luma plane followed by interleaved chroma at a quarter of the
        // pixels, hence 3/2 bytes per pixel; chroma 128 is neutral and luma 255 white, so the
        // frame starts plain white.
        byte[] nv21 = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(nv21, (byte) 128);
        Arrays.fill(nv21, 0, size.width * size.height, (byte) 255);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Nearest-neighbour sampling: row y of the scaled image reads picture row
                // y*pictureHeight/height, and column x reads x*pictureWidth/width.
                int pixel = pixels[y * picture.getHeight() / height * picture.getWidth() + x * picture.getWidth() / width];
                // Only luma is written, with the BT.601 weights 0.299, 0.587 and 0.114 scaled by
                // 1000, so the picture ends up grey on white.
                nv21[(top + y) * size.width + left + x] = (byte) ((Color.red(pixel) * 299 + Color.green(pixel) * 587 + Color.blue(pixel) * 114) / 1000);
            }
        }
        ShadowCamera shadowCamera = shadowOf(camera);
        // Delivers the bytes to the callback the camera holds, CaptureHelper's onPreviewFrame,
        // which hands the decode to its executor.
        shadowCamera.invokePreviewCallback(nv21);
        // A one-shot callback is spent by its frame; the scanner asks again once it has decoded.
        camera.setOneShotPreviewCallback(null);
        // Idles the main looper until the scanner finishes or a callback is set again, as
        // onDecoded does after a frame with no code or in continuous scanning; this reads the
        // shadow's private previewCallback field.
        Dart.until(() -> scanner.isFinishing() || ReflectionHelpers.getField(shadowCamera, "previewCallback") != null, 10);
    }

    /**
     * Turns "id=7, on=true, name=x" into id=7, on=true and name=x as an Integer, a Boolean and a
     * String. A pair with no '=' throws ArrayIndexOutOfBoundsException, digits beyond int range
     * throw NumberFormatException, and a value cannot hold a comma.
     */
    private static Map<String, Object> arguments(String text) {
        Map<String, Object> arguments = new HashMap<>();
        for (String pair : text.split(",")) {
            String[] keyAndValue = pair.trim().split("=", 2);
            String value = keyAndValue[1];
            arguments.put(keyAndValue[0], value.matches("-?\\d+") ? (Object) Integer.valueOf(value)
                    : value.equals("true") || value.equals("false") ? (Object) Boolean.valueOf(value) : value);
        }
        return arguments;
    }
}
