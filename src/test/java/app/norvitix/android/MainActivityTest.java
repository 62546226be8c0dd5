/*
 * Drives MainActivity under Robolectric with a test WorkManager, reusing MessagingServiceTest's
 * helpers to store tokens, activate push and post notifications. The tests reach the activity
 * through Robolectric shadows: the WebViewClient for link routing, the intents saved behind posted
 * notifications for taps, and the registered JavaScript interface object to act as the page. Each
 * test starts with no activity registered as foreground, so the messaging service handles messages
 * as in the background.
 */
package app.norvitix.android;

import static app.norvitix.android.AppStartTest.webViewOf;
import static app.norvitix.android.MessagingServiceTest.REGISTRATION;
import static app.norvitix.android.MessagingServiceTest.activate;
import static app.norvitix.android.MessagingServiceTest.message;
import static app.norvitix.android.MessagingServiceTest.notifications;
import static app.norvitix.android.MessagingServiceTest.service;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Link routing, notification taps, token-change notices, and the page, played by the test through
 * the WebView's interface object, turning push on and off.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  private final Application app = RuntimeEnvironment.getApplication();

  @Before
  public void setUp() {
    // Clears any activity a previous test left registered, so messages are handled as in the
    // background.
    NorvitixApplication.setActivity(null, false);
    // Installs WorkManager's test version so refresh work can be enqueued and inspected in this
    // process.
    WorkManagerTestInitHelper.initializeTestWorkManager(app);
  }

  /**
   * Recovers the Intent saved in the content PendingIntent of the notification posted under this
   * tag with id 0, which is what a tap would deliver.
   */
  private static Intent tapped(String notificationId) {
    return shadowOf(shadowOf(notifications()).getNotification(notificationId, 0).contentIntent)
        .getSavedIntent();
  }

  /**
   * Fetches the object registered under the name the page uses, so the test calls the bridge
   * methods directly as the page's JavaScript would.
   */
  private static MainActivity.PushBridge page(ActivityController<MainActivity> controller) {
    return (MainActivity.PushBridge)
        shadowOf(webViewOf(controller.get())).getJavascriptInterface("NorvitixAndroid");
  }

  /**
   * Unique work is looked up by name, so the list keeps one entry as long as enqueueing keeps the
   * existing work.
   */
  private List<WorkInfo> refreshWork() throws Exception {
    return WorkManager.getInstance(app).getWorkInfosForUniqueWork("native-push-token-refresh").get();
  }

  @Test
  public void linksStayOpenElsewhereOrAreRefused() {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    WebView webView = webViewOf(activity);
    WebViewClient client = shadowOf(webView).getWebViewClient();

    // A URL on the app's own origin returns false, so the WebView loads it itself.
    assertFalse(client.shouldOverrideUrlLoading(webView, "https://www.service.example/map"));
    // A mailto link is handed out as an ACTION_VIEW intent and the link is consumed.
    assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:help@service.example"));
    Intent started = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, started.getAction());
    assertEquals("mailto:help@service.example", started.getDataString());
    // A javascript: URL is neither trusted nor sent out, so it is consumed without starting
    // anything.
    assertTrue(client.shouldOverrideUrlLoading(webView, "javascript:alert(1)"));
    assertNull(shadowOf(activity).getNextStartedActivity());

    // No app handles this scheme here: the link is still taken and the activity survives.
    shadowOf(app).checkActivities(true);
    // With checkActivities on, Robolectric throws ActivityNotFoundException for an intent nothing
    // resolves; the activity's catch swallows it, so the call still returns true.
    assertTrue(client.shouldOverrideUrlLoading(webView, "bitcoin:1BoatSLRHtKNngkdXEeobR76b53LETtpyT"));
  }

  @Test
  public void tappedNotificationOpensItsPageOnlyWhileItsRegistrationIsAccepted() {
    activate(app, REGISTRATION);
    // n-1 carries a relative url and n-2 none; both are posted because the registration is bound
    // and no activity is in front.
    service().onMessageReceived(
        message("registrationId", REGISTRATION, "notificationId", "n-1", "url", "/inbox/1"));
    service().onMessageReceived(message("registrationId", REGISTRATION, "notificationId", "n-2"));

    ActivityController<MainActivity> controller =
        Robolectric.buildActivity(MainActivity.class, tapped("n-1")).setup();
    WebView webView = webViewOf(controller.get());
    // The relative url is resolved against the origin, and the cold start loads it instead of the
    // start URL.
    assertEquals(UrlPolicy.ORIGIN + "/inbox/1", shadowOf(webView).getLastLoadedUrl());
    controller.newIntent(tapped("n-2"));
    // A notification without a url opens the notifications page, and onNewIntent loads it into the
    // existing WebView.
    assertEquals(UrlPolicy.ORIGIN + "/notifications", shadowOf(webView).getLastLoadedUrl());

    // With push off the same registration is no longer accepted: a new tap leaves the page as it
    // was, and a cold start falls back to the start URL.
    PushState.setEnabled(app, false);
    controller.newIntent(tapped("n-1"));
    assertEquals(UrlPolicy.ORIGIN + "/notifications", shadowOf(webView).getLastLoadedUrl());
    MainActivity cold = Robolectric.buildActivity(MainActivity.class, tapped("n-1")).setup().get();
    assertEquals(UrlPolicy.START_URL, shadowOf(webViewOf(cold)).getLastLoadedUrl());
  }

  @Test
  public void newTokenIsStoredRefreshedAndToldToThePage() throws Exception {
    activate(app, REGISTRATION);
    WebView webView = webViewOf(Robolectric.buildActivity(MainActivity.class).setup().get());

    // The new token is stored, refresh work is enqueued, and because this activity is resumed the
    // page event is fired.
    service().onNewToken("token-2");
    assertEquals("token-2", PushState.token(app));
    List<WorkInfo> work = refreshWork();
    assertEquals(1, work.size());
    assertEquals(WorkInfo.State.ENQUEUED, work.get(0).getState());
    assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("dispatchEvent"));

    // Sets an empty script as the last one evaluated, so the next assertion shows whether the
    // repeated token evaluates anything.
    webView.evaluateJavascript("", null);
    // Delivering the same token again neither tells the page nor replaces the enqueued work, which
    // keeps its id.
    service().onNewToken("token-2");
    assertEquals("", shadowOf(webView).getLastEvaluatedJavascript());
    assertEquals(work.get(0).getId(), refreshWork().get(0).getId());
  }

  /** The page asks for the token, registers it with its server, then completes. */
  private void enablePush(MainActivity.PushBridge page) throws Exception {
    // pushRegistration returns JSON only once a token is stored and notifications are allowed, and
    // its epoch must equal the stored one.
    JSONObject registration = new JSONObject(page.pushRegistration());
    assertEquals("token-1", registration.getString("token"));
    assertEquals(PushState.epoch(app), registration.getLong("epoch"));
    assertTrue(page.activatePush("token-1", registration.getLong("epoch"), REGISTRATION));
  }

  @Test
  public void pageEnablesPushAndMessagesForItsRegistrationArePosted() throws Exception {
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    service().onNewToken("token-1");
    // The test runs on the main thread, so runOnUiThread issues the POST_NOTIFICATIONS request at
    // once and the call returns null.
    shadowOf(notifications()).setNotificationsEnabled(false);
    assertNull(page(controller).pushRegistration());
    assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS},
        shadowOf(controller.get()).getLastRequestedPermission().requestedPermissions);
    shadowOf(notifications()).setNotificationsEnabled(true);

    // After enablePush, a second completion with the epoch it used is refused, as is one for an
    // older epoch.
    long epoch = PushState.epoch(app);
    enablePush(page(controller));
    assertFalse(page(controller).activatePush("token-1", epoch, REGISTRATION));
    assertFalse(page(controller).activatePush("token-1", PushState.epoch(app) - 1, REGISTRATION));

    // Pausing drops the foreground flag, so the message is handled as in the background and
    // posted.
    controller.pause();
    service().onMessageReceived(message("registrationId", REGISTRATION, "notificationId", "n-1"));
    assertEquals(1, shadowOf(notifications()).size());
  }

  @Test
  public void pageDisablesPushThenSignsOut() throws Exception {
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    service().onNewToken("token-1");
    enablePush(page(controller));
    // This token change after enabling enqueues refresh work, which disablePush then cancels.
    service().onNewToken("token-2");
    page(controller).disablePush();
    assertEquals(WorkInfo.State.CANCELLED, refreshWork().get(0).getState());
    controller.pause();
    // With push disabled, a message for the still bound registration posts nothing.
    service().onMessageReceived(message("registrationId", REGISTRATION, "notificationId", "n-1"));
    assertEquals(0, shadowOf(notifications()).size());

    // signOut clears both the stored token and the registration binding.
    page(controller).signOut();
    assertNull(PushState.token(app));
    assertNull(PushState.binding(app));
  }
}
