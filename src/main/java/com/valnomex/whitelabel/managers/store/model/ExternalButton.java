/*
 * Models an external link button: its URL, its label and three display flags. It is built by Gson
 * from the annotated keys, from an already parsed LinkedTreeMap, or from a Parcel. The flags are
 * nullable Boolean fields, and their getters replace a missing value with a default and store it.
 * Because writeToParcel goes through those getters, a parceled copy always has all three flags
 * set. Equality and hashing use the URL in lower case, so buttons whose URLs differ only in letter
 * case match on that field.
 */
package com.valnomex.whitelabel.managers.store.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.internal.LinkedTreeMap;

import unnamed.AbstractPlaceholder;

public class ExternalButton extends AbstractPlaceholder implements Parcelable {
    @Expose
    @SerializedName("url")
    private String mUrl;

    @Expose
    @SerializedName(value = "mButtonText", alternate = {"button_text", "buttonText"})
    private String mButtonText;

    @Expose
    @SerializedName("do_not_pre_cache")
    private Boolean mDoNotPreCache;

    @Expose
    @SerializedName("use_simple_browser")
    private Boolean mUseSimpleBrowser;

    @Expose
    @SerializedName("zoom_controls_enabled")
    private Boolean mZoomControlsEnabled;

    /**
     * Builds the button from a generic map, such as the one Gson produces for an untyped JSON
     * object. The casts expect string values for the URL and label and Boolean values for the
     * flags. A missing key leaves its field null.
     */
    public ExternalButton(LinkedTreeMap map) {
        mUrl = (String) map.get("url");
        mDoNotPreCache = (Boolean) map.get("do_not_pre_cache");
        mUseSimpleBrowser = (Boolean) map.get("use_simple_browser");
        mZoomControlsEnabled = (Boolean) map.get("zoom_controls_enabled");
        // The "buttonText" key wins; "button_text" is used only when that value is null or empty.
        mButtonText = (String) map.get("buttonText");
        if (TextUtils.isEmpty(mButtonText)) {
            mButtonText = (String) map.get("button_text");
        }
    }

    public ExternalButton(Parcel in) {
        mUrl = in.readString();
        mButtonText = in.readString();
        // Each flag arrives as 1 or 0, so after unparceling none of the three flags is null.
        mDoNotPreCache = in.readInt() == 1;
        mUseSimpleBrowser = in.readInt() == 1;
        mZoomControlsEnabled = in.readInt() == 1;
    }

    public String getUrl() {
        return mUrl;
    }

    public String getButtonText() {
        return mButtonText;
    }

    /**
     * A missing value is treated as false and written back into the field, so later calls skip the
     * check.
     */
    public boolean isDoNotPreCache() {
        if (mDoNotPreCache == null) {
            mDoNotPreCache = false;
        }
        return mDoNotPreCache;
    }

    public boolean isUseSimpleBrowser() {
        if (mUseSimpleBrowser == null) {
            mUseSimpleBrowser = false;
        }
        return mUseSimpleBrowser;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mUrl);
        dest.writeString(mButtonText);
        // Written through the getters, so null flags are sent as their defaults: false, false and
        // true.
        dest.writeInt(isDoNotPreCache() ? 1 : 0);
        dest.writeInt(isUseSimpleBrowser() ? 1 : 0);
        dest.writeInt(isZoomControlsEnabled() ? 1 : 0);
    }

    /**
     * Unlike the other two flags, a missing value here defaults to true and is stored.
     */
    public boolean isZoomControlsEnabled() {
        if (mZoomControlsEnabled == null) {
            mZoomControlsEnabled = true;
        }
        return mZoomControlsEnabled;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ExternalButton that = (ExternalButton) o;

        // URLs are compared case-insensitively
        return !((mUrl == null ? that.mUrl != null : that.mUrl == null || !mUrl.toLowerCase().equals(that.mUrl.toLowerCase())) ||
                (mButtonText == null ? that.mButtonText != null : !mButtonText.equals(that.mButtonText)) ||
                (mDoNotPreCache == null ? that.mDoNotPreCache != null : mDoNotPreCache != that.mDoNotPreCache) ||
                (mUseSimpleBrowser == null ? that.mUseSimpleBrowser != null : mUseSimpleBrowser != that.mUseSimpleBrowser) ||
                (mZoomControlsEnabled == null ? that.mZoomControlsEnabled != null : mZoomControlsEnabled != that.mZoomControlsEnabled));
    }

    @Override
    public int hashCode() {
        // Combines the fields with the usual 31 * result + hash scheme; a null field adds 0. The
        // URL is hashed in lower case, as equals compares it.
        int result = 1;
        final int primeIndex = 31;

        Object[] hashableObjects = {
                this.mUrl == null ? null : this.mUrl.toLowerCase(),
                this.mButtonText,
                this.mDoNotPreCache,
                this.mUseSimpleBrowser,
                this.mZoomControlsEnabled
        };
        for (Object hashable : hashableObjects) {
            result = primeIndex * result + (hashable == null ? 0 : hashable.hashCode());
        }

        return result;
    }

    public static final Creator<ExternalButton> CREATOR = new Creator<ExternalButton>() {

        @Override
        public ExternalButton createFromParcel(Parcel in) {
            return new ExternalButton(in);
        }

        @Override
        public ExternalButton[] newArray(int size) {
            return new ExternalButton[size];
        }
    };
}
