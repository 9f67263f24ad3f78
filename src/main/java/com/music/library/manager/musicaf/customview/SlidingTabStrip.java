/*
 * LinearLayout that holds the tab views and draws a selection indicator under the active tab plus
 * a full-width bottom border. SlidingTabLayout calls setScrollPosition with a page index and a
 * fractional offset. onDraw then interpolates the indicator's bounds and colour between that tab
 * and the next. Indicator colours come from a custom TabColorizer when one is set, otherwise from
 * DefaultTabColorizer.
 */
package com.music.library.manager.musicaf.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;

import com.music.library.manager.musicaf.customview.SlidingTabLayout.TabColorizer;

class SlidingTabStrip extends LinearLayout {
    private final int bottomBorderThickness;
    private final Paint bottomBorderPaint;
    private final int selectedIndicatorThickness;
    private final Paint selectedIndicatorPaint;
    private final int defaultBottomBorderColor;
    private final DefaultTabColorizer defaultColorizer;
    private TabColorizer customColorizer;
    /**
     * Index of the tab the indicator starts from. selectionOffset, from 0 to 1, is how far it has
     * moved toward the next tab.
     */
    private int selectedPosition;
    private float selectionOffset;



    SlidingTabStrip(Context context) {
        this(context, null);
    }

    void setCustomTabColorizer(TabColorizer customTabColorizer) {
        this.customColorizer = customTabColorizer;
        this.invalidate();
    }

    protected void onDraw(Canvas canvas) {
        int height = this.getHeight();
        int childCount = this.getChildCount();

        TabColorizer tabColorizer = this.customColorizer != null?this.customColorizer:this.defaultColorizer;
        if(childCount > 0) {
            View selectedTitle = this.getChildAt(this.selectedPosition);
            int color;
            int left = selectedTitle.getLeft();
            int right = selectedTitle.getRight();
            color = tabColorizer.getIndicatorColor(this.selectedPosition);
            // Interpolation happens only for a positive offset with a following tab. For example,
            // at offset 0.25 with this tab's left at 0 and the next tab's left at 100, left
            // becomes 100 × 0.25 + 0.75 × 0 = 25.
            if(this.selectionOffset > 0.0F && this.selectedPosition < this.getChildCount() - 1) {
                int nextColor = tabColorizer.getIndicatorColor(this.selectedPosition + 1);
                if(color != nextColor) {
                    // The offset weights the next tab's colour, so the colour shifts fully to it
                    // as the offset reaches 1.
                    color = blendColors(nextColor, color, this.selectionOffset);
                }

                View nextTitle = this.getChildAt(this.selectedPosition + 1);
                left = (int)(nextTitle.getLeft() * this.selectionOffset + (1.0F - this.selectionOffset) * left);
                right = (int)(nextTitle.getRight() * this.selectionOffset + (1.0F - this.selectionOffset) * right);



            }

            this.selectedIndicatorPaint.setColor(color);
            canvas.drawRect(left, height - this.selectedIndicatorThickness, right, height, this.selectedIndicatorPaint);
        }

        canvas.drawRect(0.0F, height - this.bottomBorderThickness, this.getWidth(), height, this.bottomBorderPaint);
    }

    SlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        // LinearLayout skips onDraw by default. Without this call, neither the indicator nor the
        // border would be drawn.
        this.setWillNotDraw(false);
        float density = this.getResources().getDisplayMetrics().density;
        TypedValue outValue = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.textColorPrimary, outValue, true);
        this.defaultBottomBorderColor = withAlpha(outValue.data, (byte) 38);
        this.defaultColorizer = new DefaultTabColorizer();
        this.defaultColorizer.setColors(new int[]{0xFF33B5E5});




        this.bottomBorderThickness = (int)(0.0F * density);
        this.bottomBorderPaint = new Paint();
        this.bottomBorderPaint.setColor(this.defaultBottomBorderColor);

        this.selectedIndicatorThickness = (int)(3.0F * density);
        this.selectedIndicatorPaint = new Paint();
    }

    /**
     * Clears any custom colorizer, so these colours take effect instead of being shadowed by it.
     */
    void setSelectedIndicatorColors(int... colors) {
        this.customColorizer = null;
        this.defaultColorizer.setColors(colors);
        this.invalidate();
    }

    void setScrollPosition(int position, float positionOffset) {
        this.selectedPosition = position;
        this.selectionOffset = positionOffset;
        this.invalidate();
    }

    private static int withAlpha(int color, byte alpha) {
        return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * Mixes each RGB channel linearly, with ratio applied to color1 and the rest to color2. The
     * result is fully opaque.
     */
    private static int blendColors(int color1, int color2, float ratio) {
        float inverseRatio = 1.0F - ratio;
        float r = Color.red(color1) * ratio + Color.red(color2) * inverseRatio;
        float g = Color.green(color1) * ratio + Color.green(color2) * inverseRatio;
        float b = Color.blue(color1) * ratio + Color.blue(color2) * inverseRatio;
        return Color.rgb((int)r, (int)g, (int)b);
    }

    private static class DefaultTabColorizer implements TabColorizer {
        private int[] colors;

        public final int getIndicatorColor(int position) {
            // Colours repeat by position modulo the array length. For example, with 2 colours,
            // position 3 uses index 1.
            return this.colors[position % this.colors.length];
        }

        void setColors(int... colors) {
            this.colors = colors;
        }
    }
}
