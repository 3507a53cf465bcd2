/*
 * Loads up to a given number of pack asset images into a row of equally wide ImageViews, wrapping
 * each in a shadowed FloatingIconDrawable when the theme sets a positive shadow opacity. The row
 * is hidden from accessibility and sets itself GONE when no image loads.
 */
package com.miretro.iconpack.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.InputStream;

import org.json.JSONArray;

public final class PackIconPreview extends LinearLayout {
    /**
     * With a null theme the shadow opacity reads as 0, so images are shown unwrapped.
     */
    public PackIconPreview(Context context, JSONArray images, int maxAssets) {
        this(context, null, images, maxAssets);
    }

    public PackIconPreview(Context context, PackTheme theme, JSONArray images, int maxAssets) {
        super(context);
        setGravity(Gravity.CENTER_VERTICAL);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        if (images != null) {
            // The bound is the smaller of maxAssets and the array length, so a limit of 2 over
            // five names loads the first two; a limit of 0 or less loads none.
            for (int index = 0; index < Math.min(maxAssets, images.length()); index++) {
                // try-with-resources closes each stream; a failed open or decode, or any other
                // exception, skips only that entry.
                try (InputStream stream = PackAssets.open(context, images.getString(index))) {
                    Drawable image = Drawable.createFromStream(stream, null);
                    if (image != null) {
                        ImageView view = new ImageView(context);
                        float iconShadowOpacity = theme == null
                            ? 0f
                            : theme.number("iconShadowOpacity", 0f);
                        if (iconShadowOpacity > 0f) {
                            // Radius and offset are theme dp values scaled to pixels: the default
                            // radius 6 at density 2 becomes 12 px.
                            float shadowScale = getResources().getDisplayMetrics().density;
                            view.setLayerType(LAYER_TYPE_SOFTWARE, null);
                            view.setImageDrawable(new FloatingIconDrawable(
                                image,
                                theme.number("iconShadowRadius", 6f) * shadowScale,
                                theme.number("iconShadowDy", 3f) * shadowScale,
                                iconShadowOpacity
                            ));
                        } else {
                            view.setImageDrawable(image);
                        }
                        view.setTag(images.getString(index));
                        view.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        view.setAdjustViewBounds(true);
                        // Width 0 with weight 1 splits the row's width equally among loaded
                        // images.
                        addView(view, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
                    }
                } catch (Exception error) {
                    // Preview art that cannot be loaded is skipped.
                }
            }
        }
        if (getChildCount() == 0) {
            setVisibility(GONE);
        }
    }
}
