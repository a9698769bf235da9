/*
 * Holds the views of one ad row in a list, looked up once by id so that binding does not repeat
 * findViewById.
 */
package com.sylavik.wallzy.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.sylavik.wallzy.R;

public class AdViewHolder extends RecyclerView.ViewHolder {

    public TextView adTitle;
    public TextView adDescription;
    public ImageView adImage;
    public Button adAction;
    public View rootView;

    public AdViewHolder(View itemView) {
        super(itemView);
        adTitle = (TextView) itemView.findViewById(R.id.adTitle);
        adDescription = (TextView) itemView.findViewById(R.id.adDescription);
        adImage = (ImageView) itemView.findViewById(R.id.adImage);
        adAction = (Button) itemView.findViewById(R.id.adAction);
        // Keeps the inflated row itself beside its children, so callers can reach the whole ad
        // view.
        rootView = itemView;
    }
}
