/*
 * Runs TokenRefreshWorker's doWork against a local HTTPS server answering the refresh endpoint,
 * with push activated and a session cookie set for the API host. It checks that a current epoch
 * with a session binds the id the server derives, and that a stale epoch or a missing cookie still
 * ends in success while leaving the earlier binding in place.
 */
package app.norvitix.android;

import static app.norvitix.android.MessagingServiceTest.REGISTRATION;
import static app.norvitix.android.MessagingServiceTest.activate;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.webkit.CookieManager;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.testing.TestListenableWorkerBuilder;

import com.sun.net.httpserver.HttpsServer;

import java.util.concurrent.FutureTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The worker refreshes the registration against the API stand-in in stubs/. */
@RunWith(RobolectricTestRunner.class)
public class TokenRefreshWorkerTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private HttpsServer api;

  @Before
  public void setUp() throws Exception {
    api = ApiStandIn.start();
    activate(app, REGISTRATION);
    // The server answers 401 unless the request carries a session cookie, so this cookie is what
    // lets a refresh succeed.
    CookieManager.getInstance().setCookie("https://api.service.example", "session=s-1");
  }

  @After
  public void tearDown() {
    // Stopping with no delay frees port 443 for the next test's server.
    api.stop(0);
  }

  /** Runs doWork on another thread while this one serves the main looper it waits on. */
  private ListenableWorker.Result run(long epoch) throws Exception {
    TokenRefreshWorker worker = TestListenableWorkerBuilder.from(app, TokenRefreshWorker.class)
        .setInputData(new Data.Builder().putLong("epoch", epoch).build()).build();
    // Calling doWork on this thread would block the only thread that can drain the main looper, so
    // it runs in a FutureTask elsewhere.
    FutureTask<ListenableWorker.Result> work = new FutureTask<>(worker::doWork);
    new Thread(work).start();
    while (!work.isDone()) shadowOf(Looper.getMainLooper()).idle();
    return work.get();
  }

  @Test
  public void refreshBindsTheRegistrationTheApiReturns() throws Exception {
    assertEquals(ListenableWorker.Result.success(), run(PushState.epoch(app)));
    // The expected id is derived the way the server derives it, from session s-1 and token-1.
    assertEquals(ApiStandIn.registrationId("s-1", "token-1"), PushState.binding(app));
  }

  @Test
  public void staleOrSignedOutWorkEndsWithoutBinding() throws Exception {
    // An epoch one behind the stored one counts as stale: the result is success, but the binding
    // stays the one activate set.
    assertEquals(ListenableWorker.Result.success(), run(PushState.epoch(app) - 1));
    assertEquals(REGISTRATION, PushState.binding(app));
    CookieManager.getInstance().removeAllCookies(null);
    // Without the cookie the server answers 401, yet the worker still reports success and binds
    // nothing new.
    assertEquals(ListenableWorker.Result.success(), run(PushState.epoch(app)));
    assertEquals(REGISTRATION, PushState.binding(app));
  }
}
