/*
 * Describes one store panel image by its URL and size. It is filled by Gson or from a Parcel. The
 * getters turn a missing width or height into 0 and store it, and the aspect ratio is derived from
 * those values.
 */
package com.valnomex.whitelabel.managers.store.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import unnamed.AbstractPlaceholder;

public class Panel extends AbstractPlaceholder implements Parcelable {
    @Expose
    @SerializedName("url")
    private String mUrl;

    @Expose
    @SerializedName("width")
    private Float mWidth;

    @Expose
    @SerializedName("height")
    private Float mHeight;

    /**
     * readFloat unboxes into the Float fields, so an unparceled panel never has null sizes.
     */
    protected Panel(Parcel in) {
        mUrl = in.readString();
        mWidth = in.readFloat();
        mHeight = in.readFloat();
    }

    public String getUrl() {
        return mUrl;
    }

    public float getWidth() {
        if (mWidth == null) {
            mWidth = 0f;
        }
        return mWidth;
    }

    public float getHeight() {
        if (mHeight == null) {
            mHeight = 0f;
        }
        return mHeight;
    }

    public float getAspectRatio() {
        // Returns height divided by width; for example, width 200 and height 300 give 1.5. If
        // either value is 0 or missing, the result is 0. The getters run first, so both fields are
        // non-null before the division.
        float aspectRatio = 0;
        if (this.getHeight() != 0 && this.getWidth() != 0) {
            aspectRatio = mHeight / mWidth;
        }
        return aspectRatio;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mUrl);
        dest.writeFloat(this.getWidth());
        dest.writeFloat(this.getHeight());
    }

    public static final Creator<Panel> CREATOR = new Creator<Panel>() {
        @Override
        public Panel createFromParcel(Parcel in) {
            return new Panel(in);
        }

        @Override
        public Panel[] newArray(int size) {
            return new Panel[size];
        }
    };
}
