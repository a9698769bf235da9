/*
 * Base for stream list rows; getType returns one of the TYPE_ constants below.
 */
package com.sylavik.wallzy;

public abstract class ListItem {
    abstract int getType();
    static int TYPE_WALLPAPER = 0, TYPE_COLLECTION = 1, TYPE_CATEGORY = 2, TYPE_AD = 3, TYPE_HEADER = 4, TYPE_TEXT = 5;
}
