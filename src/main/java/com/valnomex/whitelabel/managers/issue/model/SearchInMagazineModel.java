/*
 * Holds the two hit lists of a search, article hits and page hits, as filled by Gson and passed on
 * through a Parcel. Both lists keep the same element type and are written and read in the same
 * order.
 */
package com.valnomex.whitelabel.managers.issue.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SearchInMagazineModel implements Parcelable {

    /**
     * Stays null when the key is missing from the JSON, and the getters return it as it is.
     */
    @Expose
    @SerializedName("textmode_articles")
    protected List<SearchInMagazineResult> mTextModeArticles;

    @Expose
    @SerializedName("pages")
    protected List<SearchInMagazineResult> mPages;

    protected SearchInMagazineModel(Parcel in) {
        // createTypedArrayList gives null for a list written as null, so a missing list stays
        // missing after parcelling.
        mTextModeArticles = in.createTypedArrayList(SearchInMagazineResult.CREATOR);
        mPages = in.createTypedArrayList(SearchInMagazineResult.CREATOR);
    }

    public List<SearchInMagazineResult> getTextModeArticles() {
        return mTextModeArticles;
    }

    public List<SearchInMagazineResult> getPages() {
        return mPages;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Results lose their isArticle() flag here, since SearchInMagazineResult does not write it
        // to the Parcel.
        dest.writeTypedList(mTextModeArticles);
        dest.writeTypedList(mPages);
    }

    public static final Creator<SearchInMagazineModel> CREATOR = new Creator<SearchInMagazineModel>() {
        @Override
        public SearchInMagazineModel createFromParcel(Parcel in) {
            return new SearchInMagazineModel(in);
        }

        @Override
        public SearchInMagazineModel[] newArray(int size) {
            return new SearchInMagazineModel[size];
        }
    };

}
