/*
 * Holds the header image locations for a store screen, one per device class and orientation, plus
 * a link, as read by Gson from the annotated keys. Each device-specific getter falls back when its
 * own value is null or empty. Phone portrait and phone landscape fall back to the shared phone
 * value, tablet portrait to the generic portrait value, and tablet landscape to the generic
 * landscape value. The fallback is written into the field, so later calls and writeToParcel see
 * the filled value. The ForContext getters choose the tablet or phone variant using
 * StringUtils.isTablet.
 */
package com.valnomex.whitelabel.managers.store.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import unnamed.AbstractPlaceholder;
import unnamed.StringUtils;

public class Headers extends AbstractPlaceholder implements Parcelable {

    @Expose
    @SerializedName("phone")
    private String mPhone;

    @Expose
    @SerializedName("phone_portrait")
    private String mPhonePortrait;

    @Expose
    @SerializedName("phone_landscape")
    private String mPhoneLandscape;

    @Expose
    @SerializedName("tablet_portrait")
    private String mTabletPortrait;

    @Expose
    @SerializedName("tablet_landscape")
    private String mTabletLandscape;

    @Expose
    @SerializedName("landscape")
    private String mLandscape;

    @Expose
    @SerializedName("portrait")
    private String mPortrait;

    @Expose
    @SerializedName("link")
    private String mLink;

    /**
     * Reads the eight strings in the order writeToParcel writes them: the four shared values
     * first, then the four device-specific ones.
     */
    private Headers(Parcel in) {
        mPhone = in.readString();
        mLandscape = in.readString();
        mPortrait = in.readString();
        mLink = in.readString();
        mPhonePortrait = in.readString();
        mPhoneLandscape = in.readString();
        mTabletPortrait = in.readString();
        mTabletLandscape = in.readString();
    }

    public String getPhonePortrait() {
        // If mPhone is also null, the result stays null and the check repeats on the next call.
        if (TextUtils.isEmpty(mPhonePortrait)) {
            // Fall back to the shared phone header
            mPhonePortrait = mPhone;
        }
        return mPhonePortrait;
    }

    public String getPortraitForContext(Context context) {
        // For example, on a device where StringUtils.isTablet is true and tablet_portrait is
        // empty, this returns the "portrait" value.
        return StringUtils.isTablet(context) ? getTabletPortrait() : getPhonePortrait();
    }

    public String getPhoneLandscape() {
        if (TextUtils.isEmpty(mPhoneLandscape)) {
            // Fall back to the shared phone header
            mPhoneLandscape = mPhone;
        }
        return mPhoneLandscape;
    }

    public String getLandscapeForContext(Context context) {
        return StringUtils.isTablet(context) ? getTabletLandscape() : getPhoneLandscape();
    }

    public String getTabletPortrait() {
        if (TextUtils.isEmpty(mTabletPortrait)) {
            // Fall back to the generic portrait header
            mTabletPortrait = mPortrait;
        }
        return mTabletPortrait;
    }

    public String getTabletLandscape() {
        if (TextUtils.isEmpty(mTabletLandscape)) {
            // Fall back to the generic landscape header
            mTabletLandscape = mLandscape;
        }
        return mTabletLandscape;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mPhone);
        dest.writeString(mLandscape);
        dest.writeString(mPortrait);
        dest.writeString(mLink);
        dest.writeString(mPhonePortrait);
        dest.writeString(mPhoneLandscape);
        dest.writeString(mTabletPortrait);
        dest.writeString(mTabletLandscape);
    }

    public static final Creator<Headers> CREATOR = new Creator<Headers>() {
        @Override
        public Headers createFromParcel(Parcel in) {
            return new Headers(in);
        }

        @Override
        public Headers[] newArray(int size) {
            return new Headers[size];
        }
    };

    public String getLink() {
        return mLink;
    }
}
