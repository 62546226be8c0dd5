package app.norvitix.android;

import static app.norvitix.android.AppStartTest.webViewOf;
import static app.norvitix.android.MessagingServiceTest.REGISTRATION;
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

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** J7, J8: the test plays the page, calling the object MainActivity adds to its WebView. */
@RunWith(RobolectricTestRunner.class)
public class PushBridgeTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private ActivityController<MainActivity> controller;
  private MainActivity.PushBridge page;

  @Before
  public void openPage() {
    WorkManagerTestInitHelper.initializeTestWorkManager(app);
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    page = (MainActivity.PushBridge)
        shadowOf(webViewOf(controller.get())).getJavascriptInterface("NorvitixAndroid");
    service().onNewToken("token-1");
  }

  private void enablePush() throws Exception {
    JSONObject registration = new JSONObject(page.pushRegistration());
    assertEquals("token-1", registration.getString("token"));
    assertEquals(PushState.epoch(app), registration.getLong("epoch"));
    assertTrue(page.activatePush("token-1", registration.getLong("epoch"), REGISTRATION));
  }

  @Test
  public void pageEnablesPushAndMessagesForItsRegistrationArePosted() throws Exception {
    shadowOf(notifications()).setNotificationsEnabled(false);
    assertNull(page.pushRegistration());
    assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS},
        shadowOf(controller.get()).getLastRequestedPermission().requestedPermissions);
    shadowOf(notifications()).setNotificationsEnabled(true);

    long epoch = PushState.epoch(app);
    enablePush();
    assertFalse(page.activatePush("token-1", epoch, REGISTRATION));
    assertFalse(page.activatePush("token-1", PushState.epoch(app) - 1, REGISTRATION));

    controller.pause();
    service().onMessageReceived(message("registrationId", REGISTRATION, "notificationId", "n-1"));
    assertEquals(1, shadowOf(notifications()).size());
  }

  @Test
  public void pageDisablesPushThenSignsOut() throws Exception {
    enablePush();
    service().onNewToken("token-2");
    page.disablePush();
    assertEquals(WorkInfo.State.CANCELLED, WorkManager.getInstance(app)
        .getWorkInfosForUniqueWork("native-push-token-refresh").get().get(0).getState());
    controller.pause();
    service().onMessageReceived(message("registrationId", REGISTRATION, "notificationId", "n-1"));
    assertEquals(0, shadowOf(notifications()).size());

    page.signOut();
    assertNull(PushState.token(app));
    assertNull(PushState.binding(app));
  }
}
