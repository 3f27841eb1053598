/*
 * Bridges Flutter to Aliyun OSS on Android through the "flutter_aliyun_oss" method channel,
 * answering getPlatformVersion, initialize and multipartUpload. Credentials come from calling back
 * into Dart with "getFederationToken" from an IO coroutine; the reply becomes an STS token
 * provider handed to success or error callbacks on the main thread. initialize builds the
 * OSSClient from that provider and starts a timer that periodically fetches new tokens and swaps
 * them into the same client. multipartUpload reads oss, so initialize must have succeeded first.
 * oss, channel, timer and refreshTask are shared across all calls.
 */
package com.example.flutter_aliyun_oss

import android.content.Context
import android.os.Build
import android.util.Log

import com.alibaba.sdk.android.oss.ClientException
import com.alibaba.sdk.android.oss.OSSClient
import com.alibaba.sdk.android.oss.ServiceException
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback
import com.alibaba.sdk.android.oss.common.OSSLog
import com.alibaba.sdk.android.oss.common.auth.OSSCredentialProvider
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider
import com.alibaba.sdk.android.oss.model.CompleteMultipartUploadResult
import com.alibaba.sdk.android.oss.model.MultipartUploadRequest

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import java.util.HashMap
import java.util.Timer
import java.util.TimerTask

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

/** FlutterAliyunOssPlugin */
class FlutterAliyunOssPlugin : FlutterPlugin, MethodChannel.MethodCallHandler {
  val TAG = "FlutterAliyunOssPlugin"

  /**
   * Set on attach and cleared on detach; the OSSClient constructor receives it.
   */
  private var applicationContext: Context? = null
  /**
   * Assigned in onAttachedToEngine and used both to receive calls and to call Dart back.
   */
  private lateinit var channel: MethodChannel
  private val timer: Timer = Timer()
  /**
   * Kept so that a repeated initialize can cancel the refresh task scheduled earlier.
   */
  private var refreshTask: TimerTask? = null

  /**
   * Assigned only in initialize's success callback; reading it earlier, from multipartUpload or a
   * refresh, throws UninitializedPropertyAccessException.
   */
  lateinit var oss: OSSClient

  /**
   * Returns at once; exactly one of success or error runs later.
   */
  private fun getFederationToken(
    success: (credentialProvider: OSSCredentialProvider) -> Unit,
    error: () -> Unit
  ): Unit {
    // Each call makes a fresh scope that nothing else keeps a reference to.
    val scope = CoroutineScope(Dispatchers.IO)

    scope.launch {
      try {
        // The Dart side must answer with a map holding accessKeyId, accessKeySecret, securityToken
        // and expiration; a null reply is an error.
        val data = invokeMethodSuspend("getFederationToken");
        if (data != null) {
          // A reply that is not a map throws ClassCastException here, which the catch below turns
          // into error().
          val dataMap: Map<String, Any?> = data as Map<String, Any?>

          Log.v(TAG, "getFederationToken dataMap： ${dataMap.keys}")

          // A missing key yields null. expiration is only logged, so timing is left to the refresh
          // timer.
          val accessKeyId = dataMap["accessKeyId"] as String?
          val accessKeySecret = dataMap["accessKeySecret"] as String?
          val securityToken = dataMap["securityToken"] as String?
          val expiration = dataMap["expiration"] as String?

          Log.e(TAG, "data accessKeyId: ${accessKeyId}, expiration: ${expiration}")

          var credentialProvider = OSSStsTokenCredentialProvider(accessKeyId, accessKeySecret, securityToken)
          // success and error run on the main thread, where a method call may be answered.
          withContext(Dispatchers.Main) { success(credentialProvider) }
        } else {
          withContext(Dispatchers.Main) { error() }
        }
      } catch(e: Exception) {
        // Error replies from Dart, which invokeMethodSuspend raises as Exception, and failed casts
        // end up here.
        Log.e(TAG, e.message ?: "")
        withContext(Dispatchers.Main) { error() }
      }
    }
  }

  /**
   * Wraps the callback-based invokeMethod so the coroutine suspends until Dart replies, then
   * resumes with the result or an exception.
   */
  private suspend fun invokeMethodSuspend(method: String, arguments: Any? = null): Any? =
          suspendCoroutine { continuation ->
            runBlocking(Dispatchers.Main) {
              channel.invokeMethod(method, arguments, object : MethodChannel.Result {
                override fun success(result: Any?) {
                  Log.d(TAG, "invokeMethodSuspend success")
                  continuation.resume(result)
                }

                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                  Log.d(TAG, "invokeMethodSuspend error")
                  // The error code and details are dropped; only the message survives.
                  continuation.resumeWithException(Exception(errorMessage))
                }

                override fun notImplemented() {
                  Log.d(TAG, "invokeMethodSuspend notImplemented")
                  continuation.resumeWithException(NotImplementedError("Method channel method $method not implemented"))
                }
              })
            }
          }

  /**
   * Used by the embedding's onAttachedToEngine. The channel name must match the one used on the
   * Dart side.
   */
  private fun onAttachedToEngine(applicationContext: Context, messenger: BinaryMessenger) {
    this.applicationContext = applicationContext
    channel = MethodChannel(messenger, "flutter_aliyun_oss")
    channel.setMethodCallHandler(this)
  }

  /**
   * Each run fetches a token and updates the existing client's credentials without rebuilding it.
   */
  private fun startRefreshToken() {
    val task: TimerTask =
            object : TimerTask() {
              override fun run() {
                Log.v(TAG, "refresh token begin")
                // Runs on the Timer thread; getFederationToken does its work on IO and calls back
                // on main.
                getFederationToken(
                  { credentialProvider ->
                    oss.updateCredentialProvider(credentialProvider)
                    Log.v(TAG, "refresh token success")
                  },
                  {
                    Log.v(TAG, "refresh token error")
                  }
                )
              }
            }
    // A later initialize replaces the refresh task that an earlier one scheduled.
    refreshTask?.cancel()
    refreshTask = task
    // 任务安排表示在与 TimerTask 实例关联的计时器上。任务将在前一个任务安排后 50 分钟执行
    timer.schedule(task, 4 * 60 * 1000L, 50 * 60 * 1000L)
  }

  override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    onAttachedToEngine(binding.getApplicationContext(), binding.getBinaryMessenger())
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    // Stops the timer thread and any pending refresh task.
    timer.cancel()
    applicationContext = null
    channel.setMethodCallHandler(null)
  }

  override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
    when(call.method) {
      "getPlatformVersion" ->
              result.success("Android ${Build.VERSION.RELEASE}")
      "initialize" -> {
        Log.v(TAG, "initialize begin")

        // Null if Dart sent no endpoint.
        val endpoint = call.argument<String>("endpoint")

        // Client creation waits for the token fetch, so result is answered asynchronously, back on
        // the main thread.
        getFederationToken(
          { credentialProvider ->
            oss = OSSClient(applicationContext, endpoint, credentialProvider)

            result.success("initialize success ${oss}")
            Log.v(TAG, "initialize success")
          },
          {
            result.error("", "initialize error data is null", "")
            Log.v(TAG, "initialize error")
          }
        )
        // Scheduled straight away, whether or not the token fetch above later succeeds.
        startRefreshToken()
      }
      "multipartUpload" -> {
        Log.v(TAG, "multipartUpload")
        // Missing string arguments become empty strings.
        val bucketName = call.argument<String>("bucketName") ?: ""
        val objectName = call.argument<String>("objectName") ?: ""
        val localFilepath = call.argument<String>("filePath") ?: ""
        // Dart sends partSize as an Int. If it is absent, the default is 10 × 1024 × 1024 =
        // 10,485,760 bytes per part.
        val partSize: Long = (call.argument<Int>("partSize"))?.toLong() ?: (10*1024*1024L)

        Log.e(TAG, "multipartUpload bucketName: ${bucketName}, objectName: ${objectName}, localFilepath: ${localFilepath},partSize: ${partSize},")

        var request = MultipartUploadRequest<MultipartUploadRequest<*>>(bucketName, objectName, localFilepath)
        request.partSize = partSize

        // 异步调用分片上传
        request.progressCallback = OSSProgressCallback { request, currentSize, totalSize ->
          OSSLog.logDebug("[testMultipartUpload] - " + currentSize + " " + totalSize, false)
          var hashMap = HashMap<String, Any>()

          // sentBytes 已传输字节数
          hashMap["sentBytes"] = currentSize
          // totalBytes 总字节数
          hashMap["totalBytes"] = totalSize
          Log.d(TAG, "currentSize: ${currentSize} totalSize: ${totalSize}")

        }
        // Returns immediately while the SDK uploads; result is answered later from one of the two
        // callbacks below.
        oss.asyncMultipartUpload(request, object :
                OSSCompletedCallback<MultipartUploadRequest<*>?, CompleteMultipartUploadResult> {
          override fun onSuccess(
                  request: MultipartUploadRequest<*>?,
                  uploadResult: CompleteMultipartUploadResult
          ) {
            // The reply is launched on Dispatchers.Main so it is sent from the main thread.
            CoroutineScope(Dispatchers.Main).launch { result.success("multipartUpload success") }
            // Logs the body returned by the server callback, if one was configured.
            OSSLog.logInfo(uploadResult.getServerCallbackReturnBody())
            Log.d(TAG, "success!")
          }

          override fun onFailure(
                  request: MultipartUploadRequest<*>?,
                  clientException: ClientException?,
                  serviceException: ServiceException?
          ) {
            // The ClientException's message is passed as error details; a service-side failure only
            // reaches the log.
            CoroutineScope(Dispatchers.Main).launch { result.error("", "multipartUpload error", clientException?.message) }
            // Null when the failure happened on the client side.
            if (serviceException != null) {
              OSSLog.logError(serviceException.rawMessage)
            }
            Log.d(TAG, "failure!")
          }
        })

      }
      else -> result.notImplemented()
    }
  }

}
