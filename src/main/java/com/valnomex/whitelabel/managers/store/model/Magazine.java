/*
 * Represents a single magazine issue in the store. It holds identity, cover image URLs at three
 * resolutions, product ids, a price text, and flags for page count, xform capability and
 * ownership. Gson fills it from the annotated keys. The Parcelable form carries only the eight
 * string fields, in the order shared by the Parcel constructor and writeToParcel. Getters for the
 * nullable number and flags supply defaults: one page, xform capable, and not owned.
 */
package com.valnomex.whitelabel.managers.store.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import unnamed.AbstractPlaceholder;
import unnamed.StringUtils;

public class Magazine extends AbstractPlaceholder implements Parcelable {
    @Expose
    @SerializedName("id")
    private String mId;

    @Expose
    @SerializedName("name")
    private String mName;

    @Expose
    @SerializedName("preview_url")
    private String mThumbCoverUrl;

    @Expose
    @SerializedName("low_res_preview_url")
    private String mLowResThumbCoverUrl;

    @SerializedName("cover_url")
    @Expose
    private String mHighResCoverUrl;

    @Expose
    @SerializedName("product_id")
    private String mProductId;

    @Expose
    @SerializedName("android_product_id")
    private String mAndroidProductId;

    @Expose
    @SerializedName("price_info")
    private String mPriceInfo;

    @Expose
    @SerializedName("pages")
    private Integer mPages;

    @Expose
    @SerializedName("xform_capable")
    private Boolean mXformCapable;

    @Expose
    @SerializedName("is_owned")
    private Boolean mIsOwned;

    /**
     * Must read in the same order writeToParcel writes: id, name, low-res preview, preview, cover,
     * product id, Android product id, price info.
     */
    protected Magazine(Parcel in) {
        mId = in.readString();
        mName = in.readString();
        mLowResThumbCoverUrl = in.readString();
        mThumbCoverUrl = in.readString();
        mHighResCoverUrl = in.readString();
        mProductId = in.readString();
        mAndroidProductId = in.readString();
        mPriceInfo = in.readString();
    }

    /**
     * Chooses the low-res preview URL when StringUtils.isLowDensity returns true, and the normal
     * preview URL otherwise.
     */
    public String getThumbUrl(Context context) {
        return StringUtils.isLowDensity(context) ? mLowResThumbCoverUrl : mThumbCoverUrl;
    }

    /**
     * Overrides any value read from "is_owned".
     */
    public void setOwned(boolean isOwned) {
        this.mIsOwned = isOwned;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Magazine> CREATOR = new Creator<Magazine>() {
        @Override
        public Magazine createFromParcel(Parcel in) {
            return new Magazine(in);
        }

        @Override
        public Magazine[] newArray(int size) {
            return new Magazine[size];
        }
    };

    public String getHighResCoverUrl() {
        return mHighResCoverUrl;
    }

    public String getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public int getPages() {
        // A missing page count is stored as 1, so later calls also return 1.
        if (mPages == null) {
            mPages = 1;
        }
        return mPages;
    }

    public String getProductId() {
        return mProductId;
    }

    public boolean isOwned() {
        // Unlike the other defaults, a missing ownership flag is not stored; false is returned on
        // each call.
        return mIsOwned == null ? false : mIsOwned;
    }

    public String getAndroidProductId() {
        return mAndroidProductId;
    }


    public boolean isFree() {
        // A magazine is free only when the Android product id is exactly the string "0"; a null id
        // counts as not free.
        return "0".equals(mAndroidProductId);
    }

    public String getPriceInfo() {
        return mPriceInfo;
    }

    public boolean isXformCapable() {
        if (mXformCapable == null) {
            mXformCapable = true;
        }
        return mXformCapable;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mId);
        dest.writeString(mName);
        dest.writeString(mLowResThumbCoverUrl);
        dest.writeString(mThumbCoverUrl);
        dest.writeString(mHighResCoverUrl);
        dest.writeString(mProductId);
        dest.writeString(mAndroidProductId);
        dest.writeString(mPriceInfo);
    }
}
