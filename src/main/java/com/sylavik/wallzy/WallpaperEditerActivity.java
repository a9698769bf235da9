/*
 * Opens on a downloaded image and its wallpaper JSON from the intent, and closes with a toast when
 * either cannot be read. The text, font, size and position controls each change the shared overlay
 * and then call showOverlay to refresh the preview, while blur replaces the image. Set and save
 * both call render, which draws the current overlay on a copy of the current image.
 */
package com.sylavik.wallzy;

import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Locale;

/**
 * Customizes a downloaded wallpaper: the "filePath" extra is the image, "wallpaper" its JSON. The
 * overlay text is edited through TextOverlay's setters, and the picture with the text drawn onto
 * it is set as the wallpaper or saved beside the downloads.
 */
public class WallpaperEditerActivity extends AppCompatActivity {
    // textPosition 0, 1 and 2 put the text at the top, in the middle and at the bottom.
    static int[] positions = {Gravity.TOP, Gravity.CENTER_VERTICAL, Gravity.BOTTOM};

    /**
     * Its overlay is the same object as the overlay field, so saving it with addCustom writes the
     * edited text settings.
     */
    Wallpaper wallpaper;
    TextOverlay overlay;
    Bitmap image;
    ImageView preview;
    TextView overlayText;
    /**
     * File names under assets/fonts, or an empty array when listing fails, in which case the font
     * button does nothing.
     */
    String[] fonts;
    Analytics analytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(ThemeManager.getThemeStyle(getApplicationContext()));
        setContentView(R.layout.activity_wallpaper_editer);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        analytics = Analytics.getInstance(getApplicationContext());

        String filePath = getIntent().getStringExtra("filePath");
        wallpaper = Wallpaper.parseJson(getIntent().getStringExtra("wallpaper"));
        // The isFile check skips a missing path or a directory, and decodeFile gives null for data
        // it cannot decode; the next check handles both cases.
        if (filePath != null && new File(filePath).isFile()) {
            image = BitmapFactory.decodeFile(filePath);
        }
        if (image == null || wallpaper == null) {
            Toast.makeText(getApplicationContext(), R.string.editor_file_error, Toast.LENGTH_LONG).show();
            // finish does not end onCreate, so the return is what keeps the code below from using
            // a null image or wallpaper.
            finish();
            return;
        }
        // A wallpaper without an overlay starts with an empty white text.
        if (wallpaper.overlay == null) {
            wallpaper.overlay = new TextOverlay().setText("");
            wallpaper.overlay.textColor = Color.WHITE;
        }
        overlay = wallpaper.overlay;
        try {
            fonts = getAssets().list("fonts");
        } catch (Exception e) {
            fonts = new String[0];
        }

        preview = (ImageView) findViewById(R.id.editorImage);
        preview.setImageBitmap(image);
        overlayText = (TextView) findViewById(R.id.editorText);
        overlayText.setTextColor(overlay.textColor);
        showOverlay();

        EditText textInput = (EditText) findViewById(R.id.editorTextInput);
        // Filled before the watcher is attached, so the initial text does not count as an edit or
        // log an event.
        textInput.setText(overlay.text);
        textInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs on each change, so typing a word logs one event per keystroke.
                overlay.setText(s.toString());
                showOverlay();
                logEvent(Analytics.customTextEdited);
            }
        });

        findViewById(R.id.editorFont).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Guards the modulo below against a zero length.
                if (fonts.length == 0) return;
                // Steps to the next font in assets/fonts, from the first when the current one is
                // not among them.
                int next = (Arrays.asList(fonts).indexOf(overlay.fontFace) + 1) % fonts.length;
                // E.g. with three fonts and the current one at index 2, next is 3 % 3 = 0; an
                // unknown font gives -1 + 1 = 0.
                overlay.setFontFace(fonts[next]);
                showOverlay();
                logEvent(Analytics.customFontFaceChanged);
            }
        });

        SeekBar sizeBar = (SeekBar) findViewById(R.id.editorSize);
        // Set before the listener exists, so the initial value neither logs a size change nor
        // rewrites the overlay.
        sizeBar.setProgress(overlay.fontSize);
        sizeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // fromUser is ignored, so every progress step while dragging updates the overlay
                // and logs an event.
                overlay.setFontSize(progress);
                showOverlay();
                logEvent(Analytics.customFontSizeChanged);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        findViewById(R.id.editorPosition).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cycles top, middle, bottom: position 2 becomes 3 % 3 = 0, back to the top.
                overlay.setTextPosition((overlay.textPosition + 1) % positions.length);
                showOverlay();
            }
        });

        findViewById(R.id.editorBlur).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Scaling down to an eighth and back up smooths the picture a step further on
                // every press.
                Bitmap small = Bitmap.createScaledBitmap(image, Math.max(1, image.getWidth() / 8), Math.max(1, image.getHeight() / 8), true);
                // The max(1, …) calls keep a tiny image from scaling to zero, which
                // createScaledBitmap rejects; e.g. 1080x1920 goes to 135x240 and back to
                // 1080x1920.
                image = Bitmap.createScaledBitmap(small, image.getWidth(), image.getHeight(), true);
                preview.setImageBitmap(image);
                logEvent(Analytics.customWallpaperBlurred);
            }
        });

        findViewById(R.id.editorSet).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // render draws on a copy, so repeated sets never stack text; a setBitmap
                    // failure skips the snackbar and the event.
                    WallpaperManager.getInstance(getApplicationContext()).setBitmap(render());
                    Snackbar.make(preview, R.string.wallpaper_set, Snackbar.LENGTH_SHORT).show();
                    logEvent(Analytics.customWallpaperSet);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        findViewById(R.id.editorSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Written beside the download as custom_<id>.png.
                    File download = new File(wallpaper.getDownloadPath(getApplicationContext()));
                    // Strips the last dot and what follows, e.g. "abc.jpg" becomes "abc"; a name
                    // without a dot is kept whole.
                    String name = download.getName().replaceAll("\\.[^.]*$", "");
                    // getDownloadPath only logs a failed mkdirs, so a missing directory surfaces
                    // here as an exception, caught below before addCustom runs.
                    FileOutputStream out = new FileOutputStream(new File(download.getParentFile(), "custom_" + name + ".png"));
                    // PNG is lossless, so the quality argument of 100 has no effect.
                    render().compress(Bitmap.CompressFormat.PNG, 100, out);
                    out.close();
                    // Runs only after the image is written, and stores the JSON with the current
                    // overlay under customs.
                    Wallpaper.addCustom(getApplicationContext(), wallpaper);
                    Snackbar.make(preview, R.string.wallpaper_saved, Snackbar.LENGTH_SHORT).show();
                    logEvent(Analytics.customWallpaperSaved);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Shows the overlay's text in its font, size and position over the image. A font that is not
     * in assets/fonts falls back to the default typeface.
     */
    void showOverlay() {
        Typeface typeface;
        try {
            typeface = Typeface.createFromAsset(getAssets(), String.format(Locale.US, "fonts/%s", overlay.fontFace));
        } catch (Exception e) {
            typeface = Typeface.DEFAULT;
        }
        overlayText.setTypeface(typeface);
        // fontSize is taken as sp, so a size bar value of 24 shows 24sp text.
        overlayText.setTextSize(TypedValue.COMPLEX_UNIT_SP, overlay.fontSize);
        // The modulo keeps an out-of-range position read from JSON in bounds, e.g. 4 gives 1, the
        // middle.
        overlayText.setGravity(Gravity.CENTER_HORIZONTAL | positions[overlay.textPosition % positions.length]);
        overlayText.setText(overlay.text);
    }

    /**
     * The image with the overlay text drawn onto it, the text scaled from the preview to the
     * image's own size.
     */
    Bitmap render() {
        // A mutable copy, since Canvas needs a mutable bitmap and the image itself must stay free
        // of text.
        Bitmap result = image.copy(Bitmap.Config.ARGB_8888, true);
        // Maps preview pixels to image pixels: a 2160-wide image in a 1080-wide preview gives 2,
        // doubling the text size. Before layout the preview width is 0 and the scale falls back to
        // 1.
        float scale = preview.getWidth() > 0 ? (float) result.getWidth() / preview.getWidth() : 1;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTypeface(overlayText.getTypeface());
        paint.setColor(overlay.textColor);
        // getTextSize is already in pixels, converted from sp by the TextView.
        paint.setTextSize(overlayText.getTextSize() * scale);
        paint.setTextAlign(Paint.Align.CENTER);
        int position = overlay.textPosition % positions.length;
        // y is the text baseline. With a 1920-high image and 96px text, top gives 96, middle 960,
        // and bottom 1920 - 48 = 1872.
        float y = position == 0 ? paint.getTextSize() : position == 1 ? result.getHeight() / 2f : result.getHeight() - paint.getTextSize() / 2;
        if (overlay.text != null) {
            new Canvas(result).drawText(overlay.text, result.getWidth() / 2f, y, paint);
        }
        return result;
    }

    void logEvent(String event) {
        Bundle bundle = new Bundle();
        // wallpaper is non-null here because the listeners are attached only after onCreate's null
        // check.
        bundle.putString("id", wallpaper.id);
        analytics.logEvent(event, bundle);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }
}
