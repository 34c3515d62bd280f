/*
 * Holds the purchase buttons a store shows: subscription products and external link buttons. Gson
 * fills them from the "android_subscriptions" and "external" keys, and the object is passed
 * between components as a Parcelable. The parcel form writes both lists as typed lists and reads
 * them back in the same order.
 */
package com.valnomex.whitelabel.managers.store.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class Buttons implements Parcelable {

    @Expose
    @SerializedName("android_subscriptions")
    private List<Subscription> mSubscriptions = new ArrayList<>();

    @Expose
    @SerializedName("external")
    private List<ExternalButton> mExternalButtons = new ArrayList<>();

    /**
     * For Gson, so the field initializers run and a list the JSON omits stays empty.
     */
    private Buttons() {}

    private Buttons(Parcel parcel) {
        mSubscriptions = parcel.createTypedArrayList(Subscription.CREATOR);
        mExternalButtons = parcel.createTypedArrayList(ExternalButton.CREATOR);
    }

    public List<Subscription> getSubscriptions() {
        return mSubscriptions;
    }

    public List<ExternalButton> getExternalButtons() {
        return mExternalButtons;
    }

    /**
     * All subscriptions together count as one button, and each external button counts as one. For
     * example, 3 subscriptions and 2 external buttons give 1 + 2 = 3, while no subscriptions and 2
     * external buttons give 0 + 2 = 2.
     */
    public int getButtonCount() {
        return (mSubscriptions.isEmpty() ? 0 : 1) + mExternalButtons.size();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order must match the Parcel constructor: subscriptions first, then external
        // buttons.
        dest.writeTypedList(mSubscriptions);
        dest.writeTypedList(mExternalButtons);
    }

    public static final Creator<Buttons> CREATOR = new Creator<Buttons>() {
        @Override
        public Buttons createFromParcel(Parcel in) {
            return new Buttons(in);
        }

        @Override
        public Buttons[] newArray(int size) {
            return new Buttons[size];
        }
    };
}
