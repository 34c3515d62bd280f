/*
 * A serializable region on a page, with position, size, z-order, link, name, type and page, filled
 * by Gson from the @Expose fields under their snake_case JSON names. Getters for nullable fields
 * swap null for "" or -1 and write that default back into the field, so later reads return the
 * same value without the check. A nested comparator orders hotspots by z-index.
 */
package unnamed;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Comparator;

public class Hotspot implements Serializable {

    /**
     * Codes compared against getType(); a hotspot whose JSON had no type reads -1 and matches none
     * of them.
     */
    public static final int TYPE_REGULAR_HOT = 1;
    public static final int TYPE_LINK_HOT = 2;
    public static final int TYPE_EXTERNAL_LINK_HOT = 4;
    public static final int TYPE_VIDEO_HOT = 3;
    public static final int TYPE_INTERNAL_LINK_HOT = 5;
    public static final int TYPE_EXTERNAL_LINK_HOTPIN = 6;
    public static final int TYPE_CUSTOM_HOT = 7;
    @Expose
    @SerializedName(value = "id")
    private String mId;

    @Expose
    @SerializedName(value = "z_index")
    private float mZIndex;
    @Expose
    @SerializedName(value = "x")
    private float mX;
    @Expose
    @SerializedName(value = "y")
    private float mY;
    @Expose
    @SerializedName(value = "width")
    private float mWidth;
    @Expose
    @SerializedName(value = "height")
    private float mHeight;
    @Expose
    @SerializedName(value = "link")
    private String mLink;
    @Expose
    @SerializedName(value = "name")
    private String mName;
    @Expose
    @SerializedName(value = "type")
    private Integer mType;

    public float getHeight() {
        return mHeight;
    }

    public float getWidth() {
        return mWidth;
    }

    public float getX() {
        return mX;
    }

    public float getY() {
        return mY;
    }

    public float getZIndex() {
        return mZIndex;
    }

    public String getId() {
        if (mId == null) {
            mId = "";
        }
        return mId;
    }

    public String getLink() {
        if (mLink == null) {
            mLink = "";
        }
        return mLink;
    }

    /**
     * mType is a boxed Integer so a missing JSON value stays null; it is then replaced with -1
     * before unboxing, which would otherwise throw.
     */
    public int getType() {
        if (mType == null) {
            mType = -1;
        }
        return mType;
    }

    @Expose
    @SerializedName(value = "page")
    private Integer mPage;

    /**
     * Same rule as getType: a missing page reads -1, never a valid page number.
     */
    public int getPage() {
        if (mPage == null) {
            mPage = -1;
        }
        return mPage;
    }
    @Expose
    @SerializedName(value = "update_timestamp")
    private String mUpdateTimestamp;

    @Expose
    @SerializedName(value = "textmode_article_id")
    private String mTextModeArticleId;

    /**
     * A missing article id reads as "", so callers can test emptiness without a null check.
     */
    public String getTextModeArticleId() {
        if (mTextModeArticleId == null) {
            mTextModeArticleId = "";
        }
        return mTextModeArticleId;
    }

    /**
     * Ascending order: the lower z-index sorts first. For z-indexes 2.0 and 1.5, Float.compare
     * returns a positive number, so the 1.5 hotspot comes first. Float.compare also orders NaN and
     * -0.0 consistently, which plain < and > would not.
     */
    public static class ZIndexComparator implements Serializable, Comparator<Hotspot> {

        public int compareZIndex(Hotspot first, Hotspot second) {
            return Float.compare(first.getZIndex(), second.getZIndex());
        }

        @Override
        public int compare(Hotspot first, Hotspot second) {
            return compareZIndex(first, second);
        }
    }

}
