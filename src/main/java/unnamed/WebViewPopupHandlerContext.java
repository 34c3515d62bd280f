/*
 * Builds a WebViewPopupHandler holding a Context through create alone; the popup still has to be
 * attached with the inherited setPopup.
 */
package unnamed;

import android.content.Context;

public final class WebViewPopupHandlerContext extends WebViewPopupHandler {
  private Context context;

  private WebViewPopupHandlerContext(Context context
  ) {
    this.context = context;
    initialize();
  }

  public static WebViewPopupHandlerContext create(Context context) {
    return new WebViewPopupHandlerContext(context);
  }

  private void initialize() {
  }
}
