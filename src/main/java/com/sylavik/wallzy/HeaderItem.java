/*
 * List row carrying a section title, reported to adapters as TYPE_HEADER.
 */
package com.sylavik.wallzy;

public class HeaderItem extends ListItem {
    @Override
    int getType() {
        return ListItem.TYPE_HEADER;
    }

    String title;
    HeaderItem(String title) {
        this.title = title;
    }
}
