/*
 * WebFragment bound to the fragment_reader_webview layout, configured through its builder with a
 * URL and a flag that hides the external button. onCreate reads both arguments under this
 * fragment's OnViewChangedNotifier. onViewCreated then fires onViewChanged, which looks up the web
 * view, button and progress bar, wires the button to openExternalLink and calls loadContent.
 * onDestroyView drops those views. openExternalLink is kept on the main thread because it builds
 * and shows a dialog.
 */
package unnamed;

import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valnomex.wl.hifimusik.R;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.OnViewChangedNotifier;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.builder.FragmentBuilder;

public final class WebReaderFragment extends WebFragment implements HasViews, OnViewChangedListener {

    @SuppressWarnings("unused")
    private final OnViewChangedNotifier injector = new OnViewChangedNotifier();

    private void setUp(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        readArguments();
    }

    /**
     * Create a new builder that can be used to configure creation of a new {@link WebReaderFragment}.
     */
    public static WebReaderFragmentBuilder newBuilder() {
        return new WebReaderFragmentBuilder();
    }

    private void readArguments() {
        Bundle args = getArguments();
        if (args == null) {
            return;
        }
        // Keys mirror the builder's; a missing key leaves url null or the share flag false.
        if (args.containsKey("mUrl")) {
            url = args.getString("mUrl");
        }
        if (args.containsKey("mDisableShareButton")) {
            disableShareButton = args.getBoolean("mDisableShareButton");
        }
    }

    @SuppressWarnings({"unchecked", "UnusedDeclaration"})
    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Returns null outside the span from onCreateView to onDestroyView.
        return rootView == null ? null : rootView.findViewById(id);
    }

    @Override
    public void onViewChanged(HasViews finder) {
        webView = finder.internalFindViewById(R.id.webView);
        externalButton = finder.internalFindViewById(R.id.external_button);
        progressBar = finder.internalFindViewById(R.id.progress_bar);
        // Only the button is null-checked here; loadContent still uses webView and externalButton
        // directly, so the layout must provide both ids.
        if (externalButton != null) {
            externalButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openExternalLink(view);
                }
            });
        }
        // Runs after all three views are assigned, because loadContent reads them.
        loadContent();
    }

    @Override
    protected void openExternalLink(final View view) {
        // Called directly on the main thread; from any other thread the call is posted with zero
        // delay, since Android views and dialogs must be used on the main thread.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.openExternalLink(view);
        } else {
            UiThreadExecutor.runTask("", new Runnable() {

                @Override
                public void run() {
                    WebReaderFragment.super.openExternalLink(view);
                }
            }, 0L);
        }
    }

    /**
     * Builder for the {@link WebReaderFragment}.
     */
    public static class WebReaderFragmentBuilder
            extends FragmentBuilder<WebReaderFragmentBuilder, WebFragment> {

        @Override
        public WebFragment build() {
            // Declared as WebFragment, but built as WebReaderFragment with the builder's
            // arguments.
            WebReaderFragment fragment = new WebReaderFragment();
            fragment.setArguments(args);
            return fragment;
        }


        public WebReaderFragmentBuilder url(String url) {
            args.putString("mUrl", url);
            return this;
        }

        public WebReaderFragmentBuilder disableShareButton(boolean disableShareButton) {
            // Stored under the key readArguments checks; true makes loadContent hide the external
            // button.
            args.putBoolean("mDisableShareButton", disableShareButton);
            return this;
        }

    }

    private View rootView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The previous OnViewChangedNotifier is always restored after setUp and super.onCreate, the same pattern as
        // the other fragments.
        final OnViewChangedNotifier previousInjector = OnViewChangedNotifier.replaceNotifier(injector);
        WebReaderFragment.this.setUp(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousInjector);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        if (rootView == null) {
            // Inflated unattached; the fragment manager adds the view to the container.
            rootView = inflater.inflate(R.layout.fragment_reader_webview, container, false);

        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        rootView = null;

        // Cleared because the retained instance outlives these views; the next view gets fresh
        // ones through onViewChanged.
        webView = null;
        externalButton = null;
        progressBar = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // rootView is set by now, so onViewChanged finds this view's widgets and loadContent runs
        // against them.
        injector.notifyViewChanged(this);
    }

}
