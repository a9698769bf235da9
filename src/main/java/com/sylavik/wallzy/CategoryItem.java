/*
 * Category row parsed from the JSON the category screen receives; fromJson needs string fields id,
 * thumbUrl and name and returns null when any is missing or the text is not valid JSON.
 */
package com.sylavik.wallzy;

import org.json.JSONObject;

public class CategoryItem extends ListItem {
    String id, thumbUrl, name;

    static CategoryItem fromJson(String jsonString) {
        CategoryItem item = null;
        try {
            item = new CategoryItem();
            JSONObject object = new JSONObject(jsonString);
            item.id = object.getString("id");
            item.thumbUrl = object.getString("thumbUrl");
            item.name = object.getString("name");

        } catch (Exception e) {
            item = null;
        }
        return item;
    }

    @Override
    int getType() {
        return TYPE_CATEGORY;
    }
}
