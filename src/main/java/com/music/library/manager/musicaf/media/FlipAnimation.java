/*
 * Plays a 3D flip around the Y axis of the view being animated, swapping which of two views is
 * shown at the halfway point. Over the run, applyTransformation turns the frame's matrix from flat
 * to edge-on. At the midpoint it hides frontView and shows backView, then turns back to flat. The
 * Animation framework calls initialize first, which sets the pivot and creates the Camera that
 * every frame uses. Call reverse() before starting to flip the other way with the roles of the
 * views swapped.
 */
package com.music.library.manager.musicaf.media;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class FlipAnimation extends Animation {
    private boolean forward = true; //Rotation direction, switched off by reverse()
    private View frontView; //View to which rotation is applied
    private View backView; //View to show

    private Camera camera;
    private float pivotX;
    private float pivotY;

    public FlipAnimation(View pFrontView, View pBackView) {
        frontView = pFrontView;
        backView = pBackView;

        setDuration(700);
        setFillAfter(false);
        setInterpolator(new AccelerateDecelerateInterpolator());
    }

    /**
     * Swaps the two views and sets the direction to backwards; calling it twice swaps the views
     * back but leaves forward false.
     */
    public void reverse() {
        forward = false;
        View swapView = backView;
        backView = frontView;
        frontView = swapView;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // The PI factors cancel, so degrees is interpolatedTime * 180, running from 0 to 180.
        float degrees = (float) (interpolatedTime * Math.PI * 180.0 / Math.PI);

        // From halfway on, subtracting 180 maps 90..180 to -90..0. At 0.75, 135 becomes -45, so
        // the newly visible view starts edge-on and turns back to flat.
        if (interpolatedTime >= 0.5f) {
            degrees = degrees - 180;
            frontView.setVisibility(View.GONE);
            backView.setVisibility(View.VISIBLE);
        }

        //Depending on direction, flip from left to right or right to left
        if (forward) {
            // Negating turns forward flips from 0 to -90 and then 90 to 0, the mirror of a
            // reversed flip.
            degrees = -degrees;
        }

        final Matrix matrix = t.getMatrix();

        // Save and restore stop rotations from piling up across frames in the one shared Camera.
        camera.save();
        camera.rotateY(degrees); //Apply rotation
        camera.getMatrix(matrix);
        camera.restore();

        // Moving the pivot to the origin before the rotation and back after it makes the view turn
        // about its centre rather than its top-left corner.
        matrix.preTranslate(-pivotX, -pivotY);
        matrix.postTranslate(pivotX, pivotY);
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        // Integer division truncates, so a width of 101 gives a pivot of 50.
        this.pivotX = width / 2;
        this.pivotY = height / 2;
        camera = new Camera();
    }
}
