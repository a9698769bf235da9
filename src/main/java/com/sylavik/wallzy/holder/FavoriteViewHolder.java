/*
 * Holds one favorite row's views, namely title, thumbnail and favorite toggle, found by id once
 * per holder, plus the whole row view.
 */
package com.sylavik.wallzy.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.sylavik.wallzy.R;

public class FavoriteViewHolder extends RecyclerView.ViewHolder {

    public TextView title;
    public ImageView thumb;
    public ImageButton favoriteButton;
    public View rootView;

    public FavoriteViewHolder(View itemView) {
        super(itemView);
        title = (TextView)itemView.findViewById(R.id.title);
        thumb = (ImageView)itemView.findViewById(R.id.thumb);
        // The button's id is favorite_button, the same id used by the uploader holders.
        favoriteButton = (ImageButton)itemView.findViewById(R.id.favorite_button);
        rootView = itemView;
    }

}
