package com.valnomex.whitelabel.main;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;

import com.valnomex.whitelabel.managers.store.model.Magazine;
import com.valnomex.whitelabel.views.WrapContentDraweeView;
import com.valnomex.wl.hifimusik.R;

import unnamed.ActivityStartResult;
import unnamed.BaseIntentBuilder;
import unnamed.DelayedRunner;
import unnamed.Injectable;
import unnamed.Issue;
import unnamed.ViewFinder;
import unnamed.ViewInjector;

public final class MainActivity_ extends MainActivity
    implements ViewFinder, Injectable
{

    private final ViewInjector injector = new ViewInjector();

    public static IntentBuilder builder(Context context)
    {
        return new IntentBuilder(context);
    }

    private void inject(Bundle bundle)
    {
        ViewInjector.inject(this);
    }

    @Override
    public <T extends View> T findViewById2(int i)
    {
        return findViewById(i);
    }

    @Override
    protected void onDataLoaded(final Issue issue)
    {
        if(Thread.currentThread() == Looper.getMainLooper().getThread())
        {
            super.onDataLoaded(issue);
            return;
        } else
        {
            DelayedRunner.runDelayed("", new Runnable() {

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
    public void bindViews(ViewFinder viewfinder)
    {
        expandedCover = (WrapContentDraweeView)viewfinder.findViewById2(R.id.expanded_cover);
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
            DelayedRunner.runDelayed("", new Runnable() {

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
            DelayedRunner.runDelayed("", new Runnable() {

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
            DelayedRunner.runDelayed("", new Runnable() {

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
        ViewInjector viewinjector = ViewInjector.setCurrent(injector);
        inject(bundle);
        super.onCreate(bundle);
        ViewInjector.setCurrent(viewinjector);
        setContentView(R.layout.activity_main);
    }

    @Override
    public void setContentView(int i)
    {
        super.setContentView(i);
        injector.bindViews(this);
    }

    @Override
    public void setContentView(View view)
    {
        super.setContentView(view);
        injector.bindViews(this);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams layoutparams)
    {
        super.setContentView(view, layoutparams);
        injector.bindViews(this);
    }

    public static class IntentBuilder extends BaseIntentBuilder<IntentBuilder>
    {

        private Fragment parentFragment;

        @Override
        public ActivityStartResult start(int i)
        {
            if(parentFragment != null)
                parentFragment.startActivityForResult(intent, i);
            else
            if(context instanceof Activity)
                ActivityCompat.startActivityForResult((Activity)context, intent, i, options);
            else
                context.startActivity(intent);
            return new ActivityStartResult(context);
        }

        public IntentBuilder(Context context)
        {
            super(context, MainActivity_.class);
        }
    }

}
