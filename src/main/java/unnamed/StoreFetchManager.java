/*
 * Singleton Observable that holds the store, indexes its categories by id and keeps the last
 * successful copy in SharedPreferences. getInstance loads the saved copy and starts a fetch. fetch
 * cancels any pending call, requests the store through ApiCalls.fetchStore, and notifies observers
 * with a StoreEvent. That event carries code 1 on success, 4 on failure with a store available, 2
 * on failure with none, and 3 after clearing. The class also observes LoginManager, so login state
 * changes either wipe and refetch the store or just refetch it.
 */
package unnamed;

import android.content.SharedPreferences;

import com.google.gson.reflect.TypeToken;
import com.valnomex.whitelabel.BaseActivity;
import com.valnomex.whitelabel.MainApplication;
import com.valnomex.whitelabel.managers.store.model.Category;
import com.valnomex.whitelabel.managers.store.model.StoreObject;

import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

import okhttp3.Call;
import org.androidannotations.api.view.OnViewChangedNotifier;

public class StoreFetchManager extends Observable implements Observer
{
	private static StoreFetchManager instance;

	private StoreObject storeObject;
	/**
	 * Rebuilt by setStore and set to null by clearStore and reset; while it is null, getCategory
	 * scans the list instead.
	 */
	private HashMap<String, Category> categoriesById;
	/**
	 * The in-flight request, cancelled before a new fetch starts and set to null when its result
	 * arrives.
	 */
	private Call pendingCall = null;

	private StoreFetchManager()
	{
		// Lets update receive login events for the singleton's lifetime.
		LoginManager.getInstance().addObserver(this);
	}

	public static StoreFetchManager getInstance()
	{
		if (instance == null)
		{
			// Clears the OnViewChangedNotifier while the first load runs and restores the previous one
			// afterwards, even if it was null.
			OnViewChangedNotifier oldInjector = OnViewChangedNotifier.replaceNotifier(null);
			instance = new StoreFetchManager();
			// instance is assigned before ensureLoaded runs, so a getInstance call made during
			// loading returns it instead of building another.
			instance.ensureLoaded();
			OnViewChangedNotifier.replaceNotifier(oldInjector);
		}

		return instance;
	}

	private void setStore(StoreObject result)
	{
		// A null result leaves both the current store and the index unchanged.
		if (result == null)
		{
			return;
		}

		storeObject = result;
		categoriesById = new HashMap<>();

		for (Category c : storeObject.getCategories())
		{
			categoriesById.put(c.getId(), c);
		}
	}

	private void persistStore(StoreObject result)
	{
		if (result == null)
		{
			return;
		}

		// Saved as JSON under the versioned key that readStoredStore reads back.
		SettingsManager.getInstance().getPreferences().edit()
				       .putString("previous_successful_store_call_2.1", StringUtils.toJson(result)).apply();
	}

	/**
	 * Same as clearStore, followed by a fresh fetch.
	 */
	private void reset()
	{
		SettingsManager.getInstance().getPreferences().edit()
				       .remove("previous_successful_store_call_2.1")
				       .apply();
		storeObject = null;
		categoriesById = null;

		setChanged();
		notifyObservers(new StoreEvent(3, null, true));

		refresh();
	}

	/**
	 * Returns null when nothing is saved or parsing fails. The legacy key holds the whole API
	 * response, so the store is unwrapped and saved again under the new key.
	 */
	private StoreObject readStoredStore()
	{
		SharedPreferences prefs = SettingsManager.getInstance().getPreferences();
		StoreObject storedStore = null;
		try
		{
			if (prefs.contains("previous_successful_store_call_2.1"))
			{
				storedStore = StringUtils.fromJson(prefs.getString("previous_successful_store_call_2.1", null), StoreObject.class);
			}
			else if (prefs.contains("previous_successful_store_call"))
			{
				// Migrate the store saved under the old key to the new one
				String result = prefs.getString("previous_successful_store_call", null);
				SharedPreferences.Editor editor = prefs.edit();
				editor.remove("previous_successful_store_call");

				ApiResponse<StoreObject> store = StringUtils.fromJson(result, new TypeToken<ApiResponse<StoreObject>>() {}.getType());
				if (store != null)
				{
					storedStore = store.getResult();
					if (storedStore != null)
					{
						editor.putString("previous_successful_store_call_2.1", StringUtils.toJson(storedStore));
					}
				}

				// The old key is removed even when no store could be unwrapped from it.
				editor.apply();
			}
		}
		catch (Exception persistenceException)
		{
			Logger.debugException("StoreFetchManager", persistenceException);
		}

		return storedStore;
	}

	public Category getCategory(String categoryId)
	{
		if (categoryId == null)
		{
			return null;
		}

		if (categoriesById == null)
		{
			if (this.storeObject == null)
			{
				return null;
			}

			for (Category c : this.storeObject.getCategories())
			{
				if (c.getId().equals(categoryId))
				{
					return c;
				}
			}

			return null;
		}

		return categoriesById.get(categoryId);
	}

	/**
	 * Refresh the store and call completionRunnable when it is done fetching
	 * @param completionRunnable Called when the store has been fetched successfully
	 */
	public void fetch(final Runnable completionRunnable)
	{
		try
		{
			// Errors from cancelling are ignored, so a new fetch always starts.
			if (pendingCall != null && !pendingCall.isCanceled())
			{
				pendingCall.cancel();
			}
		}
		catch (Exception ignored) {}

		if (storeObject == null)
		{
			// The loading dialog shows only when there is nothing to display yet, but hideLoading
			// runs on every result.
			showLoading();
		}

		pendingCall = ApiCalls.fetchStore(new ResultCallback<ApiResponse<StoreObject>>()
		{
			@Override
			public void onResult(ApiResponse<StoreObject> storeResponse)
			{
				pendingCall = null;
				hideLoading();

				if (storeResponse != null && storeResponse.isSuccessful())
				{
					StoreObject newStore = storeResponse.getResult();
					String newStoreString = newStore == null ? null : StringUtils.toJson(newStore);
					String oldStoreString = storeObject == null ? null : StringUtils.toJson(storeObject);
					// Compares JSON forms: both null gives true, while an old null and a new store
					// gives false.
					boolean isSame = newStoreString == null ? oldStoreString == null : newStoreString.equals(oldStoreString);

					// A successful response without a result keeps the previous store, and the
					// event then carries that previous store.
					setStore(newStore);

					// Notify store has been updated
					setChanged();
					notifyObservers(new StoreEvent(1, storeObject, isSame));

					if (completionRunnable != null)
					{
						// Runs only on success, after observers are notified and before the store
						// is saved.
						completionRunnable.run();
					}

					persistStore(storeObject);
				}
				else
				{
					if (storeObject == null)
					{
						// Falls back to the saved copy: code 4 with isSame true if one is found,
						// otherwise code 2 with a null store.
						setStore(readStoredStore());

						// Notify with the cached store data, if any
						setChanged();
						notifyObservers(new StoreEvent(storeObject == null ? 2 : 4, storeObject, storeObject != null));
					}
					else
					{
						// Notify there was a failure
						setChanged();
						// A store already in memory is kept, but flagged as not the same.
						notifyObservers(new StoreEvent(4, storeObject, false));
					}
				}
			}
		});
	}

	protected void ensureLoaded()
	{
		if (this.storeObject == null)
		{
			setStore(readStoredStore());
			// Still refreshes after loading the saved copy, so the network version replaces it.
			refresh();
		}
	}

	public StoreObject getStore()
	{
		return this.storeObject;
	}

	public void refresh()
	{
		fetch(null);
	}

	protected void showLoading()
	{
		BaseActivity activity = MainApplication.getCurrentActivity();
		if (activity != null)
		{
			// Passes null for both arguments.
			activity.showMessage((String)null, (String)null);
		}
	}

	protected void hideLoading()
	{
		BaseActivity activity = MainApplication.getCurrentActivity();
		if (activity != null)
		{
			activity.dismissDialog();
		}
	}

	public void clearStore()
	{
		SettingsManager.getInstance().getPreferences().edit()
				       .remove("previous_successful_store_call_2.1")
				       .apply();
		this.storeObject = null;
		categoriesById = null;

		setChanged();
		notifyObservers(new StoreEvent(3, null, true));
	}

	@Override
	public void update(Observable observable, Object o)
	{
		if (o instanceof LoginEvent)
		{
			LoginEvent loginEvent = (LoginEvent) o;

			// State 1 wipes the saved store and refetches, state 2 only refetches, and any other
			// state is ignored.
			if (loginEvent.getState() == 1)
			{
				reset();
			}
			else if (loginEvent.getState() == 2)
			{
				this.refresh();
			}
		}
	}
}
