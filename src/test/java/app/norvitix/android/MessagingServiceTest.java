/*
 * Exercises NorvitixMessagingService with messages built from plain bundles, and provides helpers
 * other tests import: a set-up service, a message builder, push activation and the notification
 * manager. The tests check which messages are posted, on which channel, with what title, text
 * length and opened URL. Each starts with no activity in front, the state in which accepted
 * messages become notifications.
 */
package app.norvitix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** FCM, played by the test, hands a message to the service, which posts a notification. */
@RunWith(RobolectricTestRunner.class)
public class MessagingServiceTest {
  static final String REGISTRATION = "registration-0001";

  static NorvitixMessagingService service() {
    // Each call creates and sets up a new service instance through Robolectric.
    return Robolectric.setupService(NorvitixMessagingService.class);
  }

  /** A message as FCM delivers it: data pairs, then optional "google." keys. */
  static RemoteMessage message(String... pairs) {
    Bundle bundle = new Bundle();
    // Arguments are read as key, value pairs; an odd count throws ArrayIndexOutOfBoundsException
    // on the last key.
    for (int i = 0; i < pairs.length; i += 2) bundle.putString(pairs[i], pairs[i + 1]);
    return new RemoteMessage(bundle);
  }

  /** Push turned on as the page does it: a stored token, then a completion for the current epoch. */
  static void activate(Context context, String registrationId) {
    // The token is stored first and the epoch read afterwards, so activateIfCurrent sees both as
    // current and succeeds.
    service().onNewToken("token-1");
    assertTrue(PushState.activateIfCurrent(context, "token-1", PushState.epoch(context), registrationId));
  }

  static NotificationManager notifications() {
    return RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
  }

  static String openedUrl(Notification notification) {
    // Reads the url extra the tap intent carries, the value MainActivity checks and loads.
    return shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("notificationUrl");
  }

  @Before
  public void inBackground() {
    NorvitixApplication.setActivity(null, false);
  }

  @Test
  public void messageForTheBoundRegistrationPostsOneNotification() {
    activate(RuntimeEnvironment.getApplication(), REGISTRATION);
    // soundEnabled picks the heartbeat channel, the empty title falls back to "norvitix", and the
    // 600-character body is cut to 512.
    service().onMessageReceived(message("registrationId", REGISTRATION, "notificationId", "n-1",
        "soundEnabled", "true", "title", "", "body", "x".repeat(600), "url", "/inbox?id=7"));

    assertEquals(1, shadowOf(notifications()).size());
    Notification notification = shadowOf(notifications()).getNotification("n-1", 0);
    assertEquals("heartbeat_v1", notification.getChannelId());
    assertEquals("norvitix", notification.extras.getString(Notification.EXTRA_TITLE));
    assertEquals(512, notification.extras.getCharSequence(Notification.EXTRA_TEXT).length());
    assertEquals(UrlPolicy.ORIGIN + "/inbox?id=7", openedUrl(notification));
  }

  @Test
  public void refusedMessagesPostNothingAndBadUrlsOpenTheNotificationsPage() {
    activate(RuntimeEnvironment.getApplication(), REGISTRATION);
    // Refused: a different registration, then a message with neither a notificationId nor an FCM
    // message id.
    service().onMessageReceived(message("registrationId", "registration-other", "notificationId", "a"));
    service().onMessageReceived(message("registrationId", REGISTRATION));
    // With an activity marked foreground, even a valid message posts nothing.
    NorvitixApplication.setActivity(null, true);
    service().onMessageReceived(message("registrationId", REGISTRATION, "notificationId", "b"));
    assertEquals(0, shadowOf(notifications()).size());

    NorvitixApplication.setActivity(null, false);
    // A url on another host is not trusted and is replaced by the notifications page.
    service().onMessageReceived(message("registrationId", REGISTRATION, "notificationId", "c",
        "url", "https://evil.example/notifications"));
    // Without notificationId the FCM message id tags the notification, and without soundEnabled it
    // goes to the silent channel.
    service().onMessageReceived(message("registrationId", REGISTRATION,
        "google.message_id", "d"));
    String fallback = UrlPolicy.ORIGIN + "/notifications";
    assertEquals(fallback, openedUrl(shadowOf(notifications()).getNotification("c", 0)));
    Notification byMessageId = shadowOf(notifications()).getNotification("d", 0);
    assertEquals("silent_v1", byMessageId.getChannelId());
    assertEquals(fallback, openedUrl(byMessageId));
  }
}
