/*
 * The camera opens only once three gates hold together: hasSurface from the surface callbacks,
 * resumed from the activity's onResume and onPause, and a granted camera permission. Both
 * surfaceCreated and onResume try to open it, so either order works. Frames are pulled one at a
 * time: a one-shot preview callback hands a frame to onPreviewFrame, the single decode thread runs
 * zxing on the crop, and onDecoded on the main thread either delivers the text or arms the
 * callback again. The builder-style setters only store values, which are read at the next
 * onResume, openCamera or frame.
 */
package com.drasanex.iot.qrscan;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.drasanex.iot.qrscan.camera.FrontLightMode;
import com.drasanex.iot.qrscan.util.CodeUtils;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.PlanarYUVLuminanceSource;

import java.util.Collection;
import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the camera behind the scanning screen: opens android.hardware.Camera on the layout's
 * SurfaceView once the camera permission is granted, decodes its preview frames with zxing off the
 * main thread and hands each text to the activity's onResultCallback on the main thread. It also
 * drives the torch, by its control or by the light sensor.
 */
public class CaptureHelper implements SurfaceHolder.Callback, Camera.PreviewCallback, SensorEventListener {
    private static final String TAG = "CaptureHelper";

    private final CaptureActivity activity;
    private final SurfaceView surfaceView;
    private final ViewfinderView viewfinderView;
    private final View ivTorch;
    private final SensorManager sensorManager;
    /**
     * Copied for each frame in onPreviewFrame, so a decodeHint call made meanwhile never reaches a
     * decode already on the executor.
     */
    private final Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
    /**
     * One thread, so frames are decoded in order and never two at once.
     */
    private final ExecutorService decodeExecutor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private ToneGenerator toneGenerator;
    private Camera camera;
    /**
     * Degrees by which the display turns the preview; set in openCamera and used by
     * framingRectInPreview.
     */
    private int cameraRotation;
    private boolean hasSurface;
    private boolean resumed;
    private boolean torchOn;

    private boolean playBeep;
    private boolean vibrate;
    private boolean supportVerticalCode;
    private FrontLightMode frontLightMode = FrontLightMode.OFF;
    /**
     * Two thresholds rather than one, so readings between them leave the torch control as it is.
     */
    private float tooDarkLux = 45f;
    private float brightEnoughLux = 100f;
    private boolean continuousScan;
    private boolean supportLuminanceInvert;
    private boolean fullScreenScan;

    CaptureHelper(CaptureActivity activity, SurfaceView surfaceView, ViewfinderView viewfinderView, View ivTorch) {
        this.activity = activity;
        this.surfaceView = surfaceView;
        this.viewfinderView = viewfinderView;
        this.ivTorch = ivTorch;
        sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        surfaceView.getHolder().addCallback(this);
        // Toggles from the stored torchOn; setTorch does nothing while no camera is open.
        ivTorch.setOnClickListener(v -> setTorch(!torchOn));
    }

    /**
     * Each setter stores its value and returns this so calls can be chained.
     */
    public CaptureHelper playBeep(boolean playBeep) {
        this.playBeep = playBeep;
        return this;
    }

    public CaptureHelper vibrate(boolean vibrate) {
        this.vibrate = vibrate;
        return this;
    }

    /** Also tries each frame turned a quarter, for bar codes that stand upright. */
    public CaptureHelper supportVerticalCode(boolean supportVerticalCode) {
        this.supportVerticalCode = supportVerticalCode;
        return this;
    }

    public CaptureHelper decodeFormats(Collection<BarcodeFormat> decodeFormats) {
        // Stored as zxing's POSSIBLE_FORMATS hint, e.g. DecodeFormatManager.QR_CODE_FORMATS to
        // read QR codes only.
        return decodeHint(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
    }

    public CaptureHelper frontLightMode(FrontLightMode frontLightMode) {
        this.frontLightMode = frontLightMode;
        return this;
    }

    /** In AUTO light mode, at or below this light the torch control comes up. */
    public CaptureHelper tooDarkLux(float tooDarkLux) {
        this.tooDarkLux = tooDarkLux;
        return this;
    }

    /** In AUTO light mode, at or above this light the torch control goes away unless the torch is on. */
    public CaptureHelper brightEnoughLux(float brightEnoughLux) {
        this.brightEnoughLux = brightEnoughLux;
        return this;
    }

    /** Goes on scanning after each decoded text. */
    public CaptureHelper continuousScan(boolean continuousScan) {
        this.continuousScan = continuousScan;
        return this;
    }

    /** Also tries each frame with its light and dark swapped. */
    public CaptureHelper supportLuminanceInvert(boolean supportLuminanceInvert) {
        this.supportLuminanceInvert = supportLuminanceInvert;
        return this;
    }

    public CaptureHelper framingRectRatio(float framingRectRatio) {
        // The viewfinder's ratio moves both the drawn frame and the crop that framingRectInPreview
        // hands to the decoder.
        viewfinderView.setFramingRectRatio(framingRectRatio);
        return this;
    }

    public CaptureHelper decodeHint(DecodeHintType type, Object value) {
        hints.put(type, value);
        return this;
    }

    /** Decodes the whole frame instead of the viewfinder's frame only. */
    public CaptureHelper fullScreenScan(boolean fullScreenScan) {
        this.fullScreenScan = fullScreenScan;
        return this;
    }

    void onResume() {
        // Set before openCamera, whose gate requires it.
        resumed = true;
        openCamera();
        // The light sensor is used only in AUTO mode, and getDefaultSensor gives null on a device
        // without one.
        Sensor light = frontLightMode == FrontLightMode.AUTO ? sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT) : null;
        if (light != null) {
            sensorManager.registerListener(this, light, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    void onPause() {
        // Cleared first so a surfaceCreated arriving while paused cannot reopen the camera.
        resumed = false;
        sensorManager.unregisterListener(this);
        closeCamera();
    }

    void onDestroy() {
        // Interrupts the decode thread; a decode that still posts its result finds camera null,
        // since onPause closed it, and onDecoded drops it.
        decodeExecutor.shutdownNow();
        if (toneGenerator != null) {
            toneGenerator.release();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        hasSurface = true;
        openCamera();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        hasSurface = false;
        closeCamera();
    }

    private void openCamera() {
        // Returns early unless no camera is open yet, the surface exists, the helper is resumed
        // and the permission is granted; e.g. surfaceCreated before onResume returns here, and
        // onResume opens the camera later.
        if (camera != null || !hasSurface || !resumed || ContextCompat.checkSelfPermission(activity,
                Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        try {
            camera = Camera.open(0);
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(0, info);
            // getRotation gives 0 to 3 quarter turns, turned into degrees.
            int displayDegrees = activity.getWindowManager().getDefaultDisplay().getRotation() * 90;
            // Adding 360 keeps the value non-negative: orientation 90 at rotation 0 gives 90, and
            // orientation 0 at rotation 3 gives (0 - 270 + 360) % 360 = 90.
            cameraRotation = (info.orientation - displayDegrees + 360) % 360;
            camera.setDisplayOrientation(cameraRotation);
            camera.setPreviewDisplay(surfaceView.getHolder());
            camera.startPreview();
            // In AUTO mode the control's visibility is left to onSensorChanged.
            if (frontLightMode != FrontLightMode.AUTO) {
                ivTorch.setVisibility(View.VISIBLE);
            }
            if (frontLightMode == FrontLightMode.ON) {
                setTorch(true);
            }
            // Armed last, once preview and torch are set up; each frame disarms it, so one frame
            // at a time reaches onPreviewFrame.
            camera.setOneShotPreviewCallback(this);
        } catch (Exception e) {
            Log.e(TAG, "the camera could not be started", e);
            // Releases a camera that opened before the failure and leaves camera null, so a later
            // gate pass can try again.
            closeCamera();
        }
    }

    private void closeCamera() {
        if (camera != null) {
            // The callback is cleared before release so no new frame is requested for this helper.
            camera.setOneShotPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
            // The released camera's torch is off, so the state and the control's selection are
            // reset to match.
            torchOn = false;
            ivTorch.setSelected(false);
        }
    }

    private void setTorch(boolean on) {
        if (camera == null) {
            return;
        }
        // Reads, changes and writes back the camera's parameters; torchOn and the control follow
        // only once setParameters has returned.
        Camera.Parameters parameters = camera.getParameters();
        parameters.setFlashMode(on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
        camera.setParameters(parameters);
        torchOn = on;
        ivTorch.setSelected(on);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float lux = event.values[0];
        // With the defaults, 30 lux shows the control, 150 lux hides it unless the torch is on,
        // and 70 lux changes nothing.
        if (lux <= tooDarkLux) {
            ivTorch.setVisibility(View.VISIBLE);
        } else if (lux >= brightEnoughLux && !torchOn) {
            ivTorch.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        Camera.Size size = camera.getParameters().getPreviewSize();
        // Full-screen scanning decodes the whole preview; otherwise only the viewfinder's frame,
        // turned into preview coordinates, is decoded.
        Rect rect = fullScreenScan ? new Rect(0, 0, size.width, size.height) : framingRectInPreview(size.width, size.height);
        Map<DecodeHintType, Object> frameHints = new EnumMap<>(hints);
        // The flags, hints and rect are fixed here before the hand-off, so the executor decodes
        // with the settings in force for this frame.
        boolean invert = supportLuminanceInvert;
        boolean vertical = supportVerticalCode;
        decodeExecutor.execute(() -> {
            // The source reads the luma plane of the frame's bytes, cropped to rect, without
            // mirroring.
            LuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
                    rect.left, rect.top, rect.width(), rect.height(), false);
            String text = CodeUtils.decode(source, frameHints);
            // Tries the plain crop, then its inverse, then the crop turned a quarter; the first
            // text found wins and later tries are skipped. The turn uses the plain crop, not the
            // inverse.
            if (text == null && invert) {
                text = CodeUtils.decode(source.invert(), frameHints);
            }
            if (text == null && vertical) {
                text = CodeUtils.decode(turn(source), frameHints);
            }
            String result = text;
            // Posted to the main thread so onDecoded touches the camera and views there; a null
            // result is posted too, so the callback is armed again.
            mainHandler.post(() -> onDecoded(result));
        });
    }

    private void onDecoded(String text) {
        // No camera means it was closed after this frame, so the result is dropped and nothing is
        // re-armed.
        if (camera == null) {
            return;
        }
        if (text != null) {
            if (playBeep) {
                if (toneGenerator == null) {
                    toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, 80);
                }
                toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP, 150);
            }
            if (vibrate) {
                ((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(200);
            }
            // The return value is not used.
            activity.onResultCallback(text);
            // camera is checked again since it may have been closed during onResultCallback;
            // without continuous scanning, scanning stops after the first text.
            if (!continuousScan || camera == null) {
                return;
            }
        }
        // Reached on a frame with no code, or after a text in continuous scanning; asks for the
        // next frame.
        camera.setOneShotPreviewCallback(this);
    }

    /** The viewfinder's frame in preview coordinates, through the camera's rotation. */
    private Rect framingRectInPreview(int width, int height) {
        Rect frame = viewfinderView.getFramingRect();
        float viewWidth = viewfinderView.getWidth();
        float viewHeight = viewfinderView.getHeight();
        // Normalised to 0..1 of the view, so the frame can be scaled to any preview size.
        float[] f = {frame.left / viewWidth, frame.top / viewHeight, frame.right / viewWidth, frame.bottom / viewHeight};
        // The display shows the preview turned clockwise by cameraRotation; undo one quarter at a time.
        for (int quarter = 0; quarter < cameraRotation / 90; quarter++) {
            // Each step maps left, top, right, bottom to top, 1-right, bottom, 1-left. With
            // cameraRotation 90 and f = {0.2, 0.1, 0.8, 0.4}, one step gives {0.1, 0.2, 0.4, 0.8},
            // which a 640x480 preview turns into Rect(64, 96, 256, 384).
            f = new float[]{f[1], 1 - f[2], f[3], 1 - f[0]};
        }
        return new Rect((int) (f[0] * width), (int) (f[1] * height), (int) (f[2] * width), (int) (f[3] * height));
    }

    /** The source turned a quarter clockwise. */
    private static LuminanceSource turn(LuminanceSource source) {
        // A pixel at (x, y) of a width-by-height source goes to row x, column height-1-y of a
        // height-wide result. With width 3 and height 2, the top-left pixel lands at index 1, the
        // right end of the new 2-wide first row.
        int width = source.getWidth();
        int height = source.getHeight();
        byte[] in = source.getMatrix();
        byte[] out = new byte[in.length];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                out[x * height + (height - 1 - y)] = in[y * width + x];
            }
        }
        // Width and height swap; the whole array is the image, so the crop starts at 0, 0.
        return new PlanarYUVLuminanceSource(out, height, width, 0, 0, height, width, false);
    }
}
