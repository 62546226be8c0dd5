/*
 * Checks startup under Robolectric: the channels already exist once the application is created,
 * with sound only on the heartbeat channel, and a launched MainActivity loads the start URL and
 * reports itself foreground until it is paused.
 */
package app.norvitix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The host starts the application and the launcher activity. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
  /**
   * The WebView is the first child of the content frame because the activity passes it straight to
   * setContentView; MainActivityTest reuses this lookup.
   */
  static WebView webViewOf(MainActivity activity) {
    return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
  }

  @Test
  public void openingTheAppShowsTheWebAppAndTracksVisibility() {
    NorvitixApplication app = (NorvitixApplication) RuntimeEnvironment.getApplication();
    NotificationManager manager = app.getSystemService(NotificationManager.class);
    assertNotNull(manager.getNotificationChannel("heartbeat_v1").getSound());
    assertNull(manager.getNotificationChannel("silent_v1").getSound());

    // setup() runs create, start and resume, so onResume has already marked the activity
    // foreground, and with no notification intent the start URL is loaded.
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    assertEquals(UrlPolicy.START_URL, shadowOf(webViewOf(controller.get())).getLastLoadedUrl());
    assertTrue(NorvitixApplication.isForeground());
    // Pausing goes through onPause, which clears the foreground flag.
    controller.pause();
    assertFalse(NorvitixApplication.isForeground());
  }
}
