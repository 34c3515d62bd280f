/*
 * Root of a store response: panels, headers, buttons and categories read by Gson, plus a derived
 * list of the categories that hold at least one magazine. As a Parcelable, it writes panels,
 * headers, buttons and categories in that order. The derived list is not parceled and is rebuilt
 * on first use after unparceling.
 */
package com.valnomex.whitelabel.managers.store.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class StoreObject implements Parcelable {
    @Expose
    @SerializedName("panels")
    private List<Panel> mPanels = new ArrayList<>();

    @Expose
    @SerializedName("headers")
    private Headers mHeaders;


    @Expose
    @SerializedName("buttons")
    private Buttons mButtons;

    @Expose
    @SerializedName("categories")
    private List<Category> mCategories = new ArrayList<>();

    /**
     * If the JSON supplies "non_empty_categories", getNonEmptyCategories returns that list as is,
     * without filtering.
     */
    @Expose
    @SerializedName("non_empty_categories")
    private List<Category> mNonEmptyCategories;

    private StoreObject(Parcel in) {
        mPanels = in.createTypedArrayList(Panel.CREATOR);
        // readParcelable accepts a null written by writeParcelable, so missing headers or buttons
        // stay null.
        mHeaders = in.readParcelable(Headers.class.getClassLoader());
        mButtons = in.readParcelable(Buttons.class.getClassLoader());
        mCategories = in.createTypedArrayList(Category.CREATOR);
    }

    public List<Panel> getPanels() {
        return mPanels;
    }

    public Headers getHeaders() {
        return mHeaders;
    }

    public Buttons getButtons() {
        return mButtons;
    }

    public List<Category> getCategories() {
        return mCategories;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(mPanels);
        dest.writeParcelable(mHeaders, flags);
        dest.writeParcelable(mButtons, flags);
        dest.writeTypedList(mCategories);
    }

    public static final Creator<StoreObject> CREATOR = new Creator<StoreObject>() {
        @Override
        public StoreObject createFromParcel(Parcel in) {
            return new StoreObject(in);
        }

        @Override
        public StoreObject[] newArray(int size) {
            return new StoreObject[size];
        }
    };

    public List<Category> getNonEmptyCategories() {
        // The list is computed once and cached, so later changes to the category list are not
        // reflected.
        if (mNonEmptyCategories != null) {
            return mNonEmptyCategories;
        }
        mNonEmptyCategories = new ArrayList<>();
        for (Category category : getCategories()) {
            // Skips null entries, categories whose magazine list is null, and empty ones. For
            // example, categories with 3, 0 and 5 magazines yield the first and the third.
            if (category != null && category.getMagazines() != null && !category.getMagazines().isEmpty()) {
                mNonEmptyCategories.add(category);
            }
        }
        return mNonEmptyCategories;
    }

    public boolean hasButtons() {
        // False when "buttons" was absent, or when it has no subscriptions and no external
        // buttons.
        return mButtons != null && mButtons.getButtonCount() != 0;
    }
}
