/*
 * Feeds a RecyclerView in which position 0 is a Pexels logo header and every later position is a
 * wallpaper row bound from the list at the same index. Because position maps straight to list
 * index and the count equals the list size, list index 0 is never shown and indices 1 to size-1
 * are. Tapping the header opens Consts.PEXELS_LINK, and recycling hands thumbnail cleanup to
 * WallpaperAdapterViewHolder.
 */
package com.zenveza.gmanrainy.emuithemestore.adapter;

import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zenveza.gmanrainy.emuithemestore.R;
import com.zenveza.gmanrainy.emuithemestore.consts.Consts;
import com.zenveza.gmanrainy.emuithemestore.enums.WallpaperEnum;

import java.util.List;

public class WallpapersAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<WallpaperEnum> wallpaperEnumList;

    public WallpapersAdapter(List<WallpaperEnum> wallpaperEnumList) {
        this.wallpaperEnumList = wallpaperEnumList;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Type 0 comes only from position 0 and gets the logo layout; type 1 gets the wallpaper
        // item layout.
        if (viewType == 0)
            return new PexelsViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.wallpapers_pexels_logo, parent, false));

        return new WallpaperAdapterViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.wallpaper_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, int position) {
        // The header holder carries no data, so only wallpaper rows are bound.
        if (holder instanceof WallpaperAdapterViewHolder)
            ((WallpaperAdapterViewHolder) holder).loadFromWallpaperEnum(wallpaperEnumList.get(position));
    }

    @Override
    public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
        // Only wallpaper rows hold a Glide request that needs cancelling.
        if (holder instanceof WallpaperAdapterViewHolder)
            ((WallpaperAdapterViewHolder) holder).recycle();
    }

    @Override
    public int getItemCount() {
        return wallpaperEnumList.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Position 0 gives type 0, the header. Position 5 gives type 1 and is bound to list index
        // 5.
        if (position == 0)
            return 0;

        return 1;
    }

    public static class PexelsViewHolder extends RecyclerView.ViewHolder {
        public ImageView pexelsImage;

        public PexelsViewHolder(View view) {
            super(view);
            // The cast requires the root of the logo layout to be an ImageView.
            pexelsImage = (ImageView) view;

            pexelsImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    v.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Consts.PEXELS_LINK)));
                }
            });
        }
    }
}
