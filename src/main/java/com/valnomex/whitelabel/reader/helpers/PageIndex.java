/*
 * Holds a zero-based page index that the public constructor and every setter clamp into 0..limit.
 * It exposes the index as a one-based page number and as a spread number, where spread s covers
 * indices 2s-1 and 2s and spread 0 holds index 0 alone. Index and limit travel through a Parcel in
 * that order.
 */
package com.valnomex.whitelabel.reader.helpers;

import android.os.Parcel;
import android.os.Parcelable;

/*
 * A page position clamped to 0..limit, with helpers that convert between
 * single pages and two-page spreads.
 */

public class PageIndex implements Parcelable {

    private int index;
    private int limit;

    /**
     * A limit of Integer.MAX_VALUE leaves only the lower bound of 0 in effect.
     */
    public PageIndex() {
        this(0, Integer.MAX_VALUE);
    }

    public PageIndex(int index, int limit) {
        this.index = index;
        this.limit = limit;

        clamp();
    }

    /**
     * Reads in the same order writeToParcel writes, and does not clamp.
     */
    protected PageIndex(Parcel in) {
        index = in.readInt();
        limit = in.readInt();
    }

    private void clamp() {
        index = Math.min(Math.max(0, index), limit);
    }

    public int getIndex() {
        return index;
    }

    public void setLimit(int limit) {
        this.limit = limit;

        clamp();
    }

    /**
     * Rounds halves up: index 0 gives spread 0, indices 1 and 2 give spread 1, and 3 and 4 give
     * spread 2.
     */
    public int getSpreadIndex() {
        return (int) Math.ceil(index / 2f);
    }

    public void setIndex(int index) {
        this.index = index;

        clamp();
    }

    public int getPage() {
        return index + 1;
    }

    public void setPage(int page) {
        setIndex(page - 1);
    }

    public int getLimit() {
        return limit;
    }

    /**
     * Lands on the spread's first index: spread 2 gives index 3, and spread 0 gives -1, which
     * clamp raises to 0.
     */
    public void setSpread(int spread) {
        index = (spread * 2) - 1;

        clamp();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int getSpreadLimit() {
        return (int) Math.ceil(limit / 2f);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(index);
        dest.writeInt(limit);
    }

    public static final Parcelable.Creator<PageIndex> CREATOR = new Parcelable.Creator() {
        public PageIndex newPageIndex(Parcel in) {
            return new PageIndex(in);
        }

        public PageIndex[] newPageIndexArray(int size) {
            return new PageIndex[size];
        }

        @Override
        public PageIndex createFromParcel(Parcel in) {
            return newPageIndex(in);
        }

        @Override
        public PageIndex[] newArray(int size) {
            return newPageIndexArray(size);
        }
    };
}
