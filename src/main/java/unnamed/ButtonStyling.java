/*
 * Holds button colours and a drop-shadow flag read from JSON. Its getters fill in defaults and
 * normalise colour text in place.
 */
package unnamed;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Locale;

public class ButtonStyling {
	/**
	 * Fallbacks for the primary and secondary colours only; the danger colour has none.
	 */
	private static final String DEFAULT_PRIMARY_COLOR = "#339FAF",
		DEFAULT_SECONDARY_COLOR = "#747474";
	private static final boolean DEFAULT_DROPSHADOW = true;
	@SerializedName("primary_color")
	@Expose
	private String mPrimaryColor;
	@SerializedName("secondary_color")
	@Expose
	private String mSecondaryColor;
	@SerializedName("danger_color")
	@Expose
	private String mDangerColor;
	@SerializedName("dropshadow")
	@Expose
	private Boolean mDropShadow;
	
	/**
	 * Normalises like AppSettings.getLoggedInButtonColor but returns text, not a parsed colour:
	 * empty input gives the default, '#' is added, three digits expand, e.g. "fa0" → "#ffaa00".
	 * The result is stored back, so the work runs once; getSecondaryColor works the same way.
	 */
	public String getPrimaryColor() {
		if (StringUtils.isEmptyOrNullString(mPrimaryColor)) {
			mPrimaryColor = DEFAULT_PRIMARY_COLOR;
		}
		if (mPrimaryColor.charAt(0) != '#') {
			mPrimaryColor = "#" + mPrimaryColor;
		}
		if (mPrimaryColor.length() == 4) {
			mPrimaryColor = String.format(Locale.UK, "#%1$s%1$s%2$s%2$s%3$s%3$s", mPrimaryColor.charAt(1), mPrimaryColor.charAt(2), mPrimaryColor.charAt(3));
		}
		return mPrimaryColor;
	}
	
	public String getSecondaryColor() {
		if (StringUtils.isEmptyOrNullString(mSecondaryColor)) {
			mSecondaryColor = DEFAULT_SECONDARY_COLOR;
		}
		if (mSecondaryColor.charAt(0) != '#') {
			mSecondaryColor = "#" + mSecondaryColor;
		}
		if (mSecondaryColor.length() == 4) {
			mSecondaryColor = String.format(Locale.UK, "#%1$s%1$s%2$s%2$s%3$s%3$s", mSecondaryColor.charAt(1), mSecondaryColor.charAt(2), mSecondaryColor.charAt(3));
		}
		return mSecondaryColor;
	}
	
	/**
	 * Unlike the other colours, empty input returns null and leaves the field as it is, so callers
	 * must handle a missing danger colour.
	 */
	public String getDangerColor() {
		if (StringUtils.isEmptyOrNullString(mDangerColor)) {
			return null;
		}
		if (mDangerColor.charAt(0) != '#') {
			mDangerColor = "#" + mDangerColor;
		}
		if (mDangerColor.length() == 4) {
			mDangerColor = String.format(Locale.UK, "#%1$s%1$s%2$s%2$s%3$s%3$s", mDangerColor.charAt(1), mDangerColor.charAt(2), mDangerColor.charAt(3));
		}
		return mDangerColor;
	}
	
	public boolean getDropShadow() {
		if (mDropShadow == null) {
			mDropShadow = DEFAULT_DROPSHADOW;
		}
		return mDropShadow;
	}
}
