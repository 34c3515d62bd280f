/*
 * Content category mapped by Gson that groups text-mode article ids under a name and sorts by its
 * order value. Getters replace a null id, name or id list with an empty value and store it. equals
 * and hashCode compare the stored fields, including the update timestamp, which has no accessor.
 */
package unnamed;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class XFormCategory implements Comparable
{
    @Expose
    @SerializedName("id")
    private String mId;

    @Expose
    @SerializedName("textmode_article_ids")
    private ArrayList<String> mTextmodeArticleIds;

    @Expose
    @SerializedName("name")
    private String mName;

    @Expose
    @SerializedName("order")
    private int mOrder;

    @Expose
    @SerializedName("update_timestamp")
    private String mUpdateTimestamp;


    /**
     * Negative when this category sorts first; e.g. orders 2 and 5 give -3, so lower orders come
     * first.
     */
    public int compareByOrder(XFormCategory other)
    {
        return mOrder - other.mOrder;
    }


    public String getId()
    {
        if (mId == null) {
            mId = "";
        }
        return mId;
    }


    public void setOrder(int order)
    {
        mOrder = order;
    }


    public void setId(String id)
    {
        mId = id;
    }


    public String getName()
    {
        if (mName == null) {
            mName = "";
        }
        return mName;
    }


    public void setName(String name)
    {
        mName = name;
    }


    public int getOrder()
    {
        return mOrder;
    }


    @Override
    public int compareTo(Object o)
    {
        // Takes a raw Object, so passing anything other than an XFormCategory fails with a
        // ClassCastException.
        return compareByOrder((XFormCategory) o);
    }


    /**
     * Never returns null, so callers can iterate or add to the list straight away.
     */
    public ArrayList<String> getTextmodeArticleIds()
    {
        if (mTextmodeArticleIds == null) {
            mTextmodeArticleIds = new ArrayList<>();
        }
        return mTextmodeArticleIds;
    }


    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        XFormCategory that = (XFormCategory) o;

        // Compares the stored fields rather than the getters, so a null id and an empty id differ
        // until getId has replaced the null.
        if (mOrder != that.mOrder) return false;
        if (mId != null ? !mId.equals(that.mId) : that.mId != null) return false;
        if (mName != null ? !mName.equals(that.mName) : that.mName != null) return false;
        if (mTextmodeArticleIds != null ? !mTextmodeArticleIds.equals(that.mTextmodeArticleIds) : that.mTextmodeArticleIds != null)
            return false;
        return mUpdateTimestamp != null ? mUpdateTimestamp.equals(that.mUpdateTimestamp) : that.mUpdateTimestamp == null;
    }


    @Override
    public int hashCode()
    {
        // Uses the same five fields as equals, so categories that are equal share a hash.
        int result = mId != null ? mId.hashCode() : 0;
        result = 31 * result + (mName != null ? mName.hashCode() : 0);
        result = 31 * result + mOrder;
        result = 31 * result + (mTextmodeArticleIds != null ? mTextmodeArticleIds.hashCode() : 0);
        result = 31 * result + (mUpdateTimestamp != null ? mUpdateTimestamp.hashCode() : 0);
        return result;
    }
}
