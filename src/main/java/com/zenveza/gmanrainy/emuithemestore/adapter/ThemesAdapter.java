/*
 * Shows a list of ThemeEnum values in a RecyclerView, with one of three row layouts picked by the
 * UI style integer given to the constructor. onCreateViewHolder sends every view type to
 * createThemeViewHolder. That method inflates the layout for the style and wraps it in a
 * GridThemeAdapterViewHolder for grid style, or a ThemeAdapterViewHolder otherwise. Binding first
 * runs the holder's one-time init and then loads the theme at that position, but only while the
 * holder reports it has not loaded yet. Recycling hands cleanup to the holder's own recycle
 * method.
 */
package com.zenveza.gmanrainy.emuithemestore.adapter;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenveza.gmanrainy.emuithemestore.R;
import com.zenveza.gmanrainy.emuithemestore.consts.SettingsConsts;
import com.zenveza.gmanrainy.emuithemestore.enums.ThemeEnum;

import java.util.List;

public class ThemesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    final String TAG = "ThemesAdapter";

    private List<ThemeEnum> themeEnumList;

    private final int THEME_CARD_VIEWTYPE = 0;
    /**
     * Expected to be one of the SettingsConsts.UiStyles values. Any other value falls back to the
     * card layout with a plain ThemeAdapterViewHolder.
     */
    private int uiStyle = 0;

    public ThemesAdapter(List<ThemeEnum> themeEnumList, int UIstyle) {
        this.themeEnumList = themeEnumList;
        this.uiStyle = UIstyle;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Here viewType is the adapter position, because getItemViewType returns it. Only position
        // 0 hits the named case, and the default sends every other position to the same builder.
        switch (viewType){
            case THEME_CARD_VIEWTYPE:
            default:
                return createThemeViewHolder(parent);
        }
    }

    private RecyclerView.ViewHolder createThemeViewHolder(ViewGroup parent) {
        View view;

        switch (uiStyle){
            case SettingsConsts.UiStyles.CARD_STYLE:  view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cardview_theme_item, parent, false); break;
            case SettingsConsts.UiStyles.SIMPLE_STYLE:  view = LayoutInflater.from(parent.getContext()).inflate(R.layout.linearlayout_theme_item, parent, false); break;
            case SettingsConsts.UiStyles.GRID_STYLE:  view = LayoutInflater.from(parent.getContext()).inflate(R.layout.grid_theme_item, parent, false); break;
            default: view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cardview_theme_item, parent, false); break;
        }

        // Only grid holders are marked not recyclable, so RecyclerView does not return them to its
        // pool. The other styles stay reusable and rely on onViewRecycled.
        if(uiStyle==SettingsConsts.UiStyles.GRID_STYLE) {
            GridThemeAdapterViewHolder viewHolder = new GridThemeAdapterViewHolder(view);
            viewHolder.setIsRecyclable(false);

            return viewHolder;
        }
        else
            return new ThemeAdapterViewHolder(view);
    }

    @Override
    public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {

        // Both holder kinds expose recycle but share no type here, so each is cast separately.
        if (holder instanceof ThemeAdapterViewHolder)
            ((ThemeAdapterViewHolder) holder).recycle();
        else if (holder instanceof GridThemeAdapterViewHolder)
            ((GridThemeAdapterViewHolder) holder).recycle();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ThemeAdapterViewHolder) {
            ThemeAdapterViewHolder themeAdapterViewHolder = (ThemeAdapterViewHolder) holder;
            // The init flag lives on the holder, so a holder bound again skips init and keeps what
            // it already set up.
            if (!themeAdapterViewHolder.isMainSaidInitDone()) {
                themeAdapterViewHolder.mainSaidInit();
            }
            // Once a holder has loaded, later binds leave its content untouched. This holds
            // because a holder is only ever rebound at the same position, given the per-position
            // view types.
            if (!themeAdapterViewHolder.isLoadDone()) {
                themeAdapterViewHolder.loadFromThemeEnum(themeEnumList.get(position));
            }
        } else if (holder instanceof GridThemeAdapterViewHolder) {
            GridThemeAdapterViewHolder themeAdapterViewHolder = (GridThemeAdapterViewHolder) holder;

            if (!themeAdapterViewHolder.isMainSaidInitDone())
                themeAdapterViewHolder.mainSaidInit();
            if (!themeAdapterViewHolder.isLoadDone())
                themeAdapterViewHolder.loadThemeInfoFromThemeEnum(themeEnumList.get(position));
        }
    }

    @Override
    public int getItemCount() {
        return themeEnumList.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Every position becomes its own view type, so a holder made for item 3 is of type 3 and
        // is only reused for item 3.
        return position;
    }

}
