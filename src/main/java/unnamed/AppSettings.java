/*
 * Holds the app configuration that Gson fills from JSON, with each field read from the key in its
 * @SerializedName. Flag and number settings are boxed, so a key missing from the JSON leaves them
 * null. Their getters then substitute the class default and write it back into the field, so the
 * object changes on first read. Colour and text getters also normalise their raw strings in place,
 * and two setters let SettingsManager clear one-shot flags after acting on them.
 */
package unnamed;

import android.graphics.Color;
import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class AppSettings {
	static public final float DEFAULT_MAX_ZOOM = 3f;
	static public final boolean DEFAULT_FORCE_PDF_RENDERING = false;
	/**
	 * Fallbacks the boolean getters return, and store into their fields, when a key was absent or
	 * null in the JSON.
	 */
	private static final boolean DEFAULT_SWIPE_BETWEEN_TEXTMODE_ARTICLES = true,
		DEFAULT_SHOW_HUD_ON_START = true,
		DEFAULT_SHOW_ALTERNATE_HUD_TOGGLE = false,
		DEFAULT_HIDE_PURCHASE_BUTTONS = false,
		DEFAULT_HIDE_READER_XFORM_TOGGLE = false,
		DEFAULT_READER_SCROLL_PREVIEW = true,
		DEFAULT_FORCE_LOGOUT = false,
		DEFAULT_RECREATE_GUEST_CREDENTIALS = false,
		DEFAULT_HIDE_LOGIN_BUTTON = false,
		DEFAULT_CAPITAL_LETTERS_SUBSCRIPTION_BUTTONS_LABEL = false,
		DEFAULT_SHOW_CREATE_ACCOUNT_ON_PRODUCT_UNLOCK = true;
	private static final int DEFAULT_ROWS_PER_STORE_CATEGORY = 1;
	/**
	 * getLoggedInButtonColor falls back to the white code when its value is empty or "null";
	 * getFeedbackAddress falls back to the address when its value is empty.
	 */
	private static final String DEFAULT_LOGGED_IN_BUTTON_COLOR = "#ffffff",
		DEFAULT_FEEDBACK_ADDRESS = "mailto:support@publisher.example",
		DEFAULT_APP_NAME = "Unknown";

	@SerializedName("button_styling")
	@Expose
	private ButtonStyling mButtonStyling;
	@SerializedName("hide_purchase_buttons")
	@Expose
	private Boolean mHidePurchaseButtons;
	@SerializedName("capital_letters_subscription_buttons_label")
	@Expose
	private Boolean mCapitalLettersSubscriptionButtonsLabel;
	@SerializedName("hide_login_button")
	@Expose
	private Boolean mHideLoginButton;
	@SerializedName("hide_reader_xform_toggle")
	@Expose
	private Boolean mHideReaderXformToggle;
	@SerializedName("orientations")
	@Expose
	private OrientationSettings mOrientations;
	@SerializedName("reader_scroll_preview")
	@Expose
	private Boolean mReaderScrollPreview;
	@SerializedName("rows_per_store_category")
	@Expose
	private Integer mRowsPerStoreCategory;
	@SerializedName("show_alternate_hud_toggle")
	@Expose
	private Boolean mShowAlternateHudToggle;
	@SerializedName("show_create_account_on_product_unlock")
	@Expose
	private Boolean mShowCreateAccountOnProductUnlock;
	@SerializedName("android_redirect_to_url")
	@Expose
	private String mAndroidRedirectToUrl;
	@SerializedName("create_account_on_product_unlock_url")
	@Expose
	private String mCreateAccountOnProductUnlockUrl;
	@SerializedName("swipe_between_textmode_articles")
	@Expose
	private Boolean mSwipeBetweenTextmodeArticles;
	/**
	 * Starts as an empty list, but an explicit null in the JSON overwrites it; getUserButtons
	 * undoes that.
	 */
	@SerializedName("user_buttons")
	@Expose
	private List<PageConfig> mUserButtons = new ArrayList<>();
	@SerializedName("app_name")
	@Expose
	private String mAppName;
	@SerializedName("feedback_address")
	@Expose
	private String mFeedbackAddress;
	@SerializedName("show_hud_on_start")
	@Expose
	private Boolean mShowHudOnStart;
	@SerializedName("max_zoom")
	@Expose
	private Float mMaxZoom;
	@SerializedName("force_logout")
	@Expose
	private Boolean mForceLogout;
	@SerializedName("force_logout_message")
	@Expose
	private String mForceLogoutMessage;
	@SerializedName("recreate_guest_credentials")
	@Expose
	private Boolean mRecreateGuestCredentials;
	@SerializedName("google_analytics_tracking_id")
	@Expose
	private String mGoogleAnalyticsTrackingId;
	@SerializedName("global_google_analytics_tracking_id")
	@Expose
	private String mGlobalGoogleAnalyticsTrackingId;
	@Expose
	@SerializedName("feedback_button_label")
	private String mFeedbackButtonLabel;
	@Expose
	@SerializedName("remove_magazine_popup_label")
	private String mRemoveMagazinePopupLabel;
	@Expose
	@SerializedName("remove_magazine_popup_text")
	private String mRemoveMagazinePopupText;
	@Expose
	@SerializedName("remove_magazine_button_label")
	private String mRemoveMagazineButtonLabel;
	@Expose
	@SerializedName("options")
	private Map<String, Object> mOptions;

	/**
	 * Raw colour text as sent; getLoggedInButtonColor accepts it with or without '#' and in
	 * three-digit shorthand, and rewrites this field to the normalised form.
	 */
	@SerializedName("logged_in_button_color")
	@Expose
	private String mLoggedInButtonColor;

	public String getFeedbackButtonLabel() {
		return mFeedbackButtonLabel;
	}

	public void setAndroidRedirectToUrl(String androidRedirectToUrl) {
		mAndroidRedirectToUrl = androidRedirectToUrl;
	}

	/**
	 * SettingsManager calls this with false before acting on the flag, so the same settings object
	 * cannot trigger a second logout.
	 */
	public void setForceLogout(boolean forceLogout) {
		mForceLogout = forceLogout;
	}

	/**
	 * Falls back to the built-in address when StringUtils.isEmptyOrNullString accepts the stored
	 * value, and keeps that fallback in the field.
	 */
	public String getFeedbackAddress() {
		if (StringUtils.isEmptyOrNullString(mFeedbackAddress)) {
			mFeedbackAddress = DEFAULT_FEEDBACK_ADDRESS;
		}
		return mFeedbackAddress;
	}

	/**
	 * Set to false by SettingsManager as soon as it acts on the flag, so each fetched settings
	 * object resets the guest at most once.
	 */
	public void setRecreateGuestCredentials(boolean recreateGuestCredentials) {
		mRecreateGuestCredentials = recreateGuestCredentials;
	}

	/**
	 * An empty id becomes null, and stays null in the field, so callers need only a null check;
	 * getGoogleAnalyticsTrackingId does the same.
	 */
	public String getGlobalGoogleAnalyticsTrackingId() {
		if (StringUtils.isEmptyOrNullString(mGlobalGoogleAnalyticsTrackingId)) {
			mGlobalGoogleAnalyticsTrackingId = null;
		}
		return mGlobalGoogleAnalyticsTrackingId;
	}

	public String getGoogleAnalyticsTrackingId() {
		if (StringUtils.isEmptyOrNullString(mGoogleAnalyticsTrackingId)) {
			mGoogleAnalyticsTrackingId = null;
		}
		return mGoogleAnalyticsTrackingId;
	}

	/**
	 * Returns a default ButtonStyling when the JSON had no button_styling object, so callers never
	 * get null here.
	 */
	public ButtonStyling getButtonStyling() {
		if (mButtonStyling == null) {
			mButtonStyling = new ButtonStyling();
		}
		return mButtonStyling;
	}

	public boolean isHideLoginButton() {
		if (mHideLoginButton == null) {
			mHideLoginButton = DEFAULT_HIDE_LOGIN_BUTTON;
		}
		return mHideLoginButton;
	}

	public boolean isHidePurchaseButtons() {
		if (mHidePurchaseButtons == null) {
			mHidePurchaseButtons = DEFAULT_HIDE_PURCHASE_BUTTONS;
		}
		return mHidePurchaseButtons;
	}

	public boolean isHideReaderXformToggle() {
		if (mHideReaderXformToggle == null) {
			mHideReaderXformToggle = DEFAULT_HIDE_READER_XFORM_TOGGLE;
		}
		return mHideReaderXformToggle;
	}

	public OrientationSettings getOrientations() {
		if (mOrientations == null) {
			mOrientations = new OrientationSettings();
		}
		return mOrientations;
	}

	public boolean isReaderScrollPreview() {
		if (mReaderScrollPreview == null) {
			mReaderScrollPreview = DEFAULT_READER_SCROLL_PREVIEW;
		}
		return mReaderScrollPreview;
	}

	/**
	 * Defaults to 1 when the key is absent; any value that is sent is returned unchanged,
	 * including zero or a negative number.
	 */
	public int getRowsPerStoreCategory() {
		if (mRowsPerStoreCategory == null) {
			mRowsPerStoreCategory = DEFAULT_ROWS_PER_STORE_CATEGORY;
		}
		return mRowsPerStoreCategory;
	}

	public boolean isShowAlternateHudToggle() {
		if (mShowAlternateHudToggle == null) {
			mShowAlternateHudToggle = DEFAULT_SHOW_ALTERNATE_HUD_TOGGLE;
		}
		return mShowAlternateHudToggle;
	}

	public boolean isShowCreateAccountOnProductUnlock() {
		if (mShowCreateAccountOnProductUnlock == null) {
			mShowCreateAccountOnProductUnlock = DEFAULT_SHOW_CREATE_ACCOUNT_ON_PRODUCT_UNLOCK;
		}
		return mShowCreateAccountOnProductUnlock;
	}

	public String getCreateAccountOnProductUnlockUrl() {
		return mCreateAccountOnProductUnlockUrl;
	}

	public boolean isSwipeBetweenTextmodeArticles() {
		if (mSwipeBetweenTextmodeArticles == null) {
			mSwipeBetweenTextmodeArticles = DEFAULT_SWIPE_BETWEEN_TEXTMODE_ARTICLES;
		}
		return mSwipeBetweenTextmodeArticles;
	}

	/**
	 * Never returns null. The stored list itself is returned, so changes a caller makes to it
	 * alter these settings.
	 */
	public List<PageConfig> getUserButtons() {
		if (mUserButtons == null) {
			mUserButtons = new ArrayList<>();
		}
		return mUserButtons;
	}

	public boolean isShowHudOnStart() {
		if (mShowHudOnStart == null) {
			mShowHudOnStart = DEFAULT_SHOW_HUD_ON_START;
		}
		return mShowHudOnStart;
	}

	public float getMaxZoom() {
		if (mMaxZoom == null) {
			mMaxZoom = DEFAULT_MAX_ZOOM;
		}
		return mMaxZoom;
	}

	public boolean isForceLogout() {
		if (mForceLogout == null) {
			mForceLogout = DEFAULT_FORCE_LOGOUT;
		}
		return mForceLogout;
	}

	public boolean isRecreateGuestCredentials() {
		if (mRecreateGuestCredentials == null) {
			mRecreateGuestCredentials = DEFAULT_RECREATE_GUEST_CREDENTIALS;
		}
		return mRecreateGuestCredentials;
	}

	/**
	 * Null unless the JSON set it; SettingsManager treats empty or "null" text as no redirect and
	 * clears this field after one attempt.
	 */
	public String getAndroidRedirectToUrl() {
		return mAndroidRedirectToUrl;
	}

	/**
	 * An empty message, or the literal text "null" in any letter case, is stored as null, so
	 * SettingsManager shows an alert only for real text.
	 */
	public String getForceLogoutMessage() {
		if (mForceLogoutMessage != null
			&& (mForceLogoutMessage.length() == 0 || mForceLogoutMessage.toLowerCase().equals("null"))) {
			mForceLogoutMessage = null;
		}
		return mForceLogoutMessage;
	}

	/**
	 * Normalises the stored text in steps that are each written back: empty or exactly "null"
	 * becomes "#ffffff", a missing '#' is added, and a three-digit form doubles each digit, e.g.
	 * "3af" → "#3af" → "#33aaff". Color.parseColor then returns the opaque 0xFF33AAFF; text it
	 * cannot parse makes it throw IllegalArgumentException.
	 */
	public int getLoggedInButtonColor() {
		if (TextUtils.isEmpty(mLoggedInButtonColor)
			|| mLoggedInButtonColor.equals("null")) {
			mLoggedInButtonColor = DEFAULT_LOGGED_IN_BUTTON_COLOR;
		}
		if (mLoggedInButtonColor.charAt(0) != '#') {
			mLoggedInButtonColor = "#" + mLoggedInButtonColor;
		}
		if (mLoggedInButtonColor.length() == 4) {
			mLoggedInButtonColor = String.format(Locale.UK, "#%1$s%1$s%2$s%2$s%3$s%3$s", mLoggedInButtonColor.charAt(1), mLoggedInButtonColor.charAt(2), mLoggedInButtonColor.charAt(3));
		}

		return Color.parseColor(mLoggedInButtonColor);
	}

	public String getRemoveMagazinePopupLabel() {
		return mRemoveMagazinePopupLabel;
	}

	public String getRemoveMagazinePopupText() {
		return mRemoveMagazinePopupText;
	}

	public String getRemoveMagazineButtonLabel() {
		return mRemoveMagazineButtonLabel;
	}

	/**
	 * Returns the map itself, or null when the key was absent; no default is applied.
	 */
	public Map<String, Object> getOptions() {
		return mOptions;
	}
}
