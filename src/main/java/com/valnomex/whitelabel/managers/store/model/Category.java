/*
 * Describes one store category: its id, name, paging URLs and the magazines it lists. Gson reads
 * it from the annotated keys, and it is carried across components as a Parcelable. Serialization
 * writes four strings and then the magazine list, and the Parcel constructor reads them back in
 * that exact sequence.
 */
package com.valnomex.whitelabel.managers.store.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import unnamed.AbstractPlaceholder;

public class Category extends AbstractPlaceholder implements Parcelable {
    @Expose
    @SerializedName("id")
    private String mId;

    @Expose
    @SerializedName("name")
    private String mName;

    @Expose
    @SerializedName("next_url")
    private String mNextUrl;

    @Expose
    @SerializedName("first_url")
    private String mFirstUrl;

    @Expose
    @SerializedName("magazines")
    private List<Magazine> mMagazines = new ArrayList<>();

    /**
     * Reads in the order writeToParcel writes: id, name, first URL, next URL, then magazines. Here
     * the first URL comes before the next URL, unlike the field declaration order.
     */
    private Category(Parcel in) {
        mId = in.readString();
        mName = in.readString();
        mFirstUrl = in.readString();
        mNextUrl = in.readString();
        mMagazines = in.createTypedArrayList(Magazine.CREATOR);
    }

    public String getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public String getNextUrl() {
        return mNextUrl;
    }

    public String getFirstUrl() {
        return mFirstUrl;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Category> CREATOR = new Creator<Category>() {
        @Override
        public Category createFromParcel(Parcel in) {
            return new Category(in);
        }

        @Override
        public Category[] newArray(int size) {
            return new Category[size];
        }
    };

    public List<Magazine> getMagazines() {
        return mMagazines;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Any change to this sequence has to be mirrored in the Parcel constructor, or fields will
        // be read into the wrong members.
        dest.writeString(mId);
        dest.writeString(mName);
        dest.writeString(mFirstUrl);
        dest.writeString(mNextUrl);
        dest.writeTypedList(mMagazines);
    }
}
