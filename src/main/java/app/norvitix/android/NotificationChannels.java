/*
 * Registers two notification channels in one call: a high-importance one that plays a sound
 * bundled as a raw resource, and a default-importance one with no sound.
 */
package app.norvitix.android;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.media.AudioAttributes;
import android.net.Uri;

import java.util.Arrays;

/** The two channels the messaging service posts to. Creating an existing channel changes nothing. */
final class NotificationChannels {
  private NotificationChannels() {}

  static void create(Context context) {
    NotificationChannel heartbeat = new NotificationChannel(
        "heartbeat_v1", "Notifications with sound", NotificationManager.IMPORTANCE_HIGH);
    // The sound is addressed by an android.resource URI built from this package's name and the raw
    // resource id, and is tagged with notification usage and sonification content.
    heartbeat.setSound(
        Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName()
            + "/" + R.raw.heartbeat),
        new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build());
    NotificationChannel silent = new NotificationChannel(
        "silent_v1", "Silent notifications", NotificationManager.IMPORTANCE_DEFAULT);
    // Null clears the channel's sound; without it a default-importance channel would play the
    // system's default notification sound.
    silent.setSound(null, null);
    context.getSystemService(NotificationManager.class)
        .createNotificationChannels(Arrays.asList(heartbeat, silent));
  }
}
