/*
 * Stores refreshed Firebase tokens, queuing an upload and telling the visible activity only when
 * the token changed and push is enabled. Data messages become system notifications only for an
 * accepted registrationId while the app is in the background.
 */
package app.norvitix.android;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;

import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public final class NorvitixMessagingService extends FirebaseMessagingService {
  @Override
  public void onNewToken(String token) {
    // Compare before storing, because setToken replaces what token() returns.
    boolean unchanged = token.equals(PushState.token(this));
    PushState.setToken(this, token);
    if (!unchanged && PushState.enabled(this)) {
      TokenRefreshWorker.enqueue(this);
      NorvitixApplication.notifyTokenChanged();
    }
  }

  @Override
  public void onMessageReceived(RemoteMessage message) {
    Map<String, String> data = message.getData();
    // Drops messages for other registrations, and drops every message while the app is visible.
    if (!PushState.accepts(this, data.get("registrationId")) || NorvitixApplication.isForeground()) {
      return;
    }
    if (!NotificationManagerCompat.from(this).areNotificationsEnabled()) return;
    String url = UrlPolicy.internalUrl(data.get("url"));
    // A url that UrlPolicy.internalUrl turns into null falls back to the notifications page on the
    // same origin.
    if (url == null) url = UrlPolicy.ORIGIN + "/notifications";
    String id = data.get("notificationId");
    // The id becomes the notify tag, so a repeated notificationId replaces the earlier
    // notification; with neither id nothing is shown.
    if (id == null || id.isEmpty()) id = message.getMessageId();
    if (id == null) return;
    NotificationChannels.create(this);
    // Only the exact string "true" picks the sound channel.
    String channel = "true".equals(data.get("soundEnabled"))
        ? "heartbeat_v1" : "silent_v1";
    Intent intent = new Intent(this, MainActivity.class)
        .setAction("app.norvitix.android.OPEN_NOTIFICATION")
        .setData(Uri.parse("norvitix-notification://open/" + Uri.encode(id)))
        .putExtra("notificationUrl", url)
        .putExtra("registrationId", data.get("registrationId"))
        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    PendingIntent pending = PendingIntent.getActivity(this, 0, intent,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    Notification notification = new Notification.Builder(this, channel)
        .setSmallIcon(R.drawable.ic_notification)
        .setContentTitle(bounded(data.get("title"), "norvitix", 128))
        .setContentText(bounded(data.get("body"), "Open norvitix to check it.", 512))
        .setContentIntent(pending)
        .setAutoCancel(true)
        .setVisibility(Notification.VISIBILITY_PRIVATE)
        .setCategory(Notification.CATEGORY_SOCIAL)
        .build();
    try {
      // Re-check under the lock so a registration revoked meanwhile shows nothing.
      synchronized (PushState.class) {
        if (PushState.accepts(this, data.get("registrationId"))) {
          getSystemService(NotificationManager.class).notify(id, 0, notification);
        }
      }
    } catch (SecurityException ignored) {
    }
  }

  /**
   * Example: a 600-character body keeps its first 512 characters, and an empty title becomes
   * "norvitix".
   */
  private static String bounded(String value, String fallback, int maximum) {
    if (value == null || value.isEmpty()) return fallback;
    return value.length() <= maximum ? value : value.substring(0, maximum);
  }
}
