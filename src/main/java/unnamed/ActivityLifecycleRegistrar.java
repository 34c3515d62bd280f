/*
 * Lets callers observe activity lifecycle events for the whole application by wrapping a listener
 * in a platform ActivityLifecycleCallbacks and registering it on the Application. The outer class
 * creates a registry only on API 14 and up, so on older devices registration returns false and
 * unregistering does nothing. The registry keeps each callback it registers in a set so that
 * unregisterCallbacks can later remove them from the application. Listeners extend an abstract
 * class with empty methods and override only the events they need.
 */
package unnamed;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import java.util.HashSet;
import java.util.Set;

public class ActivityLifecycleRegistrar {
	private final Application application;
	private CallbackRegistry registry;

	public ActivityLifecycleRegistrar(Context context) {
		// The cast throws ClassCastException if the application context is not an Application.
		application = (Application) context.getApplicationContext();
		// Below API 14 registry stays null, and both public methods check for that.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			registry = new CallbackRegistry(application);
	}
	
	
    public void unregisterCallbacks()
    {
        if (registry != null)
            registry.unregisterAll();
    }
    public boolean registerCallback(ActivityLifecycleListener callback)
    {
        // False means the listener was not registered, either because the API level is too low or
        // because the application is null.
        return registry != null && registry.register(callback);
    } 
	
	static class CallbackRegistry {

		private final Application application;
		private final Set<Application.ActivityLifecycleCallbacks> callbacks = new HashSet<Application.ActivityLifecycleCallbacks>();

		CallbackRegistry(Application application) {
			this.application = application;
		}

		@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		private void unregisterAll() {
			for (Application.ActivityLifecycleCallbacks callback : this.callbacks)
				this.application.unregisterActivityLifecycleCallbacks(callback);
		}

		@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		private boolean register(final ActivityLifecycleListener listener) {
			if (this.application == null)
				return false;
			// Each call builds a new adapter, so registering the same listener twice registers two
			// callbacks and delivers every event to it twice.
			Application.ActivityLifecycleCallbacks callback = new Application.ActivityLifecycleCallbacks() {

				@Override
				public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
					listener.onActivityCreated(activity, savedInstanceState);
                }

                @Override
				public void onActivityDestroyed(Activity activity) {
					listener.onActivityDestroyed(activity);
                }

                @Override
				public void onActivityPaused(Activity activity) {
					listener.onActivityPaused(activity);
                }

                @Override
				public void onActivityResumed(Activity activity) {
					listener.onActivityResumed(activity);
                }

                @Override
				public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
					listener.onActivitySaveInstanceState(activity, outState);
                }

                @Override
				public void onActivityStarted(Activity activity) {
					listener.onActivityStarted(activity);
                }

                @Override
				public void onActivityStopped(Activity activity) {
					listener.onActivityStopped(activity);
                }
			};
			this.application.registerActivityLifecycleCallbacks(callback);
			// Kept so unregisterAll can hand this exact object back to
			// unregisterActivityLifecycleCallbacks.
			this.callbacks.add(callback);
			return true;
		}

	}

	/**
	 * Every method has an empty body, so a subclass only overrides the events it cares about.
	 */
	public static abstract class ActivityLifecycleListener {
		public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
		}

		public void onActivityDestroyed(Activity activity) {
		}

		public void onActivityPaused(Activity activity) {
		}

		public void onActivityResumed(Activity activity) {
		}

		public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
		}

		public void onActivityStarted(Activity activity) {
		}

		public void onActivityStopped(Activity activity) {
		}

	}
}
