package app.norvitix.android;

import static app.norvitix.android.AppStartTest.webViewOf;
import static app.norvitix.android.MessagingServiceTest.REGISTRATION;
import static app.norvitix.android.MessagingServiceTest.activate;
import static app.norvitix.android.MessagingServiceTest.message;
import static app.norvitix.android.MessagingServiceTest.notifications;
import static app.norvitix.android.MessagingServiceTest.service;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  private final Application app = RuntimeEnvironment.getApplication();

  @Before
  public void setUp() {
    NorvitixApplication.setActivity(null, false);
    WorkManagerTestInitHelper.initializeTestWorkManager(app);
  }

  private static Intent tapped(String notificationId) {
    return shadowOf(shadowOf(notifications()).getNotification(notificationId, 0).contentIntent)
        .getSavedIntent();
  }

  @Test
  public void linksStayOpenElsewhereOrAreRefused() {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    WebView webView = webViewOf(activity);
    WebViewClient client = shadowOf(webView).getWebViewClient();
    ShadowActivity shadow = shadowOf(activity);

    assertFalse(client.shouldOverrideUrlLoading(webView, "https://www.service.example/map"));
    assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:help@service.example"));
    Intent started = shadow.getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, started.getAction());
    assertEquals("mailto:help@service.example", started.getDataString());
    assertTrue(client.shouldOverrideUrlLoading(webView, "javascript:alert(1)"));
    assertTrue(client.shouldOverrideUrlLoading(webView, "file:///data/data/app.norvitix.android"));
    assertNull(shadow.getNextStartedActivity());

    // No app handles this scheme here: the link is still taken and the activity survives.
    shadowOf(app).checkActivities(true);
    assertTrue(client.shouldOverrideUrlLoading(webView, "bitcoin:1BoatSLRHtKNngkdXEeobR76b53LETtpyT"));
  }

  @Test
  public void tappedNotificationOpensItsPageOnlyWhileItsRegistrationIsAccepted() {
    activate(app, REGISTRATION);
    service().onMessageReceived(
        message("registrationId", REGISTRATION, "notificationId", "n-1", "url", "/inbox/1"));
    service().onMessageReceived(message("registrationId", REGISTRATION, "notificationId", "n-2"));

    ActivityController<MainActivity> controller =
        Robolectric.buildActivity(MainActivity.class, tapped("n-1")).setup();
    WebView webView = webViewOf(controller.get());
    assertEquals(UrlPolicy.ORIGIN + "/inbox/1", shadowOf(webView).getLastLoadedUrl());
    controller.newIntent(tapped("n-2"));
    assertEquals(UrlPolicy.ORIGIN + "/notifications", shadowOf(webView).getLastLoadedUrl());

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

    service().onNewToken("token-2");
    assertEquals("token-2", PushState.token(app));
    List<WorkInfo> work =
        WorkManager.getInstance(app).getWorkInfosForUniqueWork("native-push-token-refresh").get();
    assertEquals(1, work.size());
    assertEquals(WorkInfo.State.ENQUEUED, work.get(0).getState());
    assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("dispatchEvent"));

    webView.evaluateJavascript("", null);
    service().onNewToken("token-2");
    assertEquals("", shadowOf(webView).getLastEvaluatedJavascript());
    assertEquals(work.get(0).getId(), WorkManager.getInstance(app)
        .getWorkInfosForUniqueWork("native-push-token-refresh").get().get(0).getId());
  }
}
