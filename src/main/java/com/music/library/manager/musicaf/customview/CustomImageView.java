/*
 * Image view that measures normally and then forces its height to equal its measured width, so it
 * always lays out as a square. For example, a view measured 300 px wide becomes 300 × 300.
 */
package com.music.library.manager.musicaf.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class CustomImageView extends ImageView {

    public CustomImageView(Context context) {
        super(context);
    }
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {


        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth()); //Snap to width
    }


    public CustomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }




    public CustomImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


}
