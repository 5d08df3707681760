/*
 * Feeds a RecyclerView grid from a list of SceneItem: each row is inflated from card_scene_item,
 * and binding sets the icon resource and name of the item at that position. The list is kept as
 * given, not copied.
 */
package com.baidu.hi.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.entity.SceneItem;

import java.util.List;

/**
 * The grid of places where the electronic card can be used: an icon and a name each.
 */
public class CardSceneAdapter extends RecyclerView.Adapter<CardSceneAdapter.SceneViewHolder> {

    private final Context context;
    /**
     * May be null; getItemCount then reports zero, so onBindViewHolder is never asked to read it.
     */
    private final List<SceneItem> scenes;

    public CardSceneAdapter(Context context, List<SceneItem> scenes) {
        this.context = context;
        this.scenes = scenes;
    }

    /**
     * Looks up the icon and name views once per inflated row, so binding does no view lookups.
     */
    static class SceneViewHolder extends RecyclerView.ViewHolder {

        final ImageView icon;
        final TextView name;

        SceneViewHolder(View itemView) {
            super(itemView);
            icon = (ImageView) itemView.findViewById(R.id.scene_icon);
            name = (TextView) itemView.findViewById(R.id.scene_name);
        }
    }

    @NonNull
    @Override
    public SceneViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself, while the parent
        // still supplies its layout params.
        return new SceneViewHolder(LayoutInflater.from(context).inflate(R.layout.card_scene_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull SceneViewHolder holder, int position) {
        SceneItem item = scenes.get(position);
        // getIcon is used as a drawable resource id.
        holder.icon.setImageResource(item.getIcon());
        holder.name.setText(item.getName());
    }

    @Override
    public int getItemCount() {
        return scenes == null ? 0 : scenes.size();
    }
}
