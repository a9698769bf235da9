/*
 * Models one wallpaper entry and moves it between JSON, app storage and list display. fromJson and
 * parseJson build an instance from JSON, and toJson writes it back under the same keys. The
 * favorite and custom helpers store that JSON as one file per wallpaper, named from its id, under
 * the app's files directory, and loadFavorites reads the favorites folder back newest first.
 * getCardColor and the luminance checks pick a card color from the dominant colors, and
 * getDownloadPath builds an external storage target. The storage and parsing methods catch
 * exceptions themselves, print them and return whatever they have built so far.
 */
package com.sylavik.wallzy;

import android.content.Context;
import android.graphics.Color;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;

public class Wallpaper extends ListItem {

    /**
     * Colors stay as the strings read from JSON and are parsed only in getCardColor. Optional
     * fields stay null when their key is absent.
     */
    String id, uploader, title, url, thumbUrl, fileName, dominantColor1, dominantColor2, dominantColor3, category, collectionName, collectionDescription, unsplashLink1, unsplashLink2, camera, iso, exposure, aperture, date;

    int width, height;

    long size;

    /**
     * Non-null only when the JSON carried a text longer than one character, and toJson writes the
     * caption keys only in that case.
     */
    public TextOverlay overlay;

    /**
     * 0.0 stands for "not set": toJson omits a coordinate equal to 0.0, and fromJson leaves it at
     * 0.0 when "lat" or "lon" is absent.
     */
    double latitude, longitude;

    Wallpaper() {

    }

    /**
     * Returns null when the text is not valid JSON; otherwise it returns whatever fromJson gives,
     * which can be a partly filled object.
     */
    static Wallpaper parseJson(String jsonExpression){
        Wallpaper wall = null;
        try {
            JSONObject json = new JSONObject(jsonExpression);
            wall = fromJson(json);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return wall;
    }

    /**
     * The object is created before any key is read. A missing required key (url, thumbUrl,
     * uploader, title, id, width, height, size or fileName) throws part way through, and the
     * caller gets a wallpaper holding only the fields read up to that point, not null.
     */
    static Wallpaper fromJson(JSONObject json){

        Wallpaper wallpaper = null;

        try {
            wallpaper = new Wallpaper();

            wallpaper.url = json.getString("url");
            wallpaper.thumbUrl = json.getString("thumbUrl");
            wallpaper.uploader = json.getString("uploader");
            wallpaper.title = json.getString("title");
            wallpaper.id = json.getString("id");
            wallpaper.width = json.getInt("width");
            wallpaper.height = json.getInt("height");
            wallpaper.size = json.getLong("size");

            if (json.has("category"))
                wallpaper.category = json.getString("category");

            wallpaper.fileName = json.getString("fileName");

            // These keys are spelled "dominentColorN" both here and in toJson, so changing one
            // side alone breaks the round trip.
            if (json.has("dominentColor1"))
                wallpaper.dominantColor1 = json.getString("dominentColor1");

            if (json.has("dominentColor2"))
                wallpaper.dominantColor2 = json.getString("dominentColor2");

            if (json.has("dominentColor3"))
                wallpaper.dominantColor3 = json.getString("dominentColor3");

            // if in the json response there is a key text then only create the TextOverlay object
            if (json.has("text") && json.getString("text").length() > 1) {

                // An empty or one-character text gives no overlay. Caption keys that are absent
                // keep TextOverlay's defaults.
                wallpaper.overlay = new TextOverlay();

                if (json.has("text"))
                    wallpaper.overlay.text = json.getString("text");

                if (json.has("fontFace"))
                    wallpaper.overlay.fontFace = json.getString("fontFace");

                if (json.has("fontSize"))
                    wallpaper.overlay.fontSize = json.getInt("fontSize");

                if (json.has("textPosition"))
                    wallpaper.overlay.textPosition = json.getInt("textPosition");

                // parseColor accepts forms like "#RRGGBB" and throws on text it cannot read. The
                // outer catch then returns the object without the fields after this one.
                if (json.has("textColor"))
                    wallpaper.overlay.textColor = Color.parseColor(json.getString("textColor"));

                if (json.has("textStyle"))
                    wallpaper.overlay.textStyle = json.getString("textStyle");
            }

            if (json.has("collectionName"))
                wallpaper.collectionName = json.getString("collectionName");

            if (json.has("collectionDescription"))
                wallpaper.collectionDescription = json.getString("collectionDescription");

            if (json.has("unsplashLink1"))
                wallpaper.unsplashLink1 = json.getString("unsplashLink1");

            if (json.has("unsplashLink2"))
                wallpaper.unsplashLink2 = json.getString("unsplashLink2");

            if(json.has("camera"))
                wallpaper.camera = json.getString("camera");

            if(json.has("iso"))
                wallpaper.iso = json.getString("iso");

            if(json.has("exposure"))
                wallpaper.exposure = json.getString("exposure");

            if(json.has("aperture"))
                wallpaper.aperture = json.getString("aperture");

            if(json.has("date"))
                wallpaper.date = json.getString("date");

            if(json.has("lat"))
                wallpaper.latitude = json.getDouble("lat");

            if(json.has("lon"))
                wallpaper.longitude = json.getDouble("lon");


        } catch (Exception jsonException){
            jsonException.printStackTrace();
        }

        return wallpaper;

    }

    /**
     * Writes the keys fromJson reads, so a saved wallpaper reloads through parseJson. If any put
     * throws, the object built so far is returned.
     */
    JSONObject toJson(){
        JSONObject json = new JSONObject();
        try{
            json.put("url", url);
            json.put("thumbUrl", thumbUrl);
            json.put("fileName", fileName);
            json.put("uploader", uploader);
            json.put("title", title);
            json.put("id", id);
            json.put("width", width);
            json.put("height", height);
            json.put("size", size);
            json.put("category", category);

            if (dominantColor1 != null)
                json.put("dominentColor1", dominantColor1);

            if (dominantColor2 != null)
                json.put("dominentColor2", dominantColor2);

            if (dominantColor3 != null)
                json.put("dominentColor3", dominantColor3);

            if (overlay != null){
                json.put("text", overlay.text);
                json.put("fontFace", overlay.fontFace);
                json.put("fontSize", overlay.fontSize);
                json.put("textPosition", overlay.textPosition);
                json.put("textStyle", overlay.textStyle);
                // The mask drops the alpha byte, so 0xFF112233 is written as "#112233" and read
                // back as opaque; a transparency level does not survive the round trip.
                json.put("textColor", String.format("#%06X", (0xFFFFFF & overlay.textColor)));
            }

            if (collectionName != null)
                json.put("collectionName", collectionName);

            if (collectionDescription != null)
                json.put("collectionDescription", collectionDescription);

            if (unsplashLink1 != null)
                json.put("unsplashLink1", unsplashLink1);

            if (unsplashLink2 != null)
                json.put("unsplashLink2", unsplashLink2);

            if(camera != null)
                json.put("camera", camera);

            if(iso != null)
                json.put("iso", iso);

            if(exposure != null)
                json.put("exposure", exposure);

            if(aperture != null)
                json.put("aperture", aperture);

            if(date != null)
                json.put("date", date);

            if(latitude != 0.0)
                json.put("lat", latitude);

            if(longitude != 0.0)
                json.put("lon", longitude);

        }catch(Exception e){
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Joins the file's lines with no line breaks, which JSON does not need between tokens. Returns
     * null if the file cannot be opened or its text does not parse.
     */
    static Wallpaper loadFavorite(Context context, String fileName){
        Wallpaper wall = null;

        try{
            InputStream inputStream = new FileInputStream(context.getFilesDir() + "/favorites/" + fileName);

            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
            String receiveString = "";
            StringBuilder stringBuilder = new StringBuilder();

            while ( (receiveString = bufferedReader.readLine()) != null ) {
                stringBuilder.append(receiveString);
            }

            inputStream.close();
            wall = parseJson(stringBuilder.toString());
        }catch(Exception e){
            e.printStackTrace();
        }

        return wall;
    }

    /**
     * Writes the JSON to favorites/<id without spaces>.json, so id "sunset 01" becomes
     * "sunset01.json", and replaces any earlier content. Nothing is written unless the file
     * resolves inside the favorites folder.
     */
    static void saveFavorite(Context context, Wallpaper wall){
        try{
            File directory = new File(context.getFilesDir() + "/favorites");
            directory.mkdirs();
            File file = new File(directory, wall.id.replace(" ", "") + ".json");
            if(!isInside(directory, file))
                return;
            if(!file.exists())
                file.createNewFile();
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(new FileOutputStream(file));
            outputStreamWriter.write(wall.toJson().toString());
            outputStreamWriter.close();

        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Follows the same naming, containment check and overwrite rules as saveFavorite, but writes
     * to the customs folder.
     */
    static void saveCustom(Context context, Wallpaper wall){
        try{
            File directory = new File(context.getFilesDir() + "/customs");
            directory.mkdirs();
            File file = new File(directory, wall.id.replace(" ", "") + ".json");
            if(!isInside(directory, file))
                return;
            if(!file.exists())
                file.createNewFile();
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(new FileOutputStream(file));
            outputStreamWriter.write(wall.toJson().toString());
            outputStreamWriter.close();

        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Files are sorted by last-modified time with the newest first, so the most recently saved
     * favorite leads the list. If the folder is absent, listFiles returns null, the length access
     * throws, and an empty list comes back. A file that fails to load adds a null entry.
     */
    static ArrayList<Wallpaper> loadFavorites(Context context){
        ArrayList<Wallpaper> wallpapers = new ArrayList<>();

        try{
            File[] files = new File(context.getFilesDir() + "/favorites").listFiles();
            FileByDate[] filesByDate = new FileByDate[files.length];

            for (int i = 0; i < files.length; i++)
                filesByDate[i] = new FileByDate(files[i]);

            Arrays.sort(filesByDate);

            for(int i = 0; i < files.length; i++) {
                wallpapers.add(loadFavorite(context, filesByDate[i].file.getName()));
            }

        }catch(Exception e){
            e.printStackTrace();
        }

        return wallpapers;
    }

    /**
     * The target is <external storage>/wallzy/<id>.<extension>, so id "42" with fileName "a.png"
     * gives ".../wallzy/42.png". A failed mkdirs is only logged, and the path is still returned.
     */
    String getDownloadPath(Context context){


        File directory = new File(Environment.getExternalStorageDirectory() + "/wallzy");

        if (!directory.exists())    {

            if (!directory.mkdirs())    {
                Log.e("Wallpaper Save : ","Directory not created");
            }
        }

        File file = new File(directory, id + "." + getExtension());
        try {
            // If the path resolves outside the folder, or resolving it fails, only the last name
            // segment is kept, placed directly in the folder.
            if (!isInside(directory, file))
                file = new File(directory, file.getName());
        } catch (IOException e) {
            file = new File(directory, file.getName());
        }

        return file.getPath();
    }

    /**
     * Compares canonical paths, which resolve ".." and symbolic links. The added separator keeps a
     * sibling such as "favorites2" from matching "favorites", and means the folder itself does not
     * count as inside.
     */
    private static boolean isInside(File directory, File file) throws IOException {
        return file.getCanonicalPath().startsWith(directory.getCanonicalPath() + File.separator);
    }

    /**
     * Takes the text after the last dot: "a.b.png" gives "png", and a name with no dot gives the
     * whole name. A null fileName throws, and the method falls back to "jpg".
     */
    String getExtension(){
        String ext = "jpg";

        try{
            String fileSplit[] = fileName.split("\\.");
            ext = fileSplit[fileSplit.length - 1];
        } catch (Exception e){
            e.printStackTrace();
        }

        return ext;
    }

    /**
     * Saving again under the same id overwrites the earlier favorite file rather than adding a
     * second one.
     */
    static void addFavorite(Context context, Wallpaper wall){

        saveFavorite(context, wall);

    }

    /**
     * Uses the same file name rule as saveFavorite, so it removes exactly the file that call
     * wrote. If that file is already gone, nothing happens.
     */
    static void deleteFavorite(Context context, Wallpaper wall){
        try{
            File directory = new File(context.getFilesDir() + "/favorites");
            File file = new File(directory, wall.id.replace(" ", "") + ".json");
            if(isInside(directory, file))
                file.delete();
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    static void addCustom(Context context, Wallpaper wall){

        saveCustom(context, wall);

    }

    /**
     * WallpaperSpanSizeLookup reads this type to give the item a one-span grid cell.
     */
    @Override
    int getType() {
        return ListItem.TYPE_WALLPAPER;
    }

    /**
     * All three colors are parsed up front; a missing one is skipped, and a malformed one makes
     * the method return the default.
     */
    int getCardColor(){
        // Returned when no color qualifies or parsing fails. For example, with colors #000000 and
        // #FFFFFF and no third color, black is too dark and white too light for the first pass.
        // Black then passes the not-too-light pass and is returned.
        int defaultColor = Color.parseColor("#37474f");

        try{

            int color = dominantColor1 == null ? 0 : Color.parseColor(dominantColor1);
            int color2 = dominantColor2 == null ? 0 : Color.parseColor(dominantColor2);
            int color3 = dominantColor3 == null ? 0 : Color.parseColor(dominantColor3);

            // prefer a color that is neither too dark nor too light, then any that is not too light
            if (dominantColor1 != null && !isDark(color) && !isLight(color))
                return color;

            if (dominantColor2 != null && !isDark(color2) && !isLight(color2))
                return color2;

            if (dominantColor3 != null && !isDark(color3) && !isLight(color3))
                return color3;

            if (dominantColor1 != null && !isLight(color))
                return color;

            if (dominantColor2 != null && !isLight(color2))
                return color2;

            if (dominantColor3 != null && !isLight(color3))
                return color3;

        } catch(Exception e){
            e.printStackTrace();
        }

        return defaultColor;
    }

    /**
     * darkness = 1 − (0.299·R + 0.587·G + 0.114·B)/255, which runs from 0 for white to 1 for
     * black; 0.80 or more counts as dark. For example, #202020 (32 per channel) gives 1 − 32/255 ≈
     * 0.87, which is dark.
     */
    public boolean isDark(int color) {
        double darkness = 1 - (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color))/255;
        if(darkness >= 0.80){
            return true;
        }
        return false;
    }

    /**
     * Uses the same darkness measure, with 0.20 or less counting as light: #E0E0E0 (224 per
     * channel) gives about 0.12. Values between 0.20 and 0.80 are neither light nor dark.
     */
    public boolean isLight(int color){
        double darkness = 1 - (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color))/255;
        if(darkness <= 0.20){
            return true;
        }
        return false;
    }

    /**
     * Two wallpapers are equal when their ids match, so list lookups such as contains or remove
     * compare by id alone.
     */
    @Override
    public boolean equals(Object object){
        return object instanceof Wallpaper && ((Wallpaper) object).id.equals(this.id);
    }

    /**
     * Reads the modification time once at construction, so the sort compares fixed values even if
     * a file changes during sorting.
     */
    static class FileByDate implements Comparable{

        public File file;
        public long lastModified;

        public FileByDate(File file){
            this.file = file;
            this.lastModified = file.lastModified();
        }

        /**
         * Sorts in descending order of time: 200 against 100 gives −1, so the newer file comes
         * first, and equal times give 0.
         */
        @Override
        public int compareTo(Object fileByDate) {
            long compareLastModified = ((FileByDate)fileByDate).lastModified;
            return this.lastModified > compareLastModified ? -1 : this.lastModified == compareLastModified ? 0 : 1;
        }
    }


}
