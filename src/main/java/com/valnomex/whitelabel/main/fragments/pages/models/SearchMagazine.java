/*
 * Magazine subtype filled from JSON by Gson, carrying an HTML description, a page number and three
 * maps of image URLs. The Parcelable support writes the parent's fields first, then the HTML, the
 * page, and the thumb, preview and image maps. The constructor reads them back in that same order,
 * so the two sides must change together. The URL getters read only the "1" entry of each map and
 * return an empty string when it is absent. getThumbUrl(Context) chooses between the thumb and
 * preview URLs according to screen density.
 */
package com.valnomex.whitelabel.main.fragments.pages.models;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.valnomex.whitelabel.managers.store.model.Magazine;

import java.util.HashMap;
import java.util.Map;

import unnamed.StringUtils;

public class SearchMagazine extends Magazine implements Parcelable
{

    /**
     * Filled from the JSON "description" key; getHtml turns null into an empty string.
     */
    @Expose
    @SerializedName("description")
    private String mHTML;
    @Expose
    @SerializedName("image_service")
    private Map<String, String> mImageService;
    /**
     * May be null when the JSON has no page; getPage reports that as 1.
     */
    @Expose
    @SerializedName("page")
    private Integer mPage;
    @Expose
    @SerializedName("preview_service")
    private Map<String, String> mPreviewService;
    @Expose
    @SerializedName("thumb_service")
    private Map<String, String> mThumbService;
    /**
     * Rebuilds instances through the protected Parcel constructor; the typed helpers back the
     * untyped interface methods.
     */
    public static final Parcelable.Creator<SearchMagazine> CREATOR = new Parcelable.Creator() {

        public SearchMagazine fromParcel(Parcel parcel)
        {
            return new SearchMagazine(parcel);
        }

        public SearchMagazine[] newArrayOf(int size)
        {
            return new SearchMagazine[size];
        }

        @Override
        public Object createFromParcel(Parcel parcel)
        {
            return fromParcel(parcel);
        }

        @Override
        public Object[] newArray(int size)
        {
            return newArrayOf(size);
        }

    };

    protected SearchMagazine(Parcel parcel)
    {
        super(parcel);
        mHTML = parcel.readString();
        // writeToParcel writes getPage(), so a null page comes back as 1 and is never null after a
        // round trip.
        mPage = parcel.readInt();
        // A count of 0 leaves the map null, so a null map and an empty map both come back as null.
        int thumbCount = parcel.readInt();
        for(int i = 0; i < thumbCount; i++)
        {
            if(mThumbService == null)
                mThumbService = new HashMap<>();
            // Java evaluates arguments left to right, so the key is read before the value,
            // matching the order writeMap writes them.
            mThumbService.put(parcel.readString(), parcel.readString());
        }

        int previewCount = parcel.readInt();
        for(int i = 0; i < previewCount; i++)
        {
            String key = parcel.readString();
            String value = parcel.readString();
            if(mPreviewService == null)
                mPreviewService = new HashMap<>();
            mPreviewService.put(key, value);
        }

        int imageCount = parcel.readInt();
        for(int i = 0; i < imageCount; i++)
        {
            String key = parcel.readString();
            String value = parcel.readString();
            if(mImageService == null)
                mImageService = new HashMap<>();
            mImageService.put(key, value);
        }

    }

    private void writeMap(Parcel parcel, Map<String, String> map)
    {
        // A null map is written as a count of 0 with no pairs; otherwise the size is followed by
        // key and value strings in iteration order.
        if(map == null)
        {
            parcel.writeInt(0);
            return;
        }
        parcel.writeInt(map.size());
        for(Map.Entry<String, String> entry : map.entrySet())
        {
            parcel.writeString(entry.getKey());
            parcel.writeString(entry.getValue());
        }

    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    public String getHtml()
    {
        String s;
        if(mHTML == null)
            s = "";
        else
            s = mHTML;
        return s;
    }

    @Override
    public String getThumbUrl(Context context)
    {
        String thumbUrl = getThumbUrl();
        String previewUrl = getPreviewUrl();
        boolean useThumb;
        // On low density the thumb is used if it is non-empty, otherwise the preview. On other
        // screens the preview wins unless it is empty. For example, thumb "a" and preview "" on a
        // high-density screen return "a"; with both empty the result is "".
        if(StringUtils.isLowDensity(context))
            useThumb = !TextUtils.isEmpty(thumbUrl);
        else
            useThumb = TextUtils.isEmpty(previewUrl);
        if(!useThumb)
            thumbUrl = previewUrl;
        return thumbUrl;
    }

    public int getPage()
    {
        int i;
        // Falls back to 1 when the JSON gave no page.
        if(mPage == null)
            i = 1;
        else
            i = mPage;
        return i;
    }

    public String getThumbUrl()
    {
        String s;
        // Only the "1" entry is read; a missing map or key yields "" rather than null.
        if(mThumbService == null)
            s = "";
        else
        if(mThumbService.containsKey("1"))
            s = mThumbService.get("1");
        else
            s = "";
        return s;
    }

    public String getPreviewUrl()
    {
        String s;
        if(mPreviewService == null)
            s = "";
        else
        if(mPreviewService.containsKey("1"))
            s = mPreviewService.get("1");
        else
            s = "";
        return s;
    }

    @Override
    public String getHighResCoverUrl()
    {
        String s;
        // The high-resolution cover comes from image_service under key "1", with "" as the
        // fallback.
        if(mImageService == null)
            s = "";
        else
        if(mImageService.containsKey("1"))
            s = mImageService.get("1");
        else
            s = "";
        return s;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags)
    {
        // Parent fields go first because the constructor starts with super(parcel); the fields
        // below must keep the constructor's order.
        super.writeToParcel(parcel, flags);
        parcel.writeString(mHTML);
        parcel.writeInt(getPage());
        writeMap(parcel, mThumbService);
        writeMap(parcel, mPreviewService);
        writeMap(parcel, mImageService);
    }

}
