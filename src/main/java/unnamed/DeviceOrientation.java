/*
 * Records whether portrait and landscape are allowed for one kind of device; any unset value
 * counts as allowed.
 */
package unnamed;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class DeviceOrientation {
	private static final boolean DEFAULT_LANDSCAPE = true,
		DEFAULT_PORTRAIT = true;
	@Expose
	@SerializedName("portrait")
	private Boolean mPortrait;
	
	@Expose
	@SerializedName("landscape")
	private Boolean mLandscape;
	
	/**
	 * Gson cannot use this constructor, as the class has none without arguments, so absent keys
	 * leave nulls that the getters turn into true.
	 */
	public DeviceOrientation(Boolean portrait, Boolean landscape) {
		mPortrait = portrait == null ? DEFAULT_PORTRAIT : portrait;
		mLandscape = landscape == null ? DEFAULT_LANDSCAPE : landscape;
	}
	
	public boolean isLandscape() {
		if (mLandscape == null) {
			mLandscape = DEFAULT_LANDSCAPE;
		}
		return mLandscape;
	}
	
	public boolean isPortrait() {
		if (mPortrait == null) {
			mPortrait = DEFAULT_PORTRAIT;
		}
		return mPortrait;
	}
}
