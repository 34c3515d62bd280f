/*
 * Decides which screen orientations are allowed, using the tablet or phone entry as
 * StringUtils.isTablet reports. The top-level portrait and landscape values only seed a phone or
 * tablet entry that the JSON left out.
 */
package unnamed;

import android.content.Context;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class OrientationSettings {
	@Expose
	@SerializedName("portrait")
	private Boolean mPortrait;
	
	@Expose
	@SerializedName("landscape")
	private Boolean mLandscape;
	
	@Expose
	@SerializedName("phone")
	private DeviceOrientation mPhone;
	
	@Expose
	@SerializedName("tablet")
	private DeviceOrientation mTablet;
	
	@Expose
	@SerializedName("free_rotate_in_reader")
	private Boolean mFreeRotateInReader;
	
	public Boolean getFreeRotateInReader() {
		if (mFreeRotateInReader == null) {
			mFreeRotateInReader = true;
		}
		return mFreeRotateInReader;
	}
	
	/**
	 * E.g. JSON with only landscape false yields an entry with portrait true and landscape false,
	 * so this returns false on any device.
	 */
	public boolean isLandscapeAllowed(Context context) {
		boolean tablet = StringUtils.isTablet(context);
		DeviceOrientation orientation = tablet ? getTablet() : getPhone();
		return orientation.isLandscape();
	}
	
	/**
	 * Built lazily from the top-level values; the tablet gets its own separate instance built from
	 * the same values.
	 */
	public DeviceOrientation getPhone() {
		if (mPhone == null) {
			mPhone = new DeviceOrientation(mPortrait, mLandscape);
		}
		return mPhone;
	}
	
	public boolean isPortraitAllowed(Context context) {
		boolean tablet = StringUtils.isTablet(context);
		DeviceOrientation orientation = tablet ? getTablet() : getPhone();
		return orientation.isPortrait();
	}
	
	public DeviceOrientation getTablet() {
		if (mTablet == null) {
			mTablet = new DeviceOrientation(mPortrait, mLandscape);
		}
		return mTablet;
	}
}
