/*
 * Static UI helpers: ad loading, grow and shrink animations, album-art dominant colour,
 * orientation locking, bitmap decoding that saves memory, dp-to-pixel conversion and a looping
 * loading icon. decodeSampledBitmap decodes twice: once for the bounds only, then again at the
 * power-of-two sample size that calculateInSampleSize picks from those bounds. applyOrientation
 * reads the shared static portraitOrientation flag, so whoever sets the flag controls what the
 * next call applies.
 */
package com.music.library.manager.musicaf.media;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.widget.ImageView;

import androidx.palette.graphics.Palette;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class ViewUtils {

    /**
     * Global mutable flag; a change takes effect only when applyOrientation is next called on an
     * activity.
     */
    public static boolean portraitOrientation = true;

    public static void loadAd(Context context, AdView adView) {
        // Builds a default request with no extra targeting.
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    public static void showView(Context activity, View view) {
        // A null view is ignored.
        if (view == null) {
            return;
        }
        view.setVisibility(View.VISIBLE);
        // Starts the view invisible and shrunk to a point, then grows and fades it to full size
        // over 300 ms.
        view.setAlpha(0);
        view.setScaleX(0);
        view.setScaleY(0);
        view.animate().alpha(1).scaleX(1).scaleY(1).setDuration(300).start();
    }

    public static int dominantColor(Bitmap albumArt) {
        // 0xFFFFFF has no alpha bits, so as an ARGB colour it is transparent white. It is returned
        // when albumArt is null or when Palette finds no dominant swatch.
        int color = 0xFFFFFF;
        if (albumArt != null) {
            color = Palette.from(albumArt).generate().getDominantColor(0xFFFFFF);
        }
        return color;
    }

    public static void applyOrientation(Activity activity) {
        // Any exception from setRequestedOrientation is caught and only printed.
        try {
            if (ViewUtils.portraitOrientation) {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        } catch (Exception e ) {
            //Don't care
            e.printStackTrace();
        }
    }

    public static void hideView(Context activity, View view) {
        if (view == null) {
            return;
        }
        // Resets to full size first so the shrink always starts from a visible state. Visibility
        // is left unchanged, so the view keeps its layout space.
        view.setAlpha(1);
        view.setScaleX(1);
        view.setScaleY(1);
        view.animate().alpha(0).scaleX(0).scaleY(0).setDuration(300).start();
    }

    public static Bitmap decodeSampledBitmap(byte data[], int reqWidth, int reqHeight) {
        // Read dimensions of bitmap without allocating memory for it
        final BitmapFactory.Options opt = new BitmapFactory.Options();
        // With inJustDecodeBounds set, the decode allocates no pixels and only fills outWidth and
        // outHeight.
        opt.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data,0, data.length,opt);

        //Calculate the inSample size using the height and width
        opt.inSampleSize = calculateInSampleSize(opt,reqWidth,reqHeight);
        // inJustDecodeBounds must be cleared, or the second decode would also return no bitmap.
        opt.inJustDecodeBounds = false;
        return BitmapFactory.decodeByteArray(data,0, data.length, opt);
    }

    /**
     * For a 1000x800 image with a requested size of 200x200, the halves are 500 and 400. The
     * sample size doubles to 2 and then to 4, and stops when 500/4 = 125 falls below 200. The
     * image decodes at 250x200, still at least the requested size on both sides. An image already
     * within the requested size keeps 1.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int inSampleSize = 1;

        if (options.outHeight > reqHeight || options.outWidth > reqWidth) {

            final int halfHeight = options.outHeight / 2;
            final int halfWidth = options.outWidth / 2;

            while ((halfHeight / inSampleSize) >= reqHeight
                    && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    public static int dpToPx(int dp) {
        // Uses the system display density and truncates: 16 dp at a density of 2.0 gives 32 px.
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }

    public static void setLoadingAnimation(boolean show, ImageView loadingBtn) {
        if (show) {
            loadingBtn.setVisibility(View.VISIBLE);
            // The cast assumes the ImageView's drawable is an AnimationDrawable.
            final AnimationDrawable animation = (AnimationDrawable) loadingBtn.getDrawable();
            // Posting defers start() to the view's message queue, so it runs after the current UI
            // work rather than immediately.
            loadingBtn.post(new Runnable() {
                @Override
                public void run() {
                    animation.start();
                }
            });
        }
        else {
            // INVISIBLE keeps the icon's layout space, so surrounding views do not shift.
            loadingBtn.setVisibility(View.INVISIBLE);
            AnimationDrawable animation = (AnimationDrawable) loadingBtn.getDrawable();
            if (animation != null)
                animation.stop();
        }
    }
}
