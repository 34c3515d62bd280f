package unnamed;

import android.content.Context;

/**
 * Table of contents adapter bound to the Context it is created with.
 */
public final class ContextTableOfContentsAdapter extends TableOfContentsAdapter {

    private Context context_;

    public static ContextTableOfContentsAdapter create(Context context) {
        return new ContextTableOfContentsAdapter(context);
    }

    private ContextTableOfContentsAdapter(Context context) {
        this.context_ = context;
        applyContext();
    }

    /**
     * Sets the context field inherited from TableOfContentsAdapter to the one given at creation.
     */
    private void applyContext() {
        context = context_;
    }

}
