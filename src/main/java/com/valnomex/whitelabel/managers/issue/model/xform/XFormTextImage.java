/*
 * Models one image of a text-mode article: its ids, order, caption, caption title and three
 * service strings. Gson fills it through the no-argument constructor, and it is parcelled on its
 * own or inside an XFormArticle's image list. Only the id, caption, caption title and image
 * service have getters, and each of these replaces null with "" and stores it. The publisher image
 * id, article id, order and the thumbnail and preview services are only held here and carried
 * through the Parcel.
 */
package com.valnomex.whitelabel.managers.issue.model.xform;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class XFormTextImage implements Parcelable {

    @Expose
    @SerializedName("id")
    private String mId;

    @Expose
    @SerializedName("publisher_image_id")
    private String mPublisherImageId;

    @Expose
    @SerializedName("textmode_article_id")
    private String mTextmodeArticleId;

    /**
     * A primitive int, so a missing "order" key gives 0.
     */
    @Expose
    @SerializedName("order")
    private int mOrder;

    @Expose
    @SerializedName("caption")
    private String mCaption;

    @Expose
    @SerializedName("caption_title")
    private String mCaptionTitle;

    @Expose
    @SerializedName("thumb_service")
    private String mThumbnailService;

    @Expose
    @SerializedName("preview_service")
    private String mPreviewService;

    @Expose
    @SerializedName("image_service")
    private String mImageService;

    /**
     * Reads six fields before and after the order int; this order must match writeToParcel
     * exactly.
     */
    protected XFormTextImage(Parcel in) {
        mId = in.readString();
        mPublisherImageId = in.readString();
        mTextmodeArticleId = in.readString();
        mOrder = in.readInt();
        mCaption = in.readString();
        mCaptionTitle = in.readString();
        mThumbnailService = in.readString();
        mPreviewService = in.readString();
        mImageService = in.readString();
    }

    public static final Creator<XFormTextImage> CREATOR = new Creator<XFormTextImage>() {
        @Override
        public XFormTextImage createFromParcel(Parcel in) {
            return new XFormTextImage(in);
        }

        @Override
        public XFormTextImage[] newArray(int size) {
            return new XFormTextImage[size];
        }
    };

    public XFormTextImage() {
        // for Gson initialization using reflection API
    }

    /**
     * Stores "" on first call, so a parcel written after this call carries "" rather than null.
     */
    public String getId() {
        if (mId == null) {
            mId = "";
        }
        return mId;
    }

    public String getCaption() {
        if (mCaption == null) {
            mCaption = "";
        }
        return mCaption;
    }

    public String getCaptionTitle() {
        if (mCaptionTitle == null) {
            mCaptionTitle = "";
        }
        return mCaptionTitle;
    }

    public String getImageService() {
        if (mImageService == null) {
            mImageService = "";
        }
        return mImageService;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mId);
        dest.writeString(mPublisherImageId);
        dest.writeString(mTextmodeArticleId);
        // The order int sits between the article id and the caption, matching the constructor.
        dest.writeInt(mOrder);
        dest.writeString(mCaption);
        dest.writeString(mCaptionTitle);
        dest.writeString(mThumbnailService);
        dest.writeString(mPreviewService);
        dest.writeString(mImageService);
    }
}
