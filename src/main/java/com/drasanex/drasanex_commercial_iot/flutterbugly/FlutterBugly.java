/*
 * Forwards errors reported from the Flutter side to Bugly crash reporting over a method channel.
 * Attaching to the engine creates the channel and registers a fresh handler instance, and
 * detaching unregisters it. The channel sits in a static field, so all instances share it. Only
 * "reportFlutterErrorOrException" is handled; any other method name gets a not-implemented reply.
 */
package com.drasanex.drasanex_commercial_iot.flutterbugly;

import androidx.annotation.NonNull;

import com.tencent.bugly.crashreport.CrashReport;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;

public class FlutterBugly implements FlutterPlugin, MethodChannel.MethodCallHandler {

    public static String CHANNEL = "drasanexIot/method";

    static MethodChannel channel;

    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding binding) {
        channel = new MethodChannel(binding.getBinaryMessenger(), CHANNEL);
        channel.setMethodCallHandler(new FlutterBugly());
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        if (channel != null) {
            channel.setMethodCallHandler(null);
        }
        channel = null;
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        final String method = call.method;
        if ("reportFlutterErrorOrException".equals(method)) {
            // The arguments must be a map whose "detail" and "stacktrace" entries are strings;
            // they become the exception message and stack, and the whole map is attached as extra
            // data.
            HashMap params = (HashMap) call.arguments;
            CrashReport.postException(  /**异常上报*/
                    4, /**错误类型*/
                    "flutterExceptionOrError", /**自定义错误类名即可*/
                    (String) params.get("detail"), /**错误信息*/
                    (String) params.get("stacktrace"), /**错误的堆栈*/
                    params /**附加数据*/
            );
            result.success("ok");
        } else {
            result.notImplemented();
        }
    }
}
