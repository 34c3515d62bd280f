/*
 * A Fresco SimpleDraweeView that sets its aspect ratio from each image it loads, so one measured
 * side can follow the picture's proportions. setImageURI builds a pipeline controller that carries
 * a shared listener. When an intermediate or final image arrives, the listener passes that image's
 * size to setAspectRatioFromInfo.
 */
package com.valnomex.whitelabel.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;

import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;

public class WrapContentDraweeView extends SimpleDraweeView {

    public WrapContentDraweeView(Context context) {
        super(context);
    }

    public WrapContentDraweeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WrapContentDraweeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public WrapContentDraweeView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public WrapContentDraweeView(Context context, GenericDraweeHierarchy hierarchy) {
        super(context, hierarchy);
    }

    /**
     * One listener instance is created per view and attached to every controller that setImageURI
     * builds.
     */
    private final BaseControllerListener<ImageInfo> controllerListener =
            new BaseControllerListener<ImageInfo>() {
                @Override
                public void onFinalImageSet(final String id, final ImageInfo imageInfo, final Animatable anim) {
                    setAspectRatioFromInfo(imageInfo);
                }

                @Override
                public void onIntermediateImageSet(String id, ImageInfo imageInfo) {
                    setAspectRatioFromInfo(imageInfo);
                }
            };

    @Override
    public void setImageURI(Uri uri, Object callerContext) {
        // The cast requires getControllerBuilder to return a PipelineDraweeControllerBuilder.
        // Passing the current controller as the old one lets the builder reuse it rather than
        // create a new one.
        DraweeController controller = ((PipelineDraweeControllerBuilder)getControllerBuilder())
                .setControllerListener(controllerListener)
                .setCallerContext(callerContext)
                .setUri(uri)
                .setOldController(getController())
                .build();
        setController(controller);
    }

    // Adapts the view's aspect ratio to the loaded image's width and height
    void setAspectRatioFromInfo(ImageInfo imageInfo) {
        if (imageInfo != null) {
            // The ratio is width over height, e.g. a 1200 by 800 image gives 1.5. The float cast
            // keeps the division from truncating that to 1.
            setAspectRatio((float)imageInfo.getWidth()/imageInfo.getHeight());
        }
    }
}
