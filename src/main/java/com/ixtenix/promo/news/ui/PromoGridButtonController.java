/*
 * Shows the button image of whichever ManualNewsButtonHandler the interaction recommends for the
 * current news context, and forwards clicks to that handler. update detects a new handler by
 * identity, decodes its image bytes, shows the bitmap or a bundled default through show, and
 * reports back to the interaction whether the button was shown or its texture failed to load. show
 * sizes the image view from a placeholder view after layout. clear hides the view and forgets the
 * cached handler, bytes and bitmap.
 */
package com.ixtenix.promo.news.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.UnscaledBitmapLoader;
import com.ixtenix.promo.news.NewsContext;
import com.ixtenix.promo.news.R;
import com.ixtenix.promo.news.manual.ManualNewsButtonHandler;
import com.ixtenix.promo.news.manual.ManualNewsInteraction;

public class PromoGridButtonController {

    protected final String TAG = this.getClass().getSimpleName();

    private ImageView gridImageView;
    private ImageView gridImageViewPlaceholder;
    private Bitmap gridBitmap;
    private ManualNewsInteraction newsInteraction;
    private ManualNewsButtonHandler currentButtonHandler;
    /**
     * Image bytes of the current handler, compared by reference in update rather than by contents.
     */
    private byte[] currentButtonImage;
    private Bitmap defaultBitmap;
    private Context context;

    public PromoGridButtonController(Context context, ImageView gridView, ImageView gridImageViewPlaceholder,
            ManualNewsInteraction newsInteraction) {
        this.context = context;
        this.gridImageView = gridView;
        this.gridImageViewPlaceholder = gridImageViewPlaceholder;
        this.newsInteraction = newsInteraction;

        // inScaled false keeps the default image at its pixel size, with no density scaling.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;
        defaultBitmap = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.default_grid_button, options);
    }

    public boolean isShown() {
        // False when no view was supplied; ImageView.isShown also needs every ancestor to be
        // visible.
        return gridImageView != null && gridImageView.isShown();
    }

    public void clear() {
        Logger.verbose(TAG, "clear");
        if (gridImageView != null) {
            gridImageView.setVisibility(View.GONE);
            gridImageView.setImageBitmap(null);
        }
        gridBitmap = null;
        currentButtonImage = null;
        // With the handler reset, the next update treats any non-null handler as new.
        currentButtonHandler = null;
    }

    protected void show(Bitmap bitmap) {
        Logger.debug(TAG, "width: " + bitmap.getWidth() + " --- height: " + bitmap.getHeight());
        if (gridImageView != null) {
            gridImageView.setImageBitmap(bitmap);
            gridImageView.setVisibility(View.VISIBLE); 
            if (gridImageViewPlaceholder != null) {
                // The placeholder may not have a size yet, so the sizing waits for a layout pass.
                gridImageViewPlaceholder.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                        // The listener stays registered until the placeholder has a positive width
                        // and height, so zero-sized passes are retried on later layouts.
                        if(gridImageViewPlaceholder.getWidth() > 0 && gridImageViewPlaceholder.getHeight() > 0) {
                            gridImageViewPlaceholder.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }
                        // Scale the grid image relative to the placeholder size
                        Float gridImageResize = Float.parseFloat(context.getString(R.string.promoNewsImageResize));
                        // Example: a 400 by 300 placeholder with a factor of 0.8 gives a 320 by
                        // 240 image view, centred by the rule below; the int casts truncate toward
                        // zero.
                        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams((int)(gridImageViewPlaceholder.getWidth() * gridImageResize), (int)(gridImageViewPlaceholder.getHeight() * gridImageResize));
                        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                        gridImageView.setLayoutParams(layoutParams);
                    }
                });
            }
        }
    }

    public void update() {
        if (newsInteraction != null) {
            NewsContext newsContext = newsInteraction.getNewsManager().getCurrentNewsContext();
            ManualNewsButtonHandler buttonHandler = newsContext == null ? null
                    : newsInteraction.getRecommendedUpcomingButtonHandler(newsContext);
            // Handlers are compared by identity, so repeated calls that get the same recommended
            // handler do nothing, even if its image data has changed.
            if (buttonHandler != currentButtonHandler) {
                currentButtonHandler = buttonHandler;
                Logger.verbose(TAG, "New button handler");
                if (currentButtonHandler == null) {
                    clear();
                } else {
                    Logger.verbose(TAG, "New non-null button handler");
                    byte[] buttonImageData = currentButtonHandler.getButtonImageData();
                    // A null array always passes this check and falls into the default-bitmap
                    // branch.
                    if (buttonImageData == null || buttonImageData != currentButtonImage) {
                        Logger.verbose(TAG, "New button image data");
                        currentButtonImage = buttonImageData;
                        if (currentButtonImage == null) {
                            Logger.verbose(TAG, "Bitmap error, setting default bitmap");
                            // Missing image data shows the default without reporting anything to
                            // the interaction.
                            show(defaultBitmap);
                        } else {
                            Logger.verbose(TAG, "Setting bitmap");
                            gridBitmap = UnscaledBitmapLoader.decodeByteArray(currentButtonImage);
                            if (gridBitmap != null) {
                                show(gridBitmap);
                                // Only a successful decode counts as a shown button; a failed
                                // decode is reported and replaced by the default.
                                newsInteraction.buttonShown(currentButtonHandler);
                            } else {
                                newsInteraction.buttonTextureLoadFailed(newsContext, currentButtonHandler);
                                show(defaultBitmap);
                            }
                        }
                    }
                }
            }
        }
    }

    public void clicked() {
        // Ignored when update has not picked a handler yet, or after clear.
        if (newsInteraction != null && currentButtonHandler != null) {
            newsInteraction.buttonClicked(currentButtonHandler);
        }
    }
}
