/*
 * Foreground service whose only job here is to post an ongoing, low-importance notification when
 * started and to ask the system to restart it if it is killed. Binding is not supported, so it is
 * used only through start and stop requests.
 */
package com.drasanex.drasanex_commercial_iot.socket;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

public class UploadAudiosService extends Service {

  /**
   * Called only behind the Android O check, because NotificationChannel exists from API 26 onward.
   * Creating a channel whose id already exists does not add a second channel.
   */
  private Notification createNotification() {
    NotificationChannel channel = new NotificationChannel("upload_audios", "uploading audios", NotificationManager.IMPORTANCE_LOW);
    NotificationManager service = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    service.createNotificationChannel(channel);
    return new NotificationCompat.Builder(this, "upload_audios").setContentTitle("Uploading audios").setAutoCancel(true).setCategory(Notification.CATEGORY_SERVICE).setOngoing(true).setPriority(3).build();
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      startForeground(101, createNotification());
    }
    // START_STICKY asks the system to recreate the service after killing it, which calls
    // onStartCommand again, possibly with a null intent that this method never reads.
    return START_STICKY;
  }
}
