// Small working replacement for klinker's link_builder (not served here): a Link is a phrase of a
// TextView's text that LinkBuilder makes clickable, with its colours and style.
package com.klinker.android.link_builder;

public class Link {

    public interface OnClickListener {
        void onClick(String clickedText);
    }

    public static final int DEFAULT_COLOR = 0xFF33B5E5;
    public static final float DEFAULT_ALPHA = 0.20f;

    final String text;
    int textColor = DEFAULT_COLOR;
    int textColorOfHighlightedLink = 0;
    float highlightAlpha = DEFAULT_ALPHA;
    boolean underlined = true;
    boolean bold = false;
    OnClickListener clickListener;

    public Link(String text) {
        this.text = text;
    }

    public Link setTextColor(int textColor) {
        this.textColor = textColor;
        return this;
    }

    /** Colour shown behind the link while it is pressed; the text colour is used when unset. */
    public Link setTextColorOfHighlightedLink(int color) {
        this.textColorOfHighlightedLink = color;
        return this;
    }

    /** Opacity (0..1) of the pressed-link highlight. */
    public Link setHighlightAlpha(float alpha) {
        this.highlightAlpha = alpha;
        return this;
    }

    public Link setUnderlined(boolean underlined) {
        this.underlined = underlined;
        return this;
    }

    public Link setBold(boolean bold) {
        this.bold = bold;
        return this;
    }

    public Link setOnClickListener(OnClickListener clickListener) {
        this.clickListener = clickListener;
        return this;
    }
}
