/*
 * Tracks whether a MainActivity is visible and keeps a weak reference to it, so push code can skip
 * notifications while the app is in front and forward token changes to the UI thread.
 */
package app.norvitix.android;

import android.app.Application;

import java.lang.ref.WeakReference;

public final class NorvitixApplication extends Application {
  private static volatile boolean foreground;
  private static WeakReference<MainActivity> activeActivity = new WeakReference<>(null);

  static boolean isForeground() {
    return foreground;
  }

  static void setActivity(MainActivity activity, boolean visible) {
    foreground = visible;
    // Storing null when hidden means notifyTokenChanged reaches only a visible activity.
    activeActivity = new WeakReference<>(visible ? activity : null);
  }

  static void notifyTokenChanged() {
    MainActivity activity = activeActivity.get();
    if (activity != null) activity.runOnUiThread(activity::emitTokenChanged);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    NotificationChannels.create(this);
  }
}
