/*
 * Shows a single icon bitmap, fading it in on bind and hiding it on recycle.
 */
package com.zenveza.gmanrainy.emuithemestore.adapter;

import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

public class IconPackAdapterViewHolder extends RecyclerView.ViewHolder {

    private ImageView rootView;

    public IconPackAdapterViewHolder(View view) {
        super(view);
        // The inflated item layout must have an ImageView as its root, or this cast fails when the
        // holder is created.
        rootView = (ImageView) view;
    }

    public void loadImage(Bitmap bitmap) {
        rootView.setVisibility(View.VISIBLE);
        rootView.setImageBitmap(bitmap);
        rootView.startAnimation(AnimationUtils.loadAnimation(rootView.getContext(), android.R.anim.fade_in));
    }

    public void recycle() {
        // INVISIBLE keeps the cell's space in the layout; loadImage makes it visible again on the
        // next bind.
        rootView.setVisibility(View.INVISIBLE);
    }
}
