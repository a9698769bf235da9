/*
 * A chainable holder for a caption drawn over a wallpaper; each setter assigns one field and
 * returns this, so calls can be joined in one expression.
 */
package com.sylavik.wallzy;

class TextOverlay {

    /**
     * textStyle starts as "shadow" and the numbers start at 0. textColor and textStyle have no
     * setter and are assigned directly, as fromJson does.
     */
    String text, fontFace, textStyle = "shadow";
    int fontSize = 0, textPosition = 0, textColor = 0;
    public TextOverlay setText(String text){
        this.text = text;
        return this;
    }

    public TextOverlay setFontFace(String fontFace){
        this.fontFace = fontFace;
        return this;
    }

    public TextOverlay setFontSize(int fontSize){
        this.fontSize = fontSize;
        return this;
    }

    public TextOverlay setTextPosition(int textPosition){
        this.textPosition = textPosition;
        return this;
    }
}
