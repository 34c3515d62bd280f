/*
 * Builds a SimpleWebViewPopupHandler holding a Context, only through create; create sets no popup,
 * so the inherited setPopup must attach one.
 */
package unnamed;

import android.content.Context;

public final class SimpleWebViewPopupHandlerContext extends SimpleWebViewPopupHandler {
  private Context context;

  private SimpleWebViewPopupHandlerContext(Context context
  ) {
    this.context = context;
    initialize();
  }

  public static SimpleWebViewPopupHandlerContext create(Context context) {
    return new SimpleWebViewPopupHandlerContext(context);
  }

  private void initialize() {
  }
}
