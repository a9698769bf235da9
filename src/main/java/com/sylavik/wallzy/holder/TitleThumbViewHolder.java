package com.sylavik.wallzy.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sylavik.wallzy.R;

/**
 * Caches a title and a thumbnail found by id once per holder, and keeps the whole row view as
 * rootView.
 */
public class TitleThumbViewHolder extends RecyclerView.ViewHolder {
    public TextView title;
    public ImageView thumb;
    public View rootView;

    public TitleThumbViewHolder(View itemView) {
        super(itemView);
        title = (TextView)itemView.findViewById(R.id.title);
        thumb = (ImageView)itemView.findViewById(R.id.thumb);
        // rootView is the item view passed to super.
        rootView = itemView;
    }
}
