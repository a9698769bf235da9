/*
 * List row holding plain text, reported with type TYPE_TEXT.
 */
package com.sylavik.wallzy;

public class TextItem extends ListItem {
    String text;
    @Override
    int getType() {
        return ListItem.TYPE_TEXT;
    }

    TextItem(String text) {
        this.text = text;
    }
}
