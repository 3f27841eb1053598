package com.drasanex.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.drasanex.drasanex_commercial_iot.MainActivity;

import io.flutter.plugin.common.MethodChannel;

import java.util.function.BooleanSupplier;

/** Plays the Dart side: sends calls on the Dart end of MainActivity's engine and keeps the replies. */
public final class Dart {
    /**
     * Only static helpers; nothing holds state between calls.
     */
    private Dart() {
    }

    /** What came back for one call: a value, an error, notImplemented, or nothing yet. */
    public static final class Reply implements MethodChannel.Result {
        public boolean came;
        public Object value;
        public String errorCode;
        public String errorMessage;
        public boolean notImplemented;
        public Object details;
        /** Whether the reply came on the main thread, the only one on which the engine takes it. */
        public boolean onMainThread;

        /**
         * Every outcome passes through here, so came and onMainThread are set however the call
         * ends.
         */
        private void come() {
            came = true;
            onMainThread = Looper.myLooper() == Looper.getMainLooper();
        }

        @Override
        public void success(Object result) {
            come();
            value = result;
        }

        @Override
        public void error(String code, String message, Object details) {
            come();
            errorCode = code;
            errorMessage = message;
            this.details = details;
        }

        @Override
        public void notImplemented() {
            come();
            notImplemented = true;
        }

        @Override
        public String toString() {
            if (!came) {
                return "no reply";
            }
            if (notImplemented) {
                return "notImplemented";
            }
            // errorCode alone decides, so an error sent with a null code prints as a success.
            return errorCode != null ? "error " + errorCode + ": " + errorMessage : "success: " + value;
        }
    }

    /** Runs the main looper until done holds or the seconds have passed, as the app would run. */
    public static void until(BooleanSupplier done, int seconds) {
        // seconds * 1000L widens to long before multiplying, so large timeouts do not overflow
        // int.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            // Each pass runs the main looper's queued work, where replies and posted decode
            // results land. The 10 ms sleep lets other threads post more.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Keeps the interrupt flag and stops waiting, so the reply may still read "no
                // reply".
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /**
     * Returns the reply even when nothing came in time, so check came or its toString.
     */
    public static Reply await(Reply reply, int seconds) {
        until(() -> reply.came, seconds);
        return reply;
    }

    public static MethodChannel channel(MainActivity activity, String name) {
        // Messages sent on the Dart end reach the handlers that MainActivity's plugins set on the
        // engine, and replies come back here.
        return new MethodChannel(activity.getFlutterEngine().getDartExecutor().getDartEnd(), name);
    }

    /**
     * The reply fills in later, once the main looper runs. Pass it to await.
     */
    public static Reply call(MainActivity activity, String channel, String method, Object arguments) {
        Reply reply = new Reply();
        channel(activity, channel).invokeMethod(method, arguments, reply);
        return reply;
    }
}
