/*
 * Helps SDK screens size and style views. It caches the default Display and records a low or high
 * density bucket on first use, converts between dp and pixels, parses colors and alignments, and
 * picks which activity to launch next. fetchAppropriateImageForSize scores a list of images
 * against a size, chooses one according to the density bucket, and hands it to ImageCacheManager.
 * The drawable builders cut sprite regions or pressed and default states from bitmaps already in
 * the cache, and preloadRequiredImages starts fetches before anything is shown. The density bucket
 * used by image selection is set only when displayWidth or displayHeight first loads the display.
 */
package com.draratix.android.sdk.utility;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.StateSet;
import android.util.TypedValue;
import android.view.Display;
import android.view.WindowManager;
import android.widget.Toast;

import com.draratix.android.sdk.DraraTixHelper;
import com.draratix.android.sdk.activity.DraraTixNoOffersActivity;
import com.draratix.android.sdk.activity.DraraTixOfferViewerActivity;
import com.draratix.android.sdk.activity.DraraTixRequiredInformationActivity;
import com.draratix.android.sdk.api.data.Image;
import com.draratix.android.sdk.api.data.ImageWrapper;
import com.draratix.android.sdk.api.data.NoOffer;
import com.draratix.android.sdk.api.data.Offer;
import com.draratix.android.sdk.api.data.OffersAvailableResponse;
import com.draratix.android.sdk.graphics.DraraTixSpriteSheetDrawable;
import com.draratix.android.sdk.graphics.DraraTixStretchableSpriteSheetDrawable;

import java.util.List;

/**
 * Utility methods used in displaying views.
 */
public class DraraTixViewUtilities {

    private DraraTixViewUtilities() {
        throw new AssertionError("No Instances.");
    }

    public static final String LOW_DENSITY = "low";
    public static final String HIGH_DENSITY = "high";
    /**
     * Set only by loadDisplay, so it stays null until displayWidth or displayHeight first runs;
     * image selection branches on it.
     */
    private static String densityBucket;

    /**
     * Filled on the first displayWidth or displayHeight call and reused afterwards, so any context
     * passed later plays no part in the lookup.
     */
    private static Display cachedDisplay;

    /**
     * Gets the width of a {@link android.view.Display}.
     * Note: does not take the screen orientation into account.
     *
     * @param context the currently active.
     * @return the width of the display.
     */
    public static int displayWidth(final Context context) {
        Utils.assertRunningOnMainThread();
        Display display;
        if (cachedDisplay == null) {
            display = cachedDisplay = loadDisplay(context);
        } else {
            display = cachedDisplay;
        }
        Point size = new Point();
        // getSize is read on every call, so the cached Display still reports its current size.
        display.getSize(size);
        return size.x;
    }

    /**
     * Gets the height of a {@link android.view.Display}.
     * Note: does not take the screen orientation into account.
     *
     * @param context the currently active.
     * @return the height of the display.
     */
    public static int displayHeight(final Context context) {
        Utils.assertRunningOnMainThread();
        Display display;
        if (cachedDisplay == null) {
            display = cachedDisplay = loadDisplay(context);
        } else {
            display = cachedDisplay;
        }
        Point size = new Point();
        display.getSize(size);
        return size.y;
    }

    private static Display loadDisplay(Context context) {
        // Density above 1.0 counts as high: 1.0 gives low, while 1.5 or 2.0 gives high. The
        // density comes from the passed context, but the Display is fetched through
        // DraraTixHelper.getContext().
        float density = context.getApplicationContext().getResources().getDisplayMetrics().density;
        if (density > 1.0) {
            densityBucket = HIGH_DENSITY;
        } else {
            densityBucket = LOW_DENSITY;
        }
        return ((WindowManager) DraraTixHelper.getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    }

    /**
     * Converts a value in device independent density pixels into
     * native screen pixels of a mobile device. The conversion is based
     * on the display metrics of the given context.
     *
     * @param pixels  the number of density pixels to be converted
     * @param context the currently active
     * @return the number of native pixels
     */
    public static int convertDpToPixel(final int pixels, final Context context) {
        Utils.assertRunningOnMainThread();
        // applyDimension multiplies by the display density and the cast truncates, so 10 dp is 15
        // px at density 1.5 and 13 px at 1.33.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, pixels, context.getResources().getDisplayMetrics());
    }

    /**
     * Converts a value in the native screen pixels (i.e. hdpi) of a
     * mobile device into device independent density pixels. Assumes
     * mdpi is the baseline. </br> The conversion is based on the
     * density of the mobile device relative to mdpi.
     *
     * @param pixels  the number of pixels to be converted
     * @param context the currently active activity
     * @return the number of density pixels
     */
    public static float convertPixelsToDp(final int pixels, final Context context) {
        // Divides by density without rounding, so 30 px at density 1.5 gives 20.0 dp and 25 px
        // gives 16.67.
        return pixels / (context.getResources().getDisplayMetrics().density);
    }

    /**
     * Handles launching the next screen of the SDK depending on the
     * the current state of Offers.
     *
     * @param activity the activity making the call to this method.
     * @param offer    the offer to use if there are currently offers. If null then the
     *                 last used offers fetched from the server are used.
     * @param backPressed Whether or not the intent was launched due to the activity receiving a
     *                 back press.
     */
    public static void handleTransition(Activity activity, Offer offer, boolean backPressed) {
        Utils.assertRunningOnMainThread();
        Intent handle;
        OffersAvailableResponse offersAvailableResponse = null;

        // Current offers are looked up only when no offer is passed, so the required-information
        // screen can be chosen only in that case; the first listed offer then becomes the
        // fallback.
        if (offer == null) {
            offersAvailableResponse = DependencyHolder.getInstance().getDraraTixOfferHolder().getCurrentOffers();

            if (offersAvailableResponse != null) {
                List<Offer> offers = offersAvailableResponse.offers;
                if (offers != null && offers.size() > 0) {
                    offer = offers.get(0);
                }
            }
        }

        // Required information takes precedence over showing an offer unless the user came back
        // with the back button, which sends them to the offer or no-offer screen instead.
        if (offersAvailableResponse != null && offersAvailableResponse.hasRequiredInformation && !backPressed) {
            handle = new Intent(activity, DraraTixRequiredInformationActivity.class);

            offersAvailableResponse.logRequiredInformation();
        } else if (offer != null) {
            // The offer travels as an Intent extra, which requires Offer to be Parcelable or
            // Serializable.
            Utils.assertRunningOnMainThread();

            // Pass the offer to the offer viewer activity
            handle = new Intent(activity, DraraTixOfferViewerActivity.class).putExtra("&%&hyprmx_offerkey()*", offer);

        } else {

            // No offers found
            handle = new Intent(activity, DraraTixNoOffersActivity.class);
        }

        // With CLEAR_TOP, if the target activity is already in the task, the activities above it
        // are finished instead of a new copy being stacked; request code 17 comes back to the
        // calling activity's onActivityResult.
        handle.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        activity.startActivityForResult(handle, 17);
    }

    /**
     * Shows a toast with the given message. Only BAD THINGS would be worth
     * showing a toast for...
     *
     * @param context the context to show the toast on top of.
     * @param message the message to be displayed in the toast.
     */
    public static void showProblemToast(final Context context, final String message) {
        Utils.assertRunningOnMainThread();
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Converts a hexadecimal string color and an alpha value into
     * an integer color.
     *
     * @param alpha the alpha value as a fraction between 0 and 1.
     * @param color the hexadecimal representation of the color.
     * @return the original color with the applied alpha value.
     */
    public static int getColor(final float alpha, final String color) {
        Utils.assertRunningOnMainThread();
        // The alpha fraction is scaled to 0-255 and truncated, then written in hex before the
        // color: alpha 0.5 gives 127, so color FF0000 becomes #7fFF0000. color is expected as six
        // hex digits without a #.
        final float alphaInHex = alpha * 255.0F;
        final String hex = "#" + String.format("%02x", (int) alphaInHex) + color;

        return Color.parseColor(hex);
    }

    /**
     * Picks the image from the list that most closely fits the given size,
     * preferring images that are not larger than the ideal size, then fetches
     * it and notifies the listener once it is loaded.
     *
     * @param images                the candidate images
     * @param sizeIdeal             the size the image should fit
     * @param onImageLoadedListener notified when the image is loaded or fails to load; may be null
     * @return the selected Image, or null if no appropriate image was found.
     */
    public static Image fetchAppropriateImageForSize(List<ImageWrapper> images, SizeConstraint sizeIdeal, ImageCacheManager.OnImageLoadedListener onImageLoadedListener) {
        Utils.assertRunningOnMainThread();
        Image defaultImage = null;
        Image bestImage = null;
        Image backup = null;
        // There are three trackers, one per density path, and each keeps the smallest non-negative
        // score seen so far; Double.MAX_VALUE means nothing has been picked yet.
        double smallestDifference = Double.MAX_VALUE;
        double diff;
        double highScaleDifference = Double.MAX_VALUE;
        double defaultDiff = Double.MAX_VALUE;

        DraraTixLog.v("Selecting Image For Size: " + sizeIdeal.width + "," + sizeIdeal.height);
        DraraTixLog.v("Images: " + images);

        // With no ImageCacheManager instance, null is returned and the listener is not called.
        if (ImageCacheManager.getInstance() == null) {
            return null;
        } else if (images.size() == 1) {
            DraraTixLog.v("Only one image, use that");
            bestImage = images.get(0).image;
        } else {

            for (ImageWrapper imageWrapper : images) {
                Image image = imageWrapper.image;
                // Integer.MAX_VALUE in a dimension means that dimension is unconstrained. The
                // score is the ideal size minus the image size in the constrained dimension, so a
                // larger image scores negative.
                if (sizeIdeal.width == Integer.MAX_VALUE && sizeIdeal.height != Integer.MAX_VALUE) {
                    DraraTixLog.v("Ignoring Width, Height: " + image.height + " size: " + sizeIdeal.height);
                    diff = sizeIdeal.height - image.height;
                } else if (sizeIdeal.height == Integer.MAX_VALUE && sizeIdeal.width != Integer.MAX_VALUE) {
                    DraraTixLog.v("Ignoring height. Width: " + image.width + " size: " + sizeIdeal.width);
                    diff = sizeIdeal.width - image.width;
                } else if (sizeIdeal.height == Integer.MAX_VALUE && sizeIdeal.width == Integer.MAX_VALUE) {
                    DraraTixLog.v("Using widht and height. " + image.width + "," + image.height + " size: " + sizeIdeal.width + "," + sizeIdeal.height);
                    // TODO why not take the one with the smallest height then?
                    diff = ((double) sizeIdeal.height - image.height) + ((double) sizeIdeal.width - image.width);
                } else {
                    DraraTixLog.v("Using widht and height. " + image.width + "," + image.height + " size: " + sizeIdeal.width + "," + sizeIdeal.height);
                    // With both dimensions constrained, an image larger than the ideal in either
                    // dimension scores -1 and is never chosen; otherwise the score adds the height
                    // gap, the width gap and the aspect-ratio error. For an ideal of 300x200, an
                    // image of 280x200 scores 0 + 20 + 13.3 = 33.3 and beats 300x150, which scores
                    // 50 + 0 + 50 = 100.
                    double heightDiff = (double) sizeIdeal.height - image.height;
                    double widthDiff = (double) sizeIdeal.width - image.width;
                    double ratio = sizeIdeal.height / (double) sizeIdeal.width;

                    double ratioDiff = Math.abs(ratio * image.width - image.height);

                    if (heightDiff < 0 || widthDiff < 0) {
                        diff = -1;
                    } else {
                        diff = heightDiff + widthDiff + ratioDiff;
                    }
                }

                DraraTixLog.v("Difference: " + diff);
                DraraTixLog.v("Scale: " + image.getScale());
                DraraTixLog.v("Image Density: " + LOW_DENSITY);
                DraraTixLog.v("Device Density: " + densityBucket);
                // The density bucket decides which tracker a candidate competes for: low fills
                // bestImage, high fills defaultImage and any other value fills backup. Because the
                // test is <=, a later image with an equal score replaces an earlier one.
                if (LOW_DENSITY.equals(densityBucket)) {
                    if (diff <= smallestDifference && diff >= 0) {
                        DraraTixLog.v("Difference is better than current difference.");
                        DraraTixLog.v("Selecting");
                        smallestDifference = diff;
                        bestImage = image;
                    }
                } else if (HIGH_DENSITY.equals(densityBucket)) {
                    if (diff <= defaultDiff && diff >= 0) {
                        DraraTixLog.v("Backup");
                        defaultImage = image;
                        defaultDiff = diff;

                    }
                } else {
                    if (diff <= highScaleDifference && diff >= 0) {
                        DraraTixLog.v("High Scale Backup");
                        backup = image;
                        highScaleDifference = diff;

                    }
                }
            }


            DraraTixLog.v("Image: " + bestImage);

            // Fallback order is bestImage, then defaultImage, then backup; all three may still be
            // null.
            if (bestImage == null && defaultImage != null) {
                bestImage = defaultImage;
                DraraTixLog.v("Using Backup Image");

            }

            // Check the backup
            if (bestImage == null) {
                bestImage = backup;
            }
        }


        if (bestImage != null) {
            DraraTixLog.v("Size: " + bestImage.width + " , " + bestImage.height);
            // The listener, which may be null, is passed to ImageCacheManager together with the
            // URL and the chosen image.
            ImageCacheManager.getInstance().fetchAndNotify(bestImage.url, onImageLoadedListener, bestImage);
        } else {
            // When nothing qualifies, a non-null listener is told of the failure with null
            // arguments, and null is returned.
            if (onImageLoadedListener != null) {
                onImageLoadedListener.onLoadFailure(null, null);
            }
            bestImage = null;
        }

        return bestImage;
    }

    /**
     * Creates a drawable showing the part of the given bitmap that the image describes.
     *
     * @param image        the image describing the region of the bitmap
     * @param overlayColor the color applied over the drawable
     * @param cache        the bitmap holding the sprite sheet
     * @return the drawable, or null if none could be created
     */
    public static Drawable createSpriteSheetDrawable(Image image, int overlayColor, Bitmap cache) {
        Utils.assertRunningOnMainThread();
        boolean tiled = image.isTiled();

        Drawable drawable = null;

        // Nothing is built without a bitmap or with a scale of zero or less; null is then returned
        // with no error report.
        if (cache != null && image.getScale() > 0) {
            // make sure we are not collecting pixels outside of the image

            int y = image.y + (int) (image.height * image.getScale());
            // The offsets are used as bitmap coordinates as they are, while the extent is the
            // image size times its scale, and the end is clamped to the bitmap. For x 10, width
            // 100 and scale 2 on a 150-pixel-wide bitmap, the end of 210 is clamped to 150, giving
            // a width of 140.
            int x = image.x + (int) (image.width * image.getScale());

            if (y > cache.getHeight()) {
                DraraTixLog.w("Specified height is greater than the image height.");
                y = cache.getHeight();
            }

            if (x > cache.getWidth()) {
                DraraTixLog.w("Specified width is greater than the image width.");
                x = cache.getWidth();
            }
            // An offset already at or past the bitmap edge yields a width or height of zero or
            // less, which is reported as a client error instead of building a drawable.
            int width = x - image.x;
            int height = y - image.y;
            // width and height should always be greater than zero
            if (width > 0 && height > 0) {
                // An IllegalArgumentException from the drawable constructor is reported the same
                // way, and null is returned.
                try {
                    drawable = new DraraTixSpriteSheetDrawable(cache, image.x, image.y, width, height, overlayColor, tiled);
                } catch (IllegalArgumentException e) {
                    DependencyHolder.getInstance().getApiHelper().sendClientError(DraraTixErrorType.HYPRErrorTypeMissingImageParameterError, "Error getting valid Drawable to display. Width: " + width + " Height: " + height, 2);
                }
            } else {
                DependencyHolder.getInstance().getApiHelper().sendClientError(DraraTixErrorType.HYPRErrorTypeMissingImageParameterError, "Error getting valid Drawable to display. Width: " + width + " Height: " + height, 2);
            }
        }

        return drawable;
    }

    /**
     * Creates a {@link StateListDrawable} that applies a color filter effect on the given
     * image in response to the "pressed" state of a button.
     *
     * @param sizeIdeal the image to use for this drawable.
     * @return a {@link StateListDrawable}
     */
    @SuppressWarnings("deprecation")
    public static Drawable createColorOverlayStatelistDrawableForSize(final Image sizeIdeal) {
        Utils.assertRunningOnMainThread();
        StateListDrawable res = new StateListDrawable();

        // If the bitmap is not cached yet, an empty StateListDrawable with no states is returned.
        if (ImageCacheManager.getInstance().getBitmapFromCache(sizeIdeal.url) != null) {
            // The pressed state must be added before the wildcard, because a StateListDrawable
            // uses the first matching entry and the wildcard matches every state. The pressed
            // image is filtered gray and the normal one white.
            Drawable pressed = createColorOverlayDrawable(sizeIdeal, Color.GRAY);
            res.addState(new int[]{android.R.attr.state_pressed}, pressed);

            Drawable defaultState = createColorOverlayDrawable(sizeIdeal, Color.WHITE);
            res.addState(StateSet.WILD_CARD, defaultState);
        }

        return res;
    }

    public static void preloadRequiredImages(OffersAvailableResponse offersAvailableResponse) {
        Utils.assertRunningOnMainThread();
        if (offersAvailableResponse != null) {
            // Required information takes priority, and its images are preloaded through
            // DraraTixRequiredInformationActivity; when offers exist, nothing is preloaded here.
            if (offersAvailableResponse.requiredInformation != null && offersAvailableResponse.requiredInformation.size() > 0) {
                DraraTixRequiredInformationActivity.preloadRequiredImages(offersAvailableResponse, DraraTixHelper.getContext());
            } else if (offersAvailableResponse.offers != null && offersAvailableResponse.offers.size() > 0) {
                // Offers are available; nothing to preload here

            } else {
                // No offers found
                // Sizes for the image
                Context context = DraraTixHelper.getContext();
                Utils.assertRunningOnMainThread();
                // Reading the display sizes here also sets the density bucket that
                // fetchAppropriateImageForSize depends on.
                int screenWidth = displayWidth(context);
                int screenHeight = displayHeight(context);

                if (offersAvailableResponse != null && offersAvailableResponse.uiComponents != null && offersAvailableResponse.uiComponents.noOffer != null) {
                    final NoOffer noOffer = offersAvailableResponse.uiComponents.noOffer;
                    if (noOffer.backgroundImage != null) {
                        // Two fetches run with null listeners: one limits width to the screen
                        // width and the other limits width to the screen height. The returned
                        // images are discarded, so any effect comes only through
                        // ImageCacheManager.
                        fetchAppropriateImageForSize(
                                noOffer.backgroundImage,
                                SizeConstraint.forWidth(screenWidth),
                                null /*no onImageLoaded listener*/);
                        fetchAppropriateImageForSize(
                                noOffer.backgroundImage,
                                SizeConstraint.forWidth(screenHeight),
                                null /*no onImageLoaded listener*/);
                    }
                }
            }
        }
    }

    /**
     * Creates a new {@link DraraTixStretchableSpriteSheetDrawable} from the
     * received {@link Image} that applies the given filter color effect
     * on top of the image.
     *
     * @param image       the image to display in the new drawable.
     * @param filterColor the color to apply as a filter on the image.
     * @return the drawable, or null if the image's bitmap is not cached.
     */
    @SuppressWarnings("deprecation")
    private static Drawable createColorOverlayDrawable(final Image image, final int filterColor) {
        Utils.assertRunningOnMainThread();

        Drawable drawable = null;
        // Without a cached bitmap for the image URL, null is returned.
        Bitmap cache = ImageCacheManager.getInstance().getBitmapFromCache(image.url);

        if (cache != null) {
            drawable = new DraraTixStretchableSpriteSheetDrawable(cache, 0, 0,
                    (int) (image.height * image.getScale()), (int) (image.width * image.getScale()), filterColor);
        }
        return drawable;
    }

    /**
     * Converts a hexadecimal representation of a color into an integer
     * representation of a color. An 8 character color is read with its
     * alpha byte last (RRGGBBAA) and moved to the front.
     *
     * @param hex the hexadecimal color.
     * @return the int representation of the given color.
     */
    public static int parseColor(String hex) {
        // An eight-character value is rotated from RRGGBBAA to AARRGGBB, so FF000080 becomes
        // 80FF0000. Other lengths pass to Color.parseColor unchanged, and it throws
        // IllegalArgumentException if it cannot parse them.
        if (hex.length() == 8) {
            hex = hex.substring(6, 8) + hex.substring(0, 6);
        }
        return Color.parseColor("#" + hex);
    }

    public static int parseTextAlignment(final String align) {
        // Unknown strings fall back to the same value as left; a null align throws
        // NullPointerException in the string switch.
        switch (align) {
            case "center":
                return 4;

            case "right":
                return 3;

            case "left":
            default:
                return 2;
        }
    }
}
