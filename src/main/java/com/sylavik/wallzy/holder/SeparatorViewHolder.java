/*
 * Caches the one text view of a separator row, found by id once when the holder is created.
 */
package com.sylavik.wallzy.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sylavik.wallzy.R;

public class SeparatorViewHolder extends RecyclerView.ViewHolder {
    public TextView separatorText;
    public SeparatorViewHolder(View itemView) {
        super(itemView);
        separatorText = (TextView) itemView.findViewById(R.id.separatorText);
    }
}
