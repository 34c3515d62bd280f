/*
 * Activity subclass that binds views once a layout is set and moves several MainActivity callbacks
 * onto the main thread. onCreate swaps its own notifier in while inject and super.onCreate run, so
 * this activity registers as a listener with that notifier, and then restores the previous
 * notifier. After that, every setContentView call fires the notifier, which calls onViewChanged to
 * look up expanded_cover and run setupViews. The data, magazine and result callbacks call straight
 * through on the main thread and are posted there from any other thread. IntentBuilder builds the
 * Intent that starts this class.
 */
package com.valnomex.whitelabel.main;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import android.view.View;
import android.view.ViewGroup;

import com.valnomex.whitelabel.managers.store.model.Magazine;
import com.valnomex.wl.hifimusik.R;

import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.OnViewChangedListener;
import unnamed.Issue;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class MainActivity_ extends MainActivity
    implements HasViews, OnViewChangedListener
{

    /**
     * Listeners registered while this notifier is current in onCreate are fired by each
     * setContentView overload, which reaches onViewChanged.
     */
    private final OnViewChangedNotifier injector = new OnViewChangedNotifier();

    /**
     * Entry point for starting this activity: returns a builder whose Intent already targets
     * MainActivity_.
     */
    public static IntentBuilder builder(Context context)
    {
        return new IntentBuilder(context);
    }

    private void inject(Bundle bundle)
    {
        // Registers with whatever notifier is current; onCreate makes that the injector field, so
        // later notifyViewChanged calls reach onViewChanged.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public <T extends View> T internalFindViewById(int i)
    {
        // Lets the notifier look views up through HasViews; it resolves against the current
        // content view.
        return findViewById(i);
    }

    @Override
    protected void onDataLoaded(final Issue issue)
    {
        // On the main thread the parent method runs at once. From any other thread it is posted to
        // the main thread with no delay, so the parent's UI work always runs there. The next three
        // overrides follow the same pattern.
        if(Thread.currentThread() == Looper.getMainLooper().getThread())
        {
            super.onDataLoaded(issue);
            return;
        } else
        {
            UiThreadExecutor.runTask("", new Runnable() {

                @Override
                public void run()
                {
                    MainActivity_.super.onDataLoaded(issue);
                }

            }, 0L);
            return;
        }
    }

    @Override
    public void onViewChanged(HasViews viewfinder)
    {
        // Runs after every setContentView, so expandedCover is assigned before setupViews can use
        // it.
        expandedCover = viewfinder.internalFindViewById(R.id.expanded_cover);
        setupViews();
    }

    @Override
    protected void openMagazine(final View view, final Magazine magazine)
    {
        if(Thread.currentThread() == Looper.getMainLooper().getThread())
        {
            super.openMagazine(view, magazine);
            return;
        } else
        {
            UiThreadExecutor.runTask("", new Runnable() {

                @Override
                public void run()
                {
                    MainActivity_.super.openMagazine(view, magazine);
                }

            }, 0L);
            return;
        }
    }

    @Override
    public void onMagazineSelected(final Magazine magazine)
    {
        if(Thread.currentThread() == Looper.getMainLooper().getThread())
        {
            super.onMagazineSelected(magazine);
            return;
        } else
        {
            UiThreadExecutor.runTask("", new Runnable() {

                @Override
                public void run()
                {
                    MainActivity_.super.onMagazineSelected(magazine);
                }

            }, 0L);
            return;
        }
    }

    @Override
    public void onResult(final String value, final Integer integer)
    {
        if(Thread.currentThread() == Looper.getMainLooper().getThread())
        {
            super.onResult(value, integer);
            return;
        } else
        {
            UiThreadExecutor.runTask("", new Runnable() {

                @Override
                public void run()
                {
                    MainActivity_.super.onResult(value, integer);
                }

            }, 0L);
            return;
        }
    }

    @Override
    public void onCreate(Bundle bundle)
    {
        // replaceNotifier returns the notifier that was current, which is restored once
        // super.onCreate has finished so registrations outside this activity are not caught.
        OnViewChangedNotifier viewinjector = OnViewChangedNotifier.replaceNotifier(injector);
        inject(bundle);
        super.onCreate(bundle);
        OnViewChangedNotifier.replaceNotifier(viewinjector);
        // Setting the layout after super.onCreate fires the injector, so views are bound only once
        // the parent has been created.
        setContentView(R.layout.activity_main);
    }

    @Override
    public void setContentView(int i)
    {
        super.setContentView(i);
        // Notifying after the parent call lets onViewChanged find views in the layout that was
        // just set; the other two overloads do the same.
        injector.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view)
    {
        super.setContentView(view);
        injector.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams layoutparams)
    {
        super.setContentView(view, layoutparams);
        injector.notifyViewChanged(this);
    }

    public static class IntentBuilder extends ActivityIntentBuilder<IntentBuilder>
    {

        private Fragment parentFragment;

        @Override
        public PostActivityStarter startForResult(int i)
        {
            // A parent fragment receives the result first, then an Activity context. Any other
            // context starts the activity without a result, and the request code is dropped.
            if(parentFragment != null)
                parentFragment.startActivityForResult(intent, i);
            else
            if(context instanceof Activity)
                ActivityCompat.startActivityForResult((Activity)context, intent, i, lastOptions);
            else
                context.startActivity(intent);
            return new PostActivityStarter(context);
        }

        public IntentBuilder(Context context)
        {
            // Fixes the Intent's target class to this generated subclass.
            super(context, MainActivity_.class);
        }
    }

}
