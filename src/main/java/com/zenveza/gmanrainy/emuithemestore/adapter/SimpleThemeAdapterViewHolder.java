/*
 * Holds one theme preview cell and loads an image URL into it with Glide.
 */
package com.zenveza.gmanrainy.emuithemestore.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.zenveza.gmanrainy.emuithemestore.R;

public class SimpleThemeAdapterViewHolder extends RecyclerView.ViewHolder {

    private View rootView;

    private ImageView previewImageView;

    public SimpleThemeAdapterViewHolder(View itemView) {
        super(itemView);

        this.rootView = itemView;

        // The preview view is looked up once in the constructor and reused on every call to
        // loadPreviewImage.
        previewImageView = rootView.findViewById(R.id.preview_imageview);
    }

    /**
     * Glide loads the link asynchronously into the view and replaces whatever that view was
     * showing before.
     */
    public void loadPreviewImage(String link) {
        Glide.with(previewImageView)
                .load(link)
                .into(previewImageView);
    }
}
