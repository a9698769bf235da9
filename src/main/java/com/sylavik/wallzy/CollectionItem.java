/*
 * A collection row that can also be saved as a favorite. fromJson and toJson use the same four
 * keys, so a saved item reads back unchanged. Each favorite is a JSON file named after
 * collectionName in a favoriteCollections folder in app storage, and loadFavorites reads them all
 * back, newest first by file time. Equality compares collectionName only, the same field the file
 * name is derived from.
 */
package com.sylavik.wallzy;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;

public class CollectionItem extends ListItem {
    String id, thumbUrl, collectionName, collectionDescription;

    /**
     * Returns null when any of the four string fields is missing or the text is not valid JSON.
     */
    static CollectionItem fromJson(String jsonString) {
        CollectionItem item = null;
        try {
            item = new CollectionItem();
            JSONObject object = new JSONObject(jsonString);
            item.id = object.getString("id");
            item.thumbUrl = object.getString("thumbUrl");
            item.collectionName = object.getString("collectionName");
            // The key is spelled collectionDiscription in both fromJson and toJson; the two must
            // keep the same spelling or saved files stop reading back.
            item.collectionDescription = object.getString("collectionDiscription");

        } catch (Exception e) {
            item = null;
        }
        return item;
    }

    JSONObject toJson() {
        JSONObject result = null;
        try {
            result = new JSONObject();
            result.put("id", id);
            result.put("thumbUrl", thumbUrl);
            result.put("collectionName", collectionName);
            result.put("collectionDiscription", collectionDescription);
        } catch (Exception e) {
            result = null;
        }
        return result;
    }

    @Override
    int getType() {
        return TYPE_COLLECTION;
    }

    // Sorts files newest first by last-modified time.
    static class FileByRecency implements Comparable {
        public File file;
        public long lastModified;

        public FileByRecency(File file) {
            this.file = file;
            lastModified = file.lastModified();
        }

        @Override
        public int compareTo(Object o) {
            FileByRecency other = (FileByRecency)o;
            return (lastModified > other.lastModified ? -1 :
                    (lastModified == other.lastModified ? 0 : 1));
        }
    }

    static ArrayList<CollectionItem> loadFavorites(Context context) {
        ArrayList<CollectionItem> collections = new ArrayList<>();
        try {
            // listFiles returns null when the folder does not exist yet, so files.length throws
            // and the catch returns the empty list.
            File files[] = new File(context.getFilesDir()+"/favoriteCollections").listFiles();
            FileByRecency[] recencyFiles = new FileByRecency[files.length];
            for (int i=0; i<files.length; i++) recencyFiles[i] = new FileByRecency(files[i]);

            Arrays.sort(recencyFiles);
            for (int j=0; j < files.length; j++) {
                File file = recencyFiles[j].file;
                collections.add(loadFromFile(context, file.getName()));
            }
        } catch (Exception e) {
            // Any failure partway returns the items added before it.
            e.printStackTrace();
        }
        return collections;
    }

    static CollectionItem loadFromFile(Context context, String name) {
        try {
            InputStream inputStream = new FileInputStream(context.getFilesDir()+"/favoriteCollections/" + name);
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
            StringBuilder stringBuilder = new StringBuilder();
            String receiveString = "";
            while ( (receiveString = bufferedReader.readLine()) != null ) {
                stringBuilder.append(receiveString);
            }
            inputStream.close();
            return fromJson(stringBuilder.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    static void saveFavorite(Context context, CollectionItem item) {
        try {
            new File(context.getFilesDir()+"/favoriteCollections").mkdirs();
            // The file name is collectionName with every run of non-word characters removed, plus
            // .json, so Dark & Moody! becomes DarkMoody.json; names that differ only in such
            // characters share one file.
            File file = new File(context.getFilesDir()+"/favoriteCollections/" + item.collectionName.replaceAll("\\W+", "") + ".json");
            if (!file.exists()) file.createNewFile();
            // FileOutputStream truncates an existing file, so saving again replaces the earlier
            // content.
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(new FileOutputStream(file));
            outputStreamWriter.write(item.toJson().toString());
            outputStreamWriter.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static void addFavorite(Context context, CollectionItem item) {
        saveFavorite(context, item);
    }

    static void removeFavorite(Context context, CollectionItem item) {
        try {
            // Uses the same name rule as saveFavorite so it finds the saved file; File.delete
            // returns false for a missing file and does not throw.
            new File(context.getFilesDir()+"/favoriteCollections/" + item.collectionName.replaceAll("\\W+", "") + ".json").delete();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean equals(Object o) {
        // Matches on collectionName only; id, thumbUrl and description are ignored.
        return (o instanceof CollectionItem && ((CollectionItem) o).collectionName.equals(this.collectionName));
    }
}
