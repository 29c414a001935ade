/*
 * Feeds a RecyclerView a list of icon bitmaps, one image cell per entry, held by reference rather
 * than copied. Each bitmap is shown by IconPackAdapterViewHolder, and a cell is hidden when it is
 * recycled.
 */
package com.zenveza.gmanrainy.emuithemestore.adapter;

import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.zenveza.gmanrainy.emuithemestore.R;

import java.util.List;

public class IconPackAdapter extends RecyclerView.Adapter<IconPackAdapterViewHolder> {

    private List<Bitmap> iconsList;
    private final static int ICON_VIEWTYPE = 0;

    public IconPackAdapter(List<Bitmap> icons) {
        this.iconsList = icons;
    }

    @Override
    public IconPackAdapterViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // getItemViewType always returns ICON_VIEWTYPE, so this branch is the one taken and the
        // null return is not reached through it.
        if (viewType == ICON_VIEWTYPE) {
            return new IconPackAdapterViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.preview_icon_pack_item, parent, false));
        }
        return null;
    }

    @Override
    public void onBindViewHolder(IconPackAdapterViewHolder holder, int position) {
        holder.loadImage(iconsList.get(position));
    }

    @Override
    public void onViewRecycled(IconPackAdapterViewHolder holder) {
        if (holder != null) {
            holder.recycle();
        }
    }

    @Override
    public int getItemCount() {
        return iconsList.size();
    }

    @Override
    public long getItemId(int position) {
        // Uses the list position as the item id, so ids follow positions rather than the bitmaps
        // themselves.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        return ICON_VIEWTYPE;
    }
}
