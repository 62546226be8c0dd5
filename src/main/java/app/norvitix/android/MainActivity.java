package app.norvitix.android;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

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
}
