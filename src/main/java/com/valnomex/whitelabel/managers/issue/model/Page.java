/*
 * Models one page of an issue: its number and three paths for the thumbnail, overlay and PDF. Gson
 * fills it from JSON through the no-argument constructor, setters can change any field, and it
 * moves between Android components as a Parcel. Unlike the other models here, its getters return
 * stored values as they are, so a path missing from the JSON comes back as null.
 */
package com.valnomex.whitelabel.managers.issue.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Page implements Parcelable {

    /**
     * A primitive int, so a missing "page_number" key leaves it at 0.
     */
    @Expose
    @SerializedName("page_number")
    private int mPageNumber;

    @Expose
    @SerializedName("thumbnail_path")
    private String mThumbnailPath;

    @Expose
    @SerializedName("overlay_path")
    private String mOverlayPath;

    @Expose
    @SerializedName("pdf_path")
    private String mPdfPath;

    public Page() {
        // for Gson initialization using reflection API
    }

    public int getPageNumber() {
        return mPageNumber;
    }

    public void setPageNumber(int pageNumber) {
        mPageNumber = pageNumber;
    }

    public void setThumbnailPath(String thumbnailPath) {
        mThumbnailPath = thumbnailPath;
    }

    public String getThumbnailPath() {
        return mThumbnailPath;
    }

    public void setOverlayPath(String overlayPath) {
        mOverlayPath = overlayPath;
    }

    public String getOverlayPath() {
        return mOverlayPath;
    }

    public void setPdfPath(String pdfPath) {
        mPdfPath = pdfPath;
    }

    public String getPdfPath() {
        return mPdfPath;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here must match the Parcel constructor: the int first, then the thumbnail,
        // overlay and PDF paths.
        dest.writeInt(mPageNumber);
        dest.writeString(mThumbnailPath);
        dest.writeString(mOverlayPath);
        dest.writeString(mPdfPath);
    }

    protected Page(Parcel in) {
        mPageNumber = in.readInt();
        mThumbnailPath = in.readString();
        mOverlayPath = in.readString();
        mPdfPath = in.readString();
    }

    public static final Parcelable.Creator<Page> CREATOR = new Parcelable.Creator<Page>() {
        @Override
        public Page createFromParcel(Parcel in) {
            return new Page(in);
        }

        @Override
        public Page[] newArray(int size) {
            return new Page[size];
        }
    };

}
