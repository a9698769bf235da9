/*
 * Caches one uploader row's title, uploader name, thumbnail, favorite button and extra text view
 * by id once per holder, plus the whole row.
 */
package com.sylavik.wallzy.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.sylavik.wallzy.R;

public class UploaderViewHolder extends RecyclerView.ViewHolder {
    public TextView title, uploader, textView;
    public ImageView thumb;
    public ImageButton favoriteButton;
    public View rootView;

    /**
     * Each findViewById result is cast without a check, so the layout's views must match these
     * types.
     */
    public UploaderViewHolder(View itemView) {
        super(itemView);
        title = (TextView)itemView.findViewById(R.id.title);
        uploader = (TextView) itemView.findViewById(R.id.uploader);
        thumb = (ImageView)itemView.findViewById(R.id.thumb);
        favoriteButton = (ImageButton)itemView.findViewById(R.id.favorite_button);
        textView = (TextView)itemView.findViewById(R.id.textView);
        rootView = itemView;
    }
}
