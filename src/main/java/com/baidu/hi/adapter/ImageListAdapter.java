/*
 * Shows two parallel arrays, icon resource ids and titles, as clickable RecyclerView rows. Each
 * click is reported to an ItemClickListener with the row's position.
 */
package com.baidu.hi.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.hi.R;

public class ImageListAdapter extends RecyclerView.Adapter {

    private final Context context;
    /**
     * Read at the same index as titles. The row count comes from titles alone, so this array must
     * be at least as long.
     */
    private final int[] iconIds;
    private final String[] titles;
    /**
     * Called directly from every row click; set it through setItemClickListener before rows can be
     * clicked.
     */
    ItemClickListener itemClickListener;

    public ImageListAdapter(Context context, int[] iconIds, String[] titles) {
        this.context = context;
        this.iconIds = iconIds;
        this.titles = titles;
    }

    @NonNull
    public ImageListHolder createImageListHolder(@NonNull ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(context).inflate(R.layout.custom_bottom_dialog_imglist_item, viewGroup, false);
        return new ImageListHolder(view);

    }

    @Override
    @SuppressLint("RecyclerView")
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
        // The cast holds because onCreateViewHolder always returns an ImageListHolder.
        bindImageListHolder((ImageListHolder) viewHolder, position);
    }

    @SuppressLint("RecyclerView")
    public void bindImageListHolder(@NonNull ImageListHolder viewHolder, final int position) {
        viewHolder.imageView.setImageDrawable(context.getResources().getDrawable(iconIds[position]));
        viewHolder.textView.setText(titles[position]);
        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reports the position captured at bind time, not one looked up at click time.
                itemClickListener.onItemClick(view, position);
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null titles array gives an empty list rather than a crash.
        return titles == null ? 0 : titles.length;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return createImageListHolder(parent, viewType);
    }

    public void setItemClickListener(ItemClickListener listener) {
        itemClickListener = listener;
    }

    class ImageListHolder extends RecyclerView.ViewHolder {

        final ImageView imageView;
        final TextView textView;

        ImageListHolder(@NonNull View itemView) {
            super(itemView);
            this.imageView = itemView.findViewById(R.id.dialog_imglist_img);
            this.textView = itemView.findViewById(R.id.dialog_imglist_text);
        }
    }

    public interface ItemClickListener {

        void onItemClick(View view, int position);
    }
}
