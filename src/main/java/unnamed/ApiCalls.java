package unnamed;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.google.gson.reflect.TypeToken;
import com.valnomex.whitelabel.managers.issue.model.SearchInMagazineModel;
import com.valnomex.whitelabel.managers.issue.model.xform.XFormArticle;
import com.valnomex.whitelabel.managers.store.model.Category;
import com.valnomex.whitelabel.managers.store.model.StoreObject;

import java.lang.reflect.Type;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's endpoints over ApiClient. Every callback is called exactly once: on OkHttp's thread,
 * or on the calling thread when ApiClient sends nothing (no init, or a URL that fails
 * Patterns.WEB_URL). Replies in the ApiResponse envelope are never null: a request that fails,
 * is canceled or answers something unreadable gives status 0 and an empty message, which
 * IssueCache reads as "use the cache".
 */
public final class ApiCalls
{
	private static final String TAG = "ApiCalls";

	private ApiCalls() {}

	/**
	 * The returned Call is null when nothing was sent; the callback has then already had the
	 * failure reply.
	 */
	public static Call fetchStore(ResultCallback<ApiResponse<StoreObject>> callback)
	{
		return get("store", new TypeToken<ApiResponse<StoreObject>>() {}.getType(), callback);
	}

	public static Call fetchSettings(ResultCallback<ApiResponse<AppSettings>> callback)
	{
		return get("settings", new TypeToken<ApiResponse<AppSettings>>() {}.getType(), callback);
	}

	/**
	 * @param url a category's first_url or next_url, a full URL
	 */
	public static void fetchCategory(String url, ResultCallback<ApiResponse<Category>> callback)
	{
		// Wrapped first so the parser, the error runnable and the unsent case all pass through one
		// guard.
		ResultCallback<ApiResponse<Category>> once = once(callback);
		ApiResponse<Category> failure = failure();
		Type type = new TypeToken<ApiResponse<Category>>() {}.getType();
		// url is already absolute, so it is not put under the base URL.
		sent(ApiClient.getAbsolute(TAG, url, parsed(type, once, failure), answer(once, failure)), once, failure);
	}

	/**
	 * @param withBookmark     ask for the account's bookmark
	 * @param withPageServices ask for the preview, overlay and pdf URLs of the pages
	 */
	public static void fetchIssue(ResultCallback<ApiResponse<Issue>> callback, String issueId, boolean withBookmark, boolean withPageServices)
	{
		// Ids are percent-encoded so a slash or ? in them cannot change the path: issue "a/b"
		// gives issue/a%2Fb?bookmark=1&services=0.
		String path = "issue/" + Uri.encode(issueId) + "?bookmark=" + (withBookmark ? 1 : 0) + "&services=" + (withPageServices ? 1 : 0);
		get(path, new TypeToken<ApiResponse<Issue>>() {}.getType(), callback);
	}

	/**
	 * Three independent requests; each callback gets its own reply, once.
	 */
	public static void fetchXFormAssets(ResultCallback<ApiResponse<List<Hotspot>>> hotspotsCallback,
										ResultCallback<ApiResponse<List<XFormArticle>>> articlesCallback,
										ResultCallback<ApiResponse<List<XFormCategory>>> categoriesCallback,
										String issueId)
	{
		// Trailing slash so each asset name appends as its own path segment.
		String path = "issue/" + Uri.encode(issueId) + "/";
		get(path + "hotspots", new TypeToken<ApiResponse<List<Hotspot>>>() {}.getType(), hotspotsCallback);
		get(path + "articles", new TypeToken<ApiResponse<List<XFormArticle>>>() {}.getType(), articlesCallback);
		get(path + "categories", new TypeToken<ApiResponse<List<XFormCategory>>>() {}.getType(), categoriesCallback);
	}

	public static Call searchInMagazine(ResultCallback<ApiResponse<SearchInMagazineModel>> callback, String issueId, String query)
	{
		// The query is encoded too: "a b" is sent as q=a%20b.
		String path = "issue/" + Uri.encode(issueId) + "/search?q=" + Uri.encode(query);
		return get(path, new TypeToken<ApiResponse<SearchInMagazineModel>>() {}.getType(), callback);
	}

	/**
	 * Saves the account's bookmark for the issue; fire and forget.
	 *
	 * @param page 1-based page
	 */
	public static void saveCurrentPage(String issueId, int page)
	{
		// No callback and no error runnable, so the outcome is never reported.
		ApiClient.post(TAG, "issue/" + Uri.encode(issueId) + "/bookmark", null, null, "page", String.valueOf(page));
	}

	/**
	 * Creates a guest account. The reply is {"code": 100, "uid": ..., "token": ...}; null when
	 * the request fails or the reply is not JSON.
	 */
	public static void createGuestAccount(ResultCallback<JSONObject> callback)
	{
		final ResultCallback<JSONObject> once = once(callback);
		ResultCallback<String> parser = new ResultCallback<String>()
		{
			@Override
			public void onResult(String body)
			{
				// A reply that is not a JSON object is logged and passed on as null.
				JSONObject json = null;
				try
				{
					json = new JSONObject(body);
				}
				catch (JSONException e)
				{
					Logger.debugException(TAG, e);
				}
				once.onResult(json);
			}
		};
		// The error runnable and the unsent case both report null.
		sent(ApiClient.post(TAG, "user/guest", parser, answer(once, null)), once, null);
	}

	/**
	 * @param productId the valnomex product id of a magazine or subscription; null when the request
	 *                  fails
	 */
	public static void createNonce(ResultCallback<NonceResponse> callback, String productId)
	{
		ResultCallback<NonceResponse> once = once(callback);
		// parsed gives null for an unreadable reply as for a failed request; a null product id is
		// sent as an empty string.
		sent(ApiClient.post(TAG, "purchase/nonce", parsed(NonceResponse.class, once, null), answer(once, (NonceResponse) null),
				"product_id", notNull(productId)), once, null);
	}

	/**
	 * The callback gets the raw reply, {"code": 100, ...} when the receipt matches the nonce's
	 * product, or null when the request fails.
	 */
	public static void verifyPurchase(ResultCallback<String> callback, String signedData, String signature, long nonce)
	{
		final ResultCallback<String> once = once(callback);
		ResultCallback<String> reply = new ResultCallback<String>()
		{
			@Override
			public void onResult(String body)
			{
				// Passed on unparsed; checking for code 100 is left to the caller.
				once.onResult(body);
			}
		};
		sent(ApiClient.post(TAG, "purchase/verify", reply, answer(once, (String) null),
				"signed_data", notNull(signedData), "signature", notNull(signature), "nonce", String.valueOf(nonce)), once, null);
	}

	/**
	 * The callback gets true when the server unlocked the free issue for the account, false
	 * otherwise, never null.
	 */
	public static void unlockFreeIssue(ResultCallback<Boolean> callback, String productId)
	{
		final ResultCallback<Boolean> once = once(callback);
		ResultCallback<String> reply = new ResultCallback<String>()
		{
			@Override
			public void onResult(String body)
			{
				// A null envelope or any status other than 100 gives false.
				ApiResponse<Object> response = StringUtils.fromJson(body, new TypeToken<ApiResponse<Object>>() {}.getType());
				once.onResult(response != null && response.isSuccessful());
			}
		};
		// A failed or unsent request reports false, not null.
		sent(ApiClient.post(TAG, "purchase/free", reply, answer(once, false), "product_id", notNull(productId)), once, false);
	}

	/**
	 * Also true while a network is still connecting.
	 */
	public static boolean isOnline(Context context)
	{
		NetworkInfo info = activeNetwork(context);
		return info != null && info.isConnectedOrConnecting();
	}

	/**
	 * True only for a network already up, unlike isOnline.
	 */
	public static boolean isConnected(Context context)
	{
		NetworkInfo info = activeNetwork(context);
		return info != null && info.isConnected();
	}

	private static NetworkInfo activeNetwork(Context context)
	{
		// A null context reads as offline.
		if (context == null)
		{
			return null;
		}
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return manager == null ? null : manager.getActiveNetworkInfo();
	}

	/**
	 * GET of a path under ApiClient.baseUrl answering the ApiResponse envelope.
	 */
	private static <T> Call get(String path, Type type, ResultCallback<ApiResponse<T>> callback)
	{
		ResultCallback<ApiResponse<T>> once = once(callback);
		ApiResponse<T> failure = failure();
		return sent(ApiClient.get(TAG, path, parsed(type, once, failure), answer(once, failure)), once, failure);
	}

	/**
	 * Status 0 is never SUCCESS, so failures read as unsuccessful without a null check.
	 */
	private static <T> ApiResponse<T> failure()
	{
		return new ApiResponse<>(0, "", null);
	}

	/**
	 * ApiClient returns null without sending anything, and then calls nothing back.
	 */
	private static <T> Call sent(Call call, ResultCallback<T> once, T failure)
	{
		if (call == null)
		{
			// Called on the caller's thread, before this method returns.
			once.onResult(failure);
		}
		return call;
	}

	/**
	 * ApiClient may call its error runnable after the callback ran, when the callback throws; the
	 * guard keeps the caller's callback to a single call.
	 */
	private static <T> ResultCallback<T> once(final ResultCallback<T> callback)
	{
		final AtomicBoolean called = new AtomicBoolean();
		return new ResultCallback<T>()
		{
			@Override
			public void onResult(T result)
			{
				// compareAndSet lets only the first call through, whatever thread it comes from; a
				// null callback makes every call a no-op.
				if (callback != null && called.compareAndSet(false, true))
				{
					callback.onResult(result);
				}
			}
		};
	}

	private static <T> ResultCallback<String> parsed(final Type type, final ResultCallback<T> callback, final T failure)
	{
		return new ResultCallback<String>()
		{
			@Override
			public void onResult(String body)
			{
				T result = StringUtils.fromJson(body, type);
				// An unreadable body becomes the given failure value instead of reaching the
				// caller as parsed.
				callback.onResult(result != null ? result : failure);
			}
		};
	}

	private static <T> Runnable answer(final ResultCallback<T> callback, final T value)
	{
		return new Runnable()
		{
			@Override
			public void run()
			{
				// The same value on every run; once keeps it from reaching the caller twice.
				callback.onResult(value);
			}
		};
	}

	private static String notNull(String value)
	{
		// Form fields are sent as empty strings rather than null.
		return value == null ? "" : value;
	}
}
