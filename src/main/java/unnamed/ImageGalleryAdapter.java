/*
 * Pages through a list of text images, one inflated FrameLayout per page holding a Fresco image
 * view and a caption block. The image request waits for the view's first layout so it can be sized
 * to the view. The caption is bound from the image's title and caption text. Tapping a page fades
 * the caption out or back in, unless the image has no caption at all. The context field must be
 * set before pages are created, which MainThreadImageGalleryAdapter does in its constructor.
 */
package unnamed;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import androidx.viewpager.widget.PagerAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.valnomex.whitelabel.managers.issue.model.xform.XFormTextImage;
import com.valnomex.wl.hifimusik.R;

import java.util.List;

public class ImageGalleryAdapter extends PagerAdapter {

    /**
     * Protected and never assigned here; a null context makes instantiateItem fail inside its
     * outer try and return null.
     */
    protected Context context;

    private List<XFormTextImage> images;

    /**
     * A null list is ignored and the previous list stays; the adapter is returned so calls can be
     * chained.
     */
    public ImageGalleryAdapter setImages(List<XFormTextImage> images) {
        if (images != null) {
            this.images = images;
            refresh();
        }
        return this;
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    @Override
    public void destroyItem(ViewGroup container, int index, Object object) {
        // The page object is the FrameLayout that instantiateItem returned, so this cast holds for
        // every page this adapter made.
        container.removeView((FrameLayout) object);
    }

    @Override
    public int getCount() {
        return images == null ? 0 : images.size();
    }

    @Override
    public Object instantiateItem(final ViewGroup container, int index) {
        try {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            final FrameLayout itemView
                    = (FrameLayout) inflater.inflate(R.layout.holder_article_gallery_image, container, false);
            final SimpleDraweeView imageView = itemView.findViewById(R.id.image);
            //set caption holder
            final LinearLayout captionHolder = itemView.findViewById(R.id.caption_holder);
            // If the image lookup or binding throws, the page is still added, just with no image
            // request and the layout's default caption state.
            try {
                final XFormTextImage image = images.get(index);
                itemView.setTag(image.getId());
                // Width and height are zero before layout, so waiting for the first global layout
                // lets ResizeOptions use real sizes; for example, a view laid out at 1080 by 720
                // asks Fresco to decode at 1080 by 720.
                imageView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                        // The listener removes itself on its first call, so each page issues one
                        // image request; removeGlobalOnLayoutListener is the older name for the
                        // same removal before Jelly Bean.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            imageView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        } else {
                            imageView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        }
                        try {
                            ImageRequest request = ImageRequestBuilder
                                    .newBuilderWithSource(Uri.parse(image.getImageService())).setResizeOptions(new ResizeOptions(
                                    imageView.getWidth(), imageView.getHeight())).build();
                            DraweeController controller = Fresco.newDraweeControllerBuilder()
                                    .setOldController(imageView.getController()).setImageRequest(request).build();
                            imageView.setController(controller);
                        } catch (Exception e) {
                            Logger.verboseCaught(e);
                        }
                    }
                });
                bindCaption(captionHolder, image);
            } catch (Exception e) {
                Logger.debugCaught(e);
            }

            itemView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // GONE means bindCaption found neither title nor description, so taps do
                    // nothing; otherwise a visible caption fades out and an invisible one fades
                    // in.
                    if (captionHolder.getVisibility() == View.GONE) {
                        return;
                    }
                    if (captionHolder.getVisibility() == View.VISIBLE) {
                        fadeOut(captionHolder);
                    } else {
                        fadeIn(captionHolder);
                    }
                }
            });

            container.addView(itemView);
            return itemView;
        } catch (Exception e) {
            Logger.debugCaught(e);
        }
        return null;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The page key returned by instantiateItem is the view itself, so equality identifies the
        // page.
        return view.equals(object);
    }

    private void bindCaption(LinearLayout captionHolder, XFormTextImage image) {
        final String title = image.getCaptionTitle();
        final String description = image.getCaption();
        final boolean hasTitle = !TextUtils.isEmpty(title);
        final boolean hasDescription = !TextUtils.isEmpty(description);

        final TextView titleView = captionHolder.findViewById(R.id.caption_title);
        final TextView descriptionView = captionHolder.findViewById(R.id.caption_description);

        // Each case below starts from both views visible, the title on one line and the
        // description on up to four lines.
        titleView.setVisibility(View.VISIBLE);
        titleView.setMaxLines(1);
        titleView.setSingleLine(true);
        descriptionView.setVisibility(View.VISIBLE);
        descriptionView.setSingleLine(false);
        descriptionView.setMaxLines(4);

        if (!hasTitle && !hasDescription) {
            captionHolder.setVisibility(View.GONE);
        } else {
            captionHolder.setVisibility(View.VISIBLE);
        }

        if (hasTitle && hasDescription) {
            titleView.setText(title);
            descriptionView.setText(description);
        } else if (hasTitle) {
            titleView.setVisibility(View.GONE);
            descriptionView.setText(title);
        } else if (hasDescription) {
            titleView.setVisibility(View.GONE);
            descriptionView.setText(description);
        }
    }

    /**
     * A 250 ms fade from transparent to opaque; the view is marked VISIBLE only when the animation
     * ends.
     */
    private void fadeIn(final View view) {
        AlphaAnimation a = new AlphaAnimation(0, 1);
        a.setDuration(250);
        a.setInterpolator(new DecelerateInterpolator());
        a.setAnimationListener(new AnimationEndListener() {

            @Override
            public void onAnimationEnd(Animation animation) {
                view.setVisibility(View.VISIBLE);
            }
        });
        view.startAnimation(a);
    }

    /**
     * Mirrors fadeIn with an accelerating fade; ending at INVISIBLE rather than GONE keeps the
     * layout space and makes the next tap take the fade-in branch.
     */
    private void fadeOut(final View view) {
        AlphaAnimation a = new AlphaAnimation(1, 0);
        a.setDuration(250);
        a.setInterpolator(new AccelerateInterpolator());
        a.setAnimationListener(new AnimationEndListener() {

            @Override
            public void onAnimationEnd(Animation animation) {
                view.setVisibility(View.INVISIBLE);
            }
        });
        view.startAnimation(a);
    }

}
