package app.norvitix.android;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.app.NotificationManagerCompat;

import org.json.JSONException;
import org.json.JSONObject;

/** Shows the web app in a WebView. */
public final class MainActivity extends Activity {
  private WebView webView;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    webView = new WebView(this);
    webView.getSettings().setJavaScriptEnabled(true);
    webView.setWebViewClient(new WebViewClient() {
      @Override
      @SuppressWarnings("deprecation") // the newer overload delegates to this one by default
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // A trusted URL stays here, an external one goes to another app, anything else is refused.
        if (UrlPolicy.isTrusted(url)) return false;
        if (UrlPolicy.canOpenExternally(url)) {
          try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
          } catch (ActivityNotFoundException ignored) {
          }
        }
        return true;
      }
    });
    webView.addJavascriptInterface(new PushBridge(), "NorvitixAndroid");
    setContentView(webView);
    if (!openNotification(getIntent())) webView.loadUrl(UrlPolicy.START_URL);
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    setIntent(intent);
    openNotification(intent);
  }

  /** Loads a tapped notification's page while its registration is still accepted. */
  private boolean openNotification(Intent intent) {
    String url = intent.getStringExtra("notificationUrl");
    if (!"app.norvitix.android.OPEN_NOTIFICATION".equals(intent.getAction())
        || !PushState.accepts(this, intent.getStringExtra("registrationId"))
        || !UrlPolicy.isTrusted(url)) {
      return false;
    }
    webView.loadUrl(url);
    return true;
  }

  @Override
  protected void onResume() {
    super.onResume();
    NorvitixApplication.setActivity(this, true);
  }

  @Override
  protected void onPause() {
    NorvitixApplication.setActivity(this, false);
    super.onPause();
  }

  /** Tells the page that the push token changed, so it asks for the registration again. */
  void emitTokenChanged() {
    webView.evaluateJavascript(
        "window.dispatchEvent(new Event('norvitix-push-token-changed'))", null);
  }

  /** What the page calls to turn native push on and off. */
  final class PushBridge {
    /** The stored token and its epoch as JSON, or null while push can't be offered. */
    @JavascriptInterface
    public String pushRegistration() {
      String token = PushState.token(MainActivity.this);
      if (!BuildConfig.FIREBASE_CONFIGURED || token == null) return null;
      if (!NotificationManagerCompat.from(MainActivity.this).areNotificationsEnabled()) {
        runOnUiThread(() ->
            requestPermissions(new String[] {Manifest.permission.POST_NOTIFICATIONS}, 0));
        return null;
      }
      try {
        return new JSONObject().put("token", token)
            .put("epoch", PushState.epoch(MainActivity.this)).toString();
      } catch (JSONException exception) {
        return null;
      }
    }

    @JavascriptInterface
    public boolean activatePush(String token, long epoch, String registrationId) {
      return PushState.activateIfCurrent(MainActivity.this, token, epoch, registrationId);
    }

    @JavascriptInterface
    public void disablePush() {
      PushState.setEnabled(MainActivity.this, false);
      TokenRefreshWorker.cancel(MainActivity.this);
    }

    @JavascriptInterface
    public void signOut() {
      PushState.clear(MainActivity.this);
      TokenRefreshWorker.cancel(MainActivity.this);
    }
  }
}
