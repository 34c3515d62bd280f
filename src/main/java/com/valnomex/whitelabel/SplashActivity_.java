/*
 * Subclass that keeps the LibraryUpdater alive across configuration changes and hooks view
 * injection into setContentView. onRetainCustomNonConfigurationInstance wraps the superclass's
 * retained object together with updater in RetainedState. On the next onCreate, restoreState
 * unwraps it before super.onCreate, so updater is already set when SplashActivity may use it.
 * getLastCustomNonConfigurationInstance hands callers only the wrapped original object.
 */
package com.valnomex.whitelabel;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import unnamed.LibraryUpdater;
import unnamed.LibraryUpdaterImpl;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class SplashActivity_ extends SplashActivity implements HasViews {

    private final OnViewChangedNotifier viewInjector = new OnViewChangedNotifier();

    private void restoreState(Bundle savedInstanceState) {
        final RetainedState retained = (RetainedState) super.getLastCustomNonConfigurationInstance();

        // A retained updater is reattached to this new instance instead of being created again.
        if (retained != null) {
            updater = retained.updater;
            ((LibraryUpdaterImpl) updater).attach(this);
        }

        if (updater == null) {
            updater = LibraryUpdaterImpl.create(this);
        }

        if (updater == null) {
            updater = LibraryUpdaterImpl.create(this);
        }
    }

    @Override
    public <T extends View> T internalFindViewById(int resId) {
        return findViewById(resId);
    }

    /**
     * Callers see the superclass's own retained object, never the RetainedState wrapper;
     * restoreState calls super to reach the wrapper itself.
     */
    @Override
    public Object getLastCustomNonConfigurationInstance() {
        RetainedState retained =
            (RetainedState) super.getLastCustomNonConfigurationInstance();

        if (retained == null) {
            return null;
        }

        return retained.savedInstance;
    }

    public RetainedState buildRetainedState() {
        RetainedState retained = new RetainedState();
        retained.savedInstance = super.onRetainCustomNonConfigurationInstance();
        retained.updater = this.updater;
        return retained;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Make this activity's injector current while creating, then put the previous one back
        OnViewChangedNotifier previousInjector = OnViewChangedNotifier.replaceNotifier(viewInjector);
        // Must come before super.onCreate, which may run proceedAction and use updater right away.
        restoreState(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousInjector);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        return buildRetainedState();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Each setContentView variant notifies the injector once the view is in place.
        viewInjector.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        viewInjector.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        viewInjector.notifyViewChanged(this);
    }

    /**
     * The private constructor means only the outer class builds instances.
     */
    static class RetainedState {
        public Object savedInstance;
        public LibraryUpdater updater;
        private RetainedState() {
        }
    }
}
