/*
 * Wraps a Context in a LoginPopupWebViewClient subclass; the private constructor leaves create as
 * the only way to build one.
 */
package unnamed;

import android.content.Context;

public final class ContextHolder extends LoginPopupWebViewClient {
  private Context context;

  private ContextHolder(Context context
  ) {
    this.context = context;
    initialize();
  }

  public static ContextHolder create(Context context) {
    return new ContextHolder(context);
  }

  private void initialize() {
  }
}
