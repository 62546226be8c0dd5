package app.norvitix.android;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/** Shows the web app in a WebView. */
public final class MainActivity extends Activity {
  private WebView webView;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    webView = new WebView(this);
    webView.getSettings().setJavaScriptEnabled(true);
    setContentView(webView);
    webView.loadUrl(UrlPolicy.START_URL);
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

  void emitTokenChanged() {
  }
}
