package unnamed;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.valnomex.whitelabel.BaseActivity;
import com.valnomex.wl.hifimusik.R;

import java.io.File;
import java.lang.reflect.Type;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Static helpers for UI, JSON, storage and string handling; the class cannot be instantiated and
 * keeps a lazily built Gson and a cached density flag.
 */
public final class StringUtils {
	private static final String TAG = "zf";
	private static Gson gson;
	private static Boolean lowDensityCache;
	
	private StringUtils() {
	}
	
	/**
	 * Linear interpolate between a and b with parameter t.
	 */
	public static float lerp(float a, float b, float t) {
		return a + t * (b - a);
	}
	
	/**
	 * Check if this is a android tablet
	 * @param context to resolve bool resource for
	 * @return true if tablet
	 */
	public static boolean isTablet(Context context) {
		if(context == null) return false;
		return context.getResources().getBoolean(R.bool.isTablet);
	}
	
	/**
	 * Convert DP to px
	 * @param context to use to resolve conversion
	 * @param dp to convert
	 * @return px value
	 */
	public static float dpToPx(Context context, float dp) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
	}
	
	/**
	 * Get the next power of two above the given value.
	 */
	public static int nextPowerOfTwo(int value) {
		// Rounds up to a power of two via logarithms, so 5 gives 8 and an exact power such as 8
		// stays 8; values of 1 give 1, and zero or negative input yields a NaN-based cast of 0.
		return (int) Math.ceil(Math.pow(2, Math.ceil(Math.log(value) / Math.log(2))));
	}
	
	/**
	 * Create an email intent.
	 * @param to The recipient.
	 * @param subject The message subject.
	 * @param body The email body.
	 * @param cc The cc recipient.
	 * @return The intent to launch.
	 */
	public static Intent createEmailIntent(String to, String subject, String body, String cc) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		if(to != null) {
			intent.putExtra(Intent.EXTRA_EMAIL, new String[] { to });
		}
		if(subject != null) {
			intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		}
		if(body != null) {
			intent.putExtra(Intent.EXTRA_TEXT, body);
		}
		
		if(cc != null) {
			// EXTRA_CC takes an array, as EXTRA_EMAIL does.
			intent.putExtra(Intent.EXTRA_CC, new String[] { cc });
		}

		// The rfc822 type limits the chooser to apps that handle email messages.
		intent.setType("message/rfc822");
		return intent;
	}
	
	/**
	 * Deserializes with the shared Gson; empty input, a null type or malformed JSON all return
	 * null, and only syntax errors are caught.
	 */
	public static <T> T fromJson(String jsonString, Type type) {
		if (TextUtils.isEmpty(jsonString) || type == null) {
			return null;
		}
		
		try {
			return getGson().fromJson(jsonString, type);
		} catch (JsonSyntaxException e) {
			// Malformed JSON: log it and return null.
			Logger.logError(TAG, "Tried to deserialize jsonString: " + jsonString);
			Logger.debugException(TAG, e);
		}
		return null;
	}

	/**
	 * Serializes the object to a JSON string, using its runtime class as type.
	 * @param src Object to serialize.
	 * @return The serialized object or <i>"{}"</i> if failed.
	 */
	public static String toJson(Object src) {
		// The runtime class is used, so generic type arguments of src are not seen by Gson; src
		// must not be null here.
		Type typeOfSrc = src.getClass();
		return toJsonOr(src, typeOfSrc, "{}");
	}
	
	
	/**
	 * Serializes the object to a JSON string. The object will be serialized as static type <i>typeOfSrc</i>.
	 * @param src Object to serialize.
	 * @param typeOfSrc The static type of the specified object for serialization.
	 * @param def Will return this if null.
	 * @return The serialized object or <i>def</i> if failed.
	 */
	public static String toJsonOr(Object src, Type typeOfSrc, String def) {
		if (src == null || typeOfSrc == null) {
			return def;
		}
		
		try {
			Gson gson = getGson();
			String json = gson.toJson(src, typeOfSrc);
			
			if (json == null) {
				return def;
			}
			
			return json;
		} catch (Exception e) {
			Logger.debugCaught(e);
			return def;
		}
	}
	
	public static void showKeyboard(Context context, View v) {
		if(context == null || v == null) return;
		
		InputMethodManager imm = (InputMethodManager)context.getSystemService(
			      Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
	}
	
	public static void setEnabledRecursive(View mainView, boolean enabled) {
		mainView.setEnabled(enabled);
		if (mainView instanceof ViewGroup) {
            ViewGroup group = (ViewGroup)mainView;
        for (int idx = 0 ; idx < group.getChildCount() ; idx++) {
        	setEnabledRecursive(group.getChildAt(idx), enabled);
               }
          }
	}
	
	public static void addTextShadow(TextView textView) {
		if(textView == null) return;
		textView.setShadowLayer(5, 0, 2, Color.BLACK);
	}
	
	/**
	 * If less than 200MB of storage is available, shows a dialog that offers to delete the
	 * downloaded issues; otherwise runs the callback.
	 * 
	 * @param onHasStorage run when enough storage is available
	 */
	public static void ensureFreeSpace(final BaseActivity activity, final Runnable onHasStorage) {
		// The threshold is 200 MiB, that is 209,715,200 bytes.
		boolean hasStorage = getAvailableStorageBytes() >= 1024*1024 * 200;
		
		if(!hasStorage) {
			final List<Issue> issues = IssueCache.getInstance().getAllIssues();
			if(issues == null || issues.isEmpty()) {
				onHasStorage.run();
			} else {
				// Counts issues with nonzero progress, which are the only ones the delete action
				// removes; with none, the dialog offers no deletion.
				int amount = 0;
				for (final Issue issue : issues) {
					if (issue != null && issue.getProgress() != 0) {
						amount++;
					}
				}
				
				if(amount == 0) {
					new AlertDialog.Builder(activity)
						.setTitle(R.string.not_enough_space_title)
						.setMessage(R.string.not_enough_space_message)
						.setCancelable(true)
						.setNegativeButton(R.string.ok, null)
					.show();
				}
				else {
					new AlertDialog.Builder(activity)
						.setTitle(R.string.not_enough_space_title)
						.setMessage(R.string.not_enough_space_prompt)
						.setCancelable(true)
						.setNegativeButton(R.string.cancel, null)
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								
								// The latch counts every issue, not just deleted ones, because the
								// worker counts down once per list entry.
								final CountDownLatch latch = new CountDownLatch(issues.size());
								activity.showMessage((String)null, (String)null);
								
								Thread thread = new Thread(new Runnable() {
									@Override
									public void run() {
										android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
										for (final Issue issue : issues) {
											if (issue != null && issue.getProgress() != 0) {
												issue.removeIssue();
											}
											latch.countDown();
										}
									}		
								});
								
								thread.start();
								
								// The click handler returns at once; a thread of its own waits
								// until the worker has walked the whole list.
								new Thread(new Runnable() {
									@Override
									public void run() {
										try {
											latch.await();
										} catch (InterruptedException e) {
											e.printStackTrace();
										}
										
										activity.runOnUiThread(new Runnable() {
											@Override
											public void run() {
												activity.dismissDialog();
												// Checks again after deletion, so the dialog reappears
												// or the callback runs depending on the new free space,
												// while the screen is still there.
												if (activity.isActive()) {
													ensureFreeSpace(activity, onHasStorage);
												}
											}
										});
									}
								}).start();
							}
						})
					.show();
				}
			}
		}
		else {
			onHasStorage.run();
		}
	}
	
	static long getAvailableStorageBytes() {
		File rootDir = Environment.getExternalStorageDirectory();
		StatFs stat = new StatFs(rootDir.getPath());
		
		long blockSize = 0;
		long blocks = 0;
		
		// API 18 added the long-returning StatFs getters; older levels use the int versions.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			blockSize = stat.getBlockSizeLong();
			blocks = stat.getAvailableBlocksLong();
		}
		else {
			blockSize = stat.getBlockSize();
		    blocks = stat.getAvailableBlocks();
		}
		
		// Available bytes are block size times free blocks, for example 4096 times 100,000 gives
		// 409,600,000.
		return blockSize * blocks;
	}
	
	/**
	 * @param dir The directory to calculate file size for.
	 * @return The size in bytes of a directory/file.
	 */
	public static long getFileSize(File dir) {
		long bytes = 0;
		
		if(dir != null && dir.exists()) {
			if(dir.isDirectory()) {
				
				for (File file : dir.listFiles()) {
					bytes += getFileSize(file);
				}
			}
			
			else {
				bytes += dir.length();
			}
		}
		
		
		return bytes;
	}
	
	/**
	 * Capitalizes the first letter of each space-separated word and joins them with single spaces.
	 */
	public static String capitalizeWords(String str) {
		StringBuilder retStr = new StringBuilder();
		String[] split = str.split(" ");
		
	    for (String s : split) {
	        char[] letters = s.trim().toCharArray();
	        // Empty words, from a leading or repeated space or an empty string, are left out.
	        if (letters.length == 0) {
	            continue;
	        }
	        letters[0] = Character.toUpperCase(letters[0]);
	        s = new String(letters);
	        retStr.append(s);
	        retStr.append(" ");
	    }
	    
	    return retStr.toString().trim();
	}
	
	public static void hideKeyboard(Context context, View v) {
		if(context == null || v == null) return;
		InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}
	
	/**
	 * Builds the shared Gson on first use; only fields marked with Expose are handled, and the
	 * lenient adapters apply to boxed and primitive booleans, floats, doubles and ints.
	 */
	public static Gson getGson(){
		if(gson == null)
		{
			BooleanAdapter booleanAdapter = new BooleanAdapter();
			gson = new GsonBuilder()
			.excludeFieldsWithoutExposeAnnotation()
			.registerTypeAdapter(Boolean.class, booleanAdapter)
			.registerTypeAdapter(Boolean.TYPE, booleanAdapter)
			.registerTypeAdapter(Float.class, new FloatAdapter(true))
			.registerTypeAdapter(Float.TYPE, new FloatAdapter(false))
			.registerTypeAdapter(Double.class, new DoubleAdapter(true))
			.registerTypeAdapter(Double.TYPE, new DoubleAdapter(false))
			.registerTypeAdapter(Integer.class, new IntegerAdapter(true))
			.registerTypeAdapter(Integer.TYPE, new IntegerAdapter(false))
			.create();
		}

		return gson;
	}
	
	/**
	 * Null or empty input returns an empty string rather than null.
	 */
	public static String capitalizeFirst(String input){
		if(input != null && input.length() != 0){
			char firstChar = input.charAt(0);
			if(Character.isUpperCase(firstChar)){
				return input;
			} else {
				return Character.toUpperCase(firstChar) + input.substring(1);	
			}
		} else {
			return "";
		}
	}
	
	/**
	 * Returns true if the API level is below 16 or above 18.
	 */
	public static boolean isUnsupportedAndroid() {
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN || Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
			return true;
		}
		return false;
	}
	
	/**
	 * The result is cached across calls after the first success; a failed lookup returns true
	 * without caching.
	 */
	public static boolean isLowDensity(Context context) {
		if(lowDensityCache == null) {
			try {
				// Densities up to and including hdpi count as low.
				lowDensityCache = context.getResources().getDisplayMetrics().densityDpi <= DisplayMetrics.DENSITY_HIGH;
			} catch(Exception e) {
				return true;
			}
		}

		return lowDensityCache;
	}
	
	public static boolean isEmptyOrNullString(String input) {
		// Also treats the literal text "null" as empty.
		return TextUtils.isEmpty(input) || input.equals("null");
	}
	
	/**
	 * Recursively deletes everything from {@code fileOrDirectory}
	 */
	public static void deleteRecursive(File fileOrDirectory) {
		if(fileOrDirectory == null || !fileOrDirectory.exists()) return;
	    
		if (fileOrDirectory.isDirectory()) {
	        for (File child : fileOrDirectory.listFiles())
	            deleteRecursive(child);
	    }
	    fileOrDirectory.delete();
	}
	
}
