/*
 * Shows a wallpaper grid in a RecyclerView whose first cell is a logo tile and whose other cells
 * are wallpaper tiles built from the list. getItemViewType gives type 0 only to position 0, and
 * onCreateViewHolder uses that type to choose between the logo holder and
 * DesktopperWallpapersAdapterViewHolder. Tapping the logo opens Consts.DESKTOPPR_LINK. When a
 * wallpaper tile is recycled, its holder is told to cancel and reset its thumbnail.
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
import com.zenveza.gmanrainy.emuithemestore.enums.DesktopperWallaperEnum;

import java.util.List;

public class DesktopperAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<DesktopperWallaperEnum> wallpaperEnumList;

    @Override
    public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
        if(holder instanceof DesktopperWallpapersAdapterViewHolder){
            ((DesktopperWallpapersAdapterViewHolder)holder).recycle();
        }
    }

    public DesktopperAdapter(List<DesktopperWallaperEnum> wallaperEnums){
        wallpaperEnumList = wallaperEnums;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int type) {
        // Type 0 is produced only for position 0, so the logo layout is inflated for the top cell
        // alone and every other type gets a wallpaper tile.
        if(type == 0){
            return new DesktopprViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.wallpapers_desktoppr_logo,viewGroup,false));
        }
        return new DesktopperWallpapersAdapterViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.wallpaper_item,viewGroup,false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
        // The logo holder has nothing to bind, and wallpaper tiles read the list entry at the same
        // position, so the entry at index 0 sits under the logo and is not bound.
        if(viewHolder instanceof  DesktopperWallpapersAdapterViewHolder){
            ((DesktopperWallpapersAdapterViewHolder) viewHolder).loadFromWallpaperEnum(wallpaperEnumList.get(position));
        }
    }

    @Override
    public int getItemCount() {
        // The logo takes one of these slots instead of adding one, so a list of 5 entries gives
        // the logo plus 4 tiles.
        return wallpaperEnumList.size();
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so an item's id changes if the list is reordered.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        if(position == 0){
            return 0;
        }else{
            return 1;
        }
    }

    public static class DesktopprViewHolder extends RecyclerView.ViewHolder {
            public ImageView desktopprImage;

            public DesktopprViewHolder(View v){
                super(v);
                // The root of the logo layout must be an ImageView, or this cast throws
                // ClassCastException.
                desktopprImage = (ImageView)v;
                desktopprImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        v.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Consts.DESKTOPPR_LINK)));
                    }
                });
            }
        }

}
