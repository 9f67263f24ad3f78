/*
 * Static helpers that change bitmaps for display: one mirrors a drawable left to right, one
 * darkens a bitmap in place through a multiplying color filter, and one returns a blurred copy
 * made with RenderScript. They share no state and can be called in any order.
 */
package com.music.library.manager.musicaf.media;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.util.DisplayMetrics;

public class BitmapEffects {

    public static BitmapDrawable flipHorizontally(Resources resources, BitmapDrawable image) {
        Matrix mirrorMatrix = new Matrix();
        // Negating x only makes createBitmap mirror across the vertical axis into a new bitmap of
        // the same size.
        mirrorMatrix.preScale(-1.0f, 1.0f);
        Bitmap mirroredBitmap = Bitmap.createBitmap(image.getBitmap(), 0, 0, image.getBitmap().getWidth(), image.getBitmap().getHeight(), mirrorMatrix, false);
        mirroredBitmap.setDensity(DisplayMetrics.DENSITY_MEDIUM);
        return new BitmapDrawable(resources, mirroredBitmap);
    }

    public static Bitmap darkenBitMap(Bitmap bm) {

        // The canvas draws into bm itself, so bm must be mutable, and the caller's bitmap is
        // changed and returned.
        Canvas canvas = new Canvas(bm);

        int color=0xFF7F7F7F;
        Paint paint = new Paint(Color.RED);
        // Each RGB channel is multiplied by 0x7F/0xFF with nothing added, e.g. 200 becomes about
        // 100; alpha is unchanged.
        ColorFilter filter = new LightingColorFilter(color, 0);
        paint.setColorFilter(filter);
        canvas.drawBitmap(bm, new Matrix(), paint);

        return bm;
    }

    public static Bitmap blurBitmap(Context context, Bitmap bitmap){
        if (bitmap == null) {
            return null;
        }

        Bitmap outputBitmap = bitmap.copy(bitmap.getConfig(), true);
        final RenderScript renderScript = RenderScript.create(context);
        Allocation tmpIn = Allocation.createFromBitmap(renderScript, bitmap);
        Allocation tmpOut = Allocation.createFromBitmap(renderScript, outputBitmap);

        //Intrinsic Gausian blur filter
        ScriptIntrinsicBlur theIntrinsic = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript));
        // 25 is the largest radius ScriptIntrinsicBlur accepts.
        theIntrinsic.setRadius(25f);
        theIntrinsic.setInput(tmpIn);
        theIntrinsic.forEach(tmpOut);
        tmpOut.copyTo(outputBitmap);
        tmpIn.destroy();
        tmpOut.destroy();
        theIntrinsic.destroy();
        renderScript.destroy();
        return outputBitmap;
    }

}
