package com.valnomex.whitelabel.managers.issue.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A single search hit; the page arrives as a string, not a number.
 */
public class SearchInMagazineResult implements Parcelable {

    @Expose
    @SerializedName("id")
    private String mId;

    @Expose
    @SerializedName("title")
    private String mTitle;

    @Expose
    @SerializedName("page")
    private String mPage;

    @Expose
    @SerializedName("description")
    private String mDescription;

    /**
     * Not in the JSON nor the Parcel: set for the hits of the model's textmode_articles list.
     */
    private boolean mIsArticle;

    protected SearchInMagazineResult(Parcel in) {
        mId = in.readString();
        mTitle = in.readString();
        mPage = in.readString();
        mDescription = in.readString();
    }

    public static final Creator<SearchInMagazineResult> CREATOR = new Creator<SearchInMagazineResult>() {
        @Override
        public SearchInMagazineResult createFromParcel(Parcel in) {
            return new SearchInMagazineResult(in);
        }

        @Override
        public SearchInMagazineResult[] newArray(int size) {
            return new SearchInMagazineResult[size];
        }
    };

    public String getId() {
        return mId;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getPage() {
        return mPage;
    }

    public String getDescription() {
        return mDescription;
    }

    public boolean isArticle() {
        return mIsArticle;
    }

    public void setArticle(boolean isArticle) {
        mIsArticle = isArticle;
    }

    /**
     * An article hit's id is the id of its text-mode article.
     */
    public String getArticleId() {
        return mId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Checks whether the result has a usable id (not empty and not "false")
     * @return boolean - validation result
     */
    public boolean isValid () {
        // Rejects a null or empty id and the literal "false" in any letter case: "FALSE" is
        // invalid, "12" is valid.
        return !TextUtils.isEmpty(mId) && !mId.toLowerCase().equals("false");
    }

    /**
     * Order must mirror the Parcel constructor: id, title, page, description.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mId);
        dest.writeString(mTitle);
        dest.writeString(mPage);
        dest.writeString(mDescription);
    }
}
