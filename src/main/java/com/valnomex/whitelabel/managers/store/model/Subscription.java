/*
 * Holds one subscription offer: amount, price texts, product ids and publisher id, filled by Gson
 * or from a Parcel. A missing amount counts as 1, both in getAmount, which stores the default, and
 * in writeToParcel. As a result, the parcel always carries an int.
 */
package com.valnomex.whitelabel.managers.store.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import unnamed.AbstractPlaceholder;

public class Subscription extends AbstractPlaceholder implements Parcelable {
    @Expose
    @SerializedName("amount")
    private Integer mAmount;

    @Expose
    @SerializedName("price")
    private String mPrice;

    @Expose
    @SerializedName("android_product_id")
    private String mAndroidProductId;

    @Expose
    @SerializedName("android_price")
    private String mAndroidPrice;

    @Expose
    @SerializedName("product_id")
    private String mProductId;

    @Expose
    @SerializedName("publisher_id")
    private String mPublisherId;

    /**
     * Reads in the order writeToParcel writes: publisher id, amount, price, Android product id,
     * Android price, product id. The int that is read is boxed into mAmount, so the amount is
     * never null here.
     */
    private Subscription(Parcel in) {
        mPublisherId = in.readString();
        mAmount = in.readInt();
        mPrice = in.readString();
        mAndroidProductId = in.readString();
        mAndroidPrice = in.readString();
        mProductId = in.readString();
    }

    public int getAmount() {
        if (mAmount == null) {
            mAmount = 1;
        }
        return mAmount;
    }

    public String getAndroidProductId() {
        return mAndroidProductId;
    }

    public String getAndroidPrice() {
        return mAndroidPrice;
    }

    public String getProductId() {
        return mProductId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mPublisherId);
        // Writes 1 for a null amount without changing the field, matching the default that
        // getAmount would give.
        dest.writeInt(mAmount == null ? 1 : mAmount);
        dest.writeString(mPrice);
        dest.writeString(mAndroidProductId);
        dest.writeString(mAndroidPrice);
        dest.writeString(mProductId);
    }

    public static final Creator<Subscription> CREATOR = new Creator<Subscription>() {
        @Override
        public Subscription createFromParcel(Parcel in) {
            return new Subscription(in);
        }

        @Override
        public Subscription[] newArray(int size) {
            return new Subscription[size];
        }
    };
}
