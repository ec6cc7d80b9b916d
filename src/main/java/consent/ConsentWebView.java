/*
 * A WebView that holds a JsBridge and a Handler, and records whether its page has loaded. Its
 * static helpers take the view as a parameter rather than acting on this. callJavascript turns a
 * function name and an argument into a script and posts it to the handler.
 */
package consent;

import android.os.Handler;
import android.webkit.WebView;

public final class ConsentWebView extends WebView {
  final JsBridge jsBridge;
  private final Handler mainHandler;
  /**
   * Starts false; markPageLoaded sets it to true.
   */
  boolean pageLoaded = false;

  public ConsentWebView(
      ConsentContext context, Handler mainHandler, JsBridge jsBridge) {
    super(context);
    this.mainHandler = mainHandler;
    this.jsBridge = jsBridge;
  }

  static boolean isConsentUrl(ConsentWebView webView, String url) {
    return url != null && url.startsWith("consent://");
  }

  // Always marks the page as loaded, whatever the flag says.
  static boolean markPageLoaded(ConsentWebView webView, boolean loaded) {
    webView.pageLoaded = true;
    return true;
  }

  public final void callJavascript(String functionName, String arg) {
    // Name "update" with argument "{}" gives "update({});". A null arg is appended as "null",
    // giving "update(null);". The capacity is the name length plus 3 for "(", ")" and ";" plus the
    // argument text.
    String jsToRun =
            new StringBuilder(functionName.length() + 3 + String.valueOf(arg).length())
                    .append(functionName)
                    .append("(")
                    .append(arg)
                    .append(");")
                    .toString();
    // Evaluates functionName(arg) on the handler's thread.
    this.mainHandler.post(() -> JavascriptEvaluator.evaluate(this, jsToRun));

  }
}
