/*
 * Models one overlay item placed on a page, with its id, name, placement type, link, url, click
 * callback, page, position, size and click-through flag. An instance is filled by Gson from the
 * JSON keys, copied from a PageOverlay, or rebuilt from a Parcel. Most getters swap a null field
 * for a default and store that default, so later reads and parcelling see it. writeToParcel and
 * the Parcel constructor must keep the same field order.
 */
package com.valnomex.whitelabel.managers.issue.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import unnamed.PageOverlay;

public class DynamicContent implements Parcelable {

    public static final String START_PAGE = "startpage";
    public static final String FULL_PAGE = "fullpage";

    @Expose
    @SerializedName("id")
    private String mId;

    @Expose
    @SerializedName("name")
    private String mName;

    @Expose
    @SerializedName("placement_type")
    private String mType;

    @Expose
    @SerializedName("link")
    private String mLink;

    @Expose
    @SerializedName("url")
    private String mUrl;

    @Expose
    @SerializedName("click_callback")
    private String mClickCallback;

    /**
     * Boxed so that a missing "page" key stays null and getPage() can report -1 for it.
     */
    @Expose
    @SerializedName("page")
    private Integer mPage;

    /**
     * The position and size fields are primitive floats, so a missing key leaves them at 0.
     */
    @Expose
    @SerializedName("x")
    private float mX;

    @Expose
    @SerializedName("y")
    private float mY;

    @Expose
    @SerializedName("width")
    private float mWidth;

    @Expose
    @SerializedName("height")
    private float mHeight;

    /**
     * Boxed so that a missing key stays null; getAllowClickThrough() turns that into false.
     */
    @Expose
    @SerializedName("allow_clickthrough")
    private Boolean mAllowClickThrough;

    public DynamicContent() {
        // for Gson initialization using reflection API
    }

    /**
     * Copies each PageOverlay value as returned; null handling is left to this class's getters.
     */
    public DynamicContent(PageOverlay pageOverlay) {
        mX = pageOverlay.getPosX();
        mY = pageOverlay.getPosY();
        mWidth = pageOverlay.getWidth();
        mHeight = pageOverlay.getHeight();

        mId = pageOverlay.getId();
        mName = pageOverlay.getName();
        mType = pageOverlay.getPlacementType();
        mUrl = pageOverlay.getUrl();
        mLink = pageOverlay.getLink();
        mClickCallback = pageOverlay.getClickCallback();
        mAllowClickThrough = pageOverlay.getClickThrough();
        mPage = pageOverlay.getPage();
    }

    /**
     * Stores "" on first call, so the field is no longer null when writeToParcel runs afterwards.
     */
    public String getName() {
        if (mName == null) {
            mName = "";
        }
        return mName;
    }

    public String getType() {
        if (mType == null) {
            mType = "";
        }
        return mType;
    }

    public String getLink() {
        if (mLink == null) {
            mLink = "";
        }
        return mLink;
    }

    public String getUrl() {
        if (mUrl == null) {
            mUrl = "";
        }
        return mUrl;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getClickCallback() {
        if (mClickCallback == null) {
            mClickCallback = "";
        }
        return mClickCallback;
    }

    /**
     * A missing page becomes -1 and is stored in the field, so later calls skip the check.
     */
    public int getPage() {
        if (mPage == null) {
            mPage = -1;
        }
        return mPage;
    }

    public float getX() {
        return mX;
    }

    public float getY() {
        return mY;
    }

    public float getWidth() {
        return mWidth;
    }

    public float getHeight() {
        return mHeight;
    }

    /**
     * Returns a Boolean object, but it is never null once this method has run.
     */
    public Boolean getAllowClickThrough() {
        if (mAllowClickThrough == null) {
            mAllowClickThrough = false;
        }
        return mAllowClickThrough;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mId);
        dest.writeString(mName);
        dest.writeString(mType);
        dest.writeString(mLink);
        dest.writeString(mUrl);
        dest.writeString(mClickCallback);
        // Goes through getPage() because writeInt cannot take null, so a missing page is written
        // as -1 and read back as -1.
        dest.writeInt(getPage());
        dest.writeFloat(mX);
        dest.writeFloat(mY);
        dest.writeFloat(mWidth);
        dest.writeFloat(mHeight);
        // A null flag becomes false through the getter and is written as 0, which reads back as
        // false.
        dest.writeInt(getAllowClickThrough() ? 1 : 0);
    }

    /**
     * Reads in writeToParcel's order; a new field must go at the same position in both methods, or
     * every later value shifts.
     */
    protected DynamicContent(Parcel in) {
        mId = in.readString();
        mName = in.readString();
        mType = in.readString();
        mLink = in.readString();
        mUrl = in.readString();
        mClickCallback = in.readString();
        mPage = in.readInt();
        mX = in.readFloat();
        mY = in.readFloat();
        mWidth = in.readFloat();
        mHeight = in.readFloat();
        mAllowClickThrough = in.readInt() == 1;
    }

    public static final Parcelable.Creator<DynamicContent> CREATOR = new Parcelable.Creator<DynamicContent>() {
        @Override
        public DynamicContent createFromParcel(Parcel in) {
            return new DynamicContent(in);
        }

        @Override
        public DynamicContent[] newArray(int size) {
            return new DynamicContent[size];
        }
    };
}
