/*
 * Wraps zxing decoding of a luminance source, used by CaptureHelper for camera frames and by
 * analyzeBitmap for a picture file, and converts between px and dp by the display density. decode
 * turns zxing's ReaderException into null, and analyzeBitmap turns that null into a call to
 * onAnalyzeFailed.
 */
package com.drasanex.iot.qrscan.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;

import java.util.EnumMap;
import java.util.Map;

public final class CodeUtils {
    /** The longest side a picture is decoded at; larger ones are sampled down. */
    private static final int MAX_PICTURE_SIDE = 1024;

    public interface AnalyzeCallback {
        /**
         * analyzeBitmap calls exactly one of these, on its calling thread.
         */
        void onAnalyzeSuccess(Bitmap mBitmap, String result);

        void onAnalyzeFailed();
    }

    private CodeUtils() {
    }

    public static int px2dip(Context context, float px) {
        // Adding 0.5 before truncating rounds to the nearest: 100 px at density 3 gives 33.8, so
        // 33 dp.
        return (int) (px / context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int dip2px(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /** The text of the code in source, or null when zxing finds none. */
    public static String decode(LuminanceSource source, Map<DecodeHintType, ?> hints) {
        try {
            // A new reader on each call, so decodes on different threads share no reader;
            // ReaderException covers both a code not found and one that fails its checks.
            return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source)), hints).getText();
        } catch (ReaderException e) {
            return null;
        }
    }

    /** Decodes the code in the image file at path, of any format zxing reads. */
    public static void analyzeBitmap(String path, AnalyzeCallback analyzeCallback) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the size; the second decodes the pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // Integer division: 4000x3000 gives 3, and a longest side below 2048 gives 1. An
        // unreadable file reports no size, giving 1, and the second decode then returns null, so
        // onAnalyzeFailed is called.
        options.inSampleSize = Math.max(1, Math.max(options.outWidth, options.outHeight) / MAX_PICTURE_SIDE);
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        String result = null;
        if (bitmap != null) {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            int[] pixels = new int[width * height];
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
            Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
            // TRY_HARDER spends more time on the single still picture.
            hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
            result = decode(new RGBLuminanceSource(width, height, pixels), hints);
        }
        if (result != null) {
            analyzeCallback.onAnalyzeSuccess(bitmap, result);
        } else {
            analyzeCallback.onAnalyzeFailed();
        }
    }
}
