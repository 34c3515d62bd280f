/*
 * Models a text-mode article of an issue: its page, ids, order, title, timestamp, HTML
 * description, web view content, audio url and its images. Gson fills it through the no-argument
 * constructor, and it travels between components as a Parcel along with its XFormTextImage list.
 * Most getters replace a null field with "", -1 or an empty list and store that value.
 * getPlainDescription() builds on getDescription() to strip the HTML.
 */
package com.valnomex.whitelabel.managers.issue.model.xform;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;

public class XFormArticle implements Parcelable {

    /**
     * Boxed so that a missing "page" key stays null until getPage() maps it to -1.
     */
    @Expose
    @SerializedName("page")
    private Integer mPage;

    @Expose
    @SerializedName("id")
    private String mId;

    @Expose
    @SerializedName("category_id")
    private String mCategoryId;

    /**
     * Declared as ArrayList so that createTypedArrayList's result can be assigned to it directly.
     */
    @Expose
    @SerializedName("images")
    private ArrayList<XFormTextImage> mImages;

    /**
     * A primitive int, so a missing "order" key gives 0.
     */
    @Expose
    @SerializedName("order")
    private int mOrder;

    @Expose
    @SerializedName("title")
    private String mTitle;

    @Expose
    @SerializedName("update_timestamp")
    private String mUpdateTimestamp;

    @Expose
    @SerializedName("description")
    private String mDescription;

    @Expose
    @SerializedName("webview")
    private String mWebView;

    @Expose
    @SerializedName("mp3_url")
    private String mMp3Url;

    protected XFormArticle(Parcel in) {
        // readValue pairs with writeValue, so a null page survives parcelling as null instead of
        // becoming -1.
        mPage = (Integer) in.readValue(Integer.class.getClassLoader());
        mId = in.readString();
        mCategoryId = in.readString();
        mImages = in.createTypedArrayList(XFormTextImage.CREATOR);
        mOrder = in.readInt();
        mTitle = in.readString();
        mUpdateTimestamp = in.readString();
        mDescription = in.readString();
        mWebView = in.readString();
        mMp3Url = in.readString();
    }

    public static final Creator<XFormArticle> CREATOR = new Creator<XFormArticle>() {
        @Override
        public XFormArticle createFromParcel(Parcel in) {
            return new XFormArticle(in);
        }

        @Override
        public XFormArticle[] newArray(int size) {
            return new XFormArticle[size];
        }
    };

    public XFormArticle() {
        // for Gson initialization using reflection API
    }

    public String getId() {
        if (mId == null) {
            mId = "";
        }
        return mId;
    }

    public void setCategoryId(String categoryId) {
        this.mCategoryId = categoryId;
    }

    /**
     * Returns the stored list itself, so any change a caller makes to it changes the article too.
     */
    public List<XFormTextImage> getImages() {
        if (mImages == null) {
            mImages = new ArrayList<>();
        }
        return mImages;
    }

    public int getOrder() {
        return mOrder;
    }

    public int getPage() {
        if (mPage == null) {
            mPage = -1;
        }
        return mPage;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getTitle() {
        if (mTitle == null) {
            mTitle = "";
        }
        return mTitle;
    }

    public String getDescription() {
        if (mDescription == null) {
            mDescription = "";
        }
        return mDescription;
    }

    public String getWebView() {
        if (mWebView == null) {
            mWebView = "";
        }
        return mWebView;
    }

    public String getMp3Url() {
        if (mMp3Url == null) {
            mMp3Url = "";
        }
        return mMp3Url;
    }

    /**
     * The description's HTML as plain text; through getDescription(), so an article without a
     * description gives "".
     */
    public String getPlainDescription() {
        // For example, a description of "<p>Hi <b>there</b></p>" gives "Hi there".
        return Jsoup.parse(getDescription()).text();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(mPage);
        dest.writeString(mId);
        dest.writeString(mCategoryId);
        dest.writeTypedList(mImages);
        dest.writeInt(mOrder);
        dest.writeString(mTitle);
        dest.writeString(mUpdateTimestamp);
        dest.writeString(mDescription);
        dest.writeString(mWebView);
        dest.writeString(mMp3Url);
    }
}
