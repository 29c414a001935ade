/*
 * Image view whose measured size follows an aspect ratio read from XML attributes. After the
 * normal measurement it keeps one side and sets the other to that side times the ratio.
 */
package com.zenveza.gmanrainy.emuithemestore.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.zenveza.gmanrainy.emuithemestore.R;

public class AspectImageView extends AppCompatImageView {
    private float aspectRatio = 0.0f;
    private int orientation = 0;
    private int marginLeft, marginTop, marginRight, marginBot;

    public AspectImageView(Context context) {
        super(context);
    }

    public AspectImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Attribute index 0 is the ratio (default 1.7777) and index 1 the orientation (default 0);
        // the finally block recycles the TypedArray even if a read throws.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectImageView, 0, 0);
        try {
            aspectRatio = a.getFloat(0, 1.7777f);
            orientation = a.getInt(1, 0);
        } finally {
            a.recycle();
        }
    }

    public AspectImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectImageView, defStyle, 0);
        aspectRatio = a.getFloat(0, 1.7777f);
        orientation = a.getInt(1, 0);
        a.recycle();
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) getLayoutParams();
        // Orientation 0 keeps the height: a height of 100 gives a width of (int) 177.77 = 177.
        // Orientation 1 keeps the width: a width of 720 gives a height of 1279. Any other value
        // leaves super's measurement as it is.
        switch (orientation) {
            case 0:
                int height = getMeasuredHeight();
                setMeasuredDimension((int) (height * aspectRatio), height);
                break;
            case 1:
                int widthSize = getMeasuredWidth();
                setMeasuredDimension(widthSize, (int) (widthSize * aspectRatio));
                break;
        }
    }



}
