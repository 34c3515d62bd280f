/*
 * Binds a Headers row into a full-row image view. It chooses the portrait or landscape banner URL
 * from the activity's current orientation and shows that one. It asks Fresco to prefetch the other
 * URL into the disk cache at low priority, so the image for the other orientation can come from
 * cache. The link from the headers is kept as the view's tag.
 */
package unnamed;

import android.app.Activity;
import android.content.res.Configuration;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.common.Priority;
import com.facebook.imagepipeline.request.ImageRequest;
import com.valnomex.whitelabel.managers.store.model.Headers;
import com.valnomex.whitelabel.views.WrapContentDraweeView;

/**
 * ViewHolder for the banner
 */
public class BannerHolder extends StoreItemViewHolder {

    /**
     * The item view itself, cast in the constructor; the layout root must be a
     * WrapContentDraweeView or construction throws ClassCastException.
     */
    private WrapContentDraweeView cover;

    public BannerHolder(View itemView) {
        super(itemView);
        cover = (WrapContentDraweeView) itemView;
    }

    @Override
    public void bindItem(Object object, Activity activity) {
        // Any other row type, or no activity to read the configuration and the context-dependent
        // URLs from, leaves the view as it is.
        if (!(object instanceof Headers) || activity == null) {
            return;
        }

        Headers headers = (Headers) object;

        int orientation = activity.getResources().getConfiguration().orientation;

        boolean portrait = orientation == Configuration.ORIENTATION_PORTRAIT;

        String banner = headers.getPortraitForContext(activity);
        String landscapeBanner = headers.getLandscapeForContext(activity);

        // Show the banner for the current orientation and prefetch the other one
        if (portrait) {
            // An empty URL skips setImageURI, so the view keeps whatever image it already shows.
            if (!TextUtils.isEmpty(banner)) {
                cover.setImageURI(Uri.parse(banner));
            }
            if (!TextUtils.isEmpty(landscapeBanner)) {
                Fresco.getImagePipeline().prefetchToDiskCache(ImageRequest.fromUri(landscapeBanner), cover, Priority.LOW);
            }
        } else {
            if (!TextUtils.isEmpty(landscapeBanner)) {
                cover.setImageURI(Uri.parse(landscapeBanner));
            }
            if (!TextUtils.isEmpty(banner)) {
                Fresco.getImagePipeline().prefetchToDiskCache(ImageRequest.fromUri(banner), cover, Priority.LOW);
            }
        }
        cover.setTag(headers.getLink());
    }
}
