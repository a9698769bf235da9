/*
 * Adds equal padding around every list item.
 */
package com.sylavik.wallzy;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

class SpacingDecoration extends RecyclerView.ItemDecoration {
        private int spacing;

        SpacingDecoration(int spacing) {
            this.spacing=spacing;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view,
                                   RecyclerView parent, RecyclerView.State state) {
            // Each side gets half the spacing, so two neighbours sit one full spacing apart;
            // because of integer division, a spacing of 3 gives 1 per side and a spacing of 1
            // gives none.
            outRect.left=(spacing / 2);
            outRect.right=(spacing / 2);
            outRect.bottom=(spacing / 2);
            outRect.top=(spacing / 2);
        }
    }
