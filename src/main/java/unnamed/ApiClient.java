/*
 * Static HTTP helper around one shared OkHttpClient. init builds the client once, with 60-second
 * timeouts and, when logging is on, an interceptor that logs timing. get, post and getAbsolute
 * adapt a string ResultCallback and an error Runnable to OkHttp callbacks, and pass the request to
 * enqueueGet or enqueuePost. Those two check the URL, attach the auth headers and enqueue the
 * request asynchronously. The auth headers merge extraHeaders with the signed-in account's id and
 * token and a push registration id. init must run before any request: until then the enqueue
 * methods return null and neither callback fires.
 */
package unnamed;

import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;

import com.google.firebase.iid.FirebaseInstanceId;
import com.valnomex.whitelabel.firebase.FirebaseIdService;

import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public final class ApiClient
{
	/**
	 * The https domain where the api lives. Remember the trailing forward slash
	 */
	public static String baseUrl;
	/**
	 * Null until init runs; while it is null every enqueue method returns null.
	 */
	private static OkHttpClient httpClient;

	/**
	 * Headers sent on every authenticated request; addAuthHeaders copies this map, so per-account
	 * headers never end up stored here.
	 */
	private static final HashMap<String, String> extraHeaders = new HashMap<>();

	/**
	 * The path is appended directly to baseUrl, and any response body is passed to callback
	 * whatever its HTTP status. An exception while reading the body, or one thrown by callback
	 * itself, goes to errorRunnable.
	 */
	public static Call get(final String tag, String path, final ResultCallback<String> callback, final Runnable errorRunnable)
	{
		return get(baseUrl + path,
				new okhttp3.Callback()
				{
					@Override
					public void onFailure(Call call, IOException e)
					{
						// When tag is null, the class's simple name is used as the log tag.
						Logger.debugException(tag == null ? ApiClient.class.getSimpleName() : tag, e);
						if (errorRunnable != null)
						{
							errorRunnable.run();
						}
					}

					@Override
					public void onResponse(Call call, Response response)
					{
						ResponseBody responseBody = response.body();
						try
						{
							if (callback != null)
							{
								callback.onResult(responseBody.string());
							}
						}
						catch (Exception e)
						{
							Logger.debugException(tag == null ? ApiClient.class.getSimpleName() : tag, e);
							if (errorRunnable != null)
							{
								errorRunnable.run();
							}
						}

						// Closed after the callback has run or failed.
						responseBody.close();
					}
				});
	}

	/**
	 * data holds alternating keys and values, e.g. "user", "a", "pass", "b" becomes two form
	 * fields.
	 */
	public static Call post(final String tag, String path, final ResultCallback<String> callback, final Runnable errorRunnable, String... data)
	{
		return enqueuePost(baseUrl + path, data,
				new okhttp3.Callback()
				{
					@Override
					public void onFailure(Call call, IOException e)
					{
						Logger.debugException(tag == null ? ApiClient.class.getSimpleName() : tag, e);
						if (errorRunnable != null)
						{
							errorRunnable.run();
						}
					}

					@Override
					public void onResponse(Call call, Response response)
					{
						ResponseBody responseBody = response.body();
						try
						{
							if (callback != null)
							{
								callback.onResult(responseBody.string());
							}
						}
						catch (Exception e)
						{
							Logger.debugException(tag == null ? ApiClient.class.getSimpleName() : tag, e);
							if (errorRunnable != null)
							{
								errorRunnable.run();
							}
						}

						responseBody.close();
					}
				});
	}

	public static Call get(String url, Callback callback)
	{
		return enqueueGet(url, true, callback);
	}

	/**
	 * Returns null without enqueuing if the client is not built, the URL fails Patterns.WEB_URL,
	 * or OkHttp rejects the URL; in those cases the callback never runs.
	 */
	public static Call enqueueGet(String url, boolean withAuth, Callback callback)
	{
		if (httpClient == null)
		{
			return null;
		}

		if (!Patterns.WEB_URL.matcher(url).matches())
		{
			return null;
		}

		Request.Builder builder;

		try
		{
			// Request.Builder.url throws for URLs OkHttp cannot parse, so that case is caught
			// here.
			builder = new Request.Builder().url(url);
		}
		catch (Exception e)
		{
			Logger.verboseCaught(e);
			return null;
		}

		if (withAuth)
		{
			addAuthHeaders(builder);
		}

		Request request = builder.build();
		Call call = httpClient.newCall(request);
		call.enqueue(callback);

		return call;
	}

	public static Call enqueuePost(String url, String[] data, Callback callback)
	{
		if (httpClient == null)
		{
			return null;
		}

		if (!Patterns.WEB_URL.matcher(url).matches())
		{
			return null;
		}

		FormBody.Builder bodyBuilder = new FormBody.Builder();

		if (data != null)
		{
			int arrayLength = data.length;

			// With an odd count the last element has no value and is skipped: 5 elements gives
			// arrayLength 4, pairs (0,1) and (2,3).
			if (data.length % 2 != 0)
			{
				arrayLength -= 1;
			}

			for (int i = 0; i < arrayLength; i += 2)
			{
				bodyBuilder.add(data[i], data[i + 1]);
			}
		}

		Request.Builder builder;

		try
		{
			builder = new Request.Builder()
					.url(url)
					.post(bodyBuilder.build());
		}
		catch (Exception e)
		{
			Logger.verboseCaught(e);
			return null;
		}

		// Unlike enqueueGet, a POST always carries the auth headers.
		addAuthHeaders(builder);

		Request request = builder.build();
		Call call = httpClient.newCall(request);
		call.enqueue(callback);

		return call;
	}

	public static void init()
	{
		// Repeat calls keep the existing client and baseUrl; only setBaseUrl changes the URL after
		// init.
		if (httpClient != null)
		{
			return;
		}

		// The api.base.url system property points the app at another server, such as the local
		// stand-in.
		baseUrl = System.getProperty("api.base.url", "https://www.api-host.example/api/v12/");

		// 60 * 1000 ms, that is 60 seconds, for each of connect, read and write.
		OkHttpClient.Builder builder = new OkHttpClient.Builder()
				.connectTimeout(60 * 1000, TimeUnit.MILLISECONDS)
				.readTimeout(60 * 1000, TimeUnit.MILLISECONDS)
				.writeTimeout(60 * 1000, TimeUnit.MILLISECONDS);

		if (Logger.enabled)
		{
			builder.addInterceptor(new Interceptor()
			{
				@Override
				public Response intercept(Chain chain) throws IOException
				{
					Request request = chain.request();
					long t1 = System.nanoTime();
					// Only header names are logged, the values carry the user's token
					Log.d(OkHttpClient.class.getSimpleName(), String.format("Sending request %s on %s%n%s", request.url(), chain.connection(), request.headers().names()));
					Response response = chain.proceed(request);
					long t2 = System.nanoTime();
					// Dividing nanoseconds by 1e6 gives milliseconds, e.g. 2,500,000 ns logs as
					// 2.5ms. Response headers are logged in full, unlike request headers.
					Log.d(OkHttpClient.class.getSimpleName(), String.format("Received response for %s in %.1fms%n%s", response.request().url(), (t2 - t1) / 1e6d, response.headers()));
					return response;
				}
			});
		}

		httpClient = builder.build();
	}

	/**
	 * A value set before init is overwritten, because init assigns baseUrl whenever the client is
	 * still null.
	 */
	public static void setBaseUrl(String url)
	{
		baseUrl = url;
	}

	public static void addHeader(String key, String value)
	{
		extraHeaders.put(key, value);
	}

	/**
	 * Account headers replace any extraHeaders entry with the same key, and builder.headers
	 * replaces all headers already on the builder.
	 */
	private static void addAuthHeaders(Request.Builder builder)
	{
		Account account = LoginManager.getInstance().getAccount();
		HashMap<String, String> headers = new HashMap<>(extraHeaders);

		if (account != null)
		{
			headers.put("X_VALNOMEX_UID", account.getUserId());
			headers.put("X_VALNOMEX_TOKEN", account.getUserToken());
		}

		String regId = null;
		try
		{
			// Any failure here is logged, and the id held by FirebaseIdService is used instead.
			regId = FirebaseInstanceId.getInstance().getToken();
		} catch(Exception e) {
			Logger.verboseCaught(e);
		}

		if (TextUtils.isEmpty(regId))
		{
			regId = FirebaseIdService.getRegistrationId();
		}

		// The registration header is left out when both sources give null or empty.
		if (!TextUtils.isEmpty(regId))
		{
			headers.put("X_VALNOMEX_ANDROID_REGISTRATION_ID", regId);
		}

		// Add headers
		builder.headers(Headers.of(headers));
	}

	/**
	 * Same handling as the relative get, but url is used exactly as given, without baseUrl.
	 */
	public static Call getAbsolute(final String tag, String url, final ResultCallback<String> callback, final Runnable errorRunnable)
	{
		return get(url,
				new okhttp3.Callback()
				{
					@Override
					public void onFailure(Call call, IOException e)
					{
						Logger.debugException(tag == null ? ApiClient.class.getSimpleName() : tag, e);
						if (errorRunnable != null)
						{
							errorRunnable.run();
						}
					}

					@Override
					public void onResponse(Call call, Response response)
					{
						ResponseBody responseBody = response.body();
						try
						{
							if (callback != null)
							{
								callback.onResult(responseBody.string());
							}
						}
						catch (Exception e)
						{
							Logger.debugException(tag == null ? ApiClient.class.getSimpleName() : tag, e);
							if (errorRunnable != null)
							{
								errorRunnable.run();
							}
						}

						responseBody.close();
					}
				});
	}

	public static OkHttpClient getClient()
	{
		return httpClient;
	}

	@SuppressWarnings("unused")
	public static void setChannel(String channel)
	{
		// Stored in extraHeaders, so it goes out on every later authenticated request.
		addHeader("X_VALNOMEX_CHANNEL", channel);
	}

	@SuppressWarnings("unused")
	public static String getHeader(String key)
	{
		return extraHeaders.get(key);
	}
}
