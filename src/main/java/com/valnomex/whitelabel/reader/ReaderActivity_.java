/*
 * The concrete reader activity that is started, by an intent built for ReaderActivity_. Before the
 * base onCreate it reads the intent extras, and after it sets the reader layout. It routes
 * openArticle to the main thread and, on every setContentView, tells the view-binding notifier
 * that views changed.
 */
package com.valnomex.whitelabel.reader;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import android.view.View;
import android.view.ViewGroup;

import com.valnomex.wl.hifimusik.R;

import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.UiThreadExecutor;
import unnamed.Hotspot;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ReaderActivity_ extends ReaderActivity
        implements HasViews {

    private final OnViewChangedNotifier bindingHelper = new OnViewChangedNotifier();

    public static IntentBuilder intentBuilder(Context context) {
        return new IntentBuilder(context);
    }

    /**
     * The extras argument is ignored; readIntentExtras reads getIntent() itself.
     */
    private void initFromIntent(Bundle extras) {
        readIntentExtras();
    }


    public static class IntentBuilder
            extends ActivityIntentBuilder<IntentBuilder> {

        private Fragment fragment;

        public IntentBuilder(Context context) {
            super(context, ReaderActivity_.class);
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // From an Activity context the result is requested with the last options; from any
            // other context the activity is just started, and requestCode is dropped.
            if (fragment != null) {
                fragment.startActivityForResult(intent, requestCode);
            } else {
                if (context instanceof Activity) {
                    ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
                } else {
                    context.startActivity(intent);
                }
            }
            return new PostActivityStarter(context);
        }

    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return findViewById(id);
    }

    @Override
    protected void openArticle(final Hotspot hotspot, final int hotspotType) {
        // On the main thread the article opens at once; from any other thread it is posted there
        // with no delay, since it touches fragments.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.openArticle(hotspot, hotspotType);
        } else {
            UiThreadExecutor.runTask("", new Runnable() {
                @Override
                public void run() {
                    ReaderActivity_.super.openArticle(hotspot, hotspotType);
                }
            }, 0L);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The notifier swap covers the whole base onCreate. Extras must be read first because the
        // base onCreate builds the reader from issueId and pageNumber.
        OnViewChangedNotifier previousViewBinder = OnViewChangedNotifier.replaceNotifier(bindingHelper);
        initFromIntent(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousViewBinder);
        // The layout with R.id.root_container is set after the base onCreate, before its
        // asynchronous fragment commit runs.
        setContentView(R.layout.activity_reader);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        bindingHelper.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        bindingHelper.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams lp) {
        super.setContentView(view, lp);
        bindingHelper.notifyViewChanged(this);
    }

}
