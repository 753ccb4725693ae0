// Small working replacement for klinker's link_builder (not served here): every occurrence of each
// Link's phrase in the TextView's current text gets a ClickableSpan drawn in the Link's colour and
// style that calls the Link's listener with the clicked phrase.
package com.klinker.android.link_builder;

import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class LinkBuilder {
    private final TextView textView;
    private final List<Link> links = new ArrayList<>();

    private LinkBuilder(TextView textView) {
        this.textView = textView;
    }

    public static LinkBuilder on(TextView textView) {
        return new LinkBuilder(textView);
    }

    public LinkBuilder addLink(Link link) {
        if (link != null && link.text != null && link.text.length() > 0) {
            links.add(link);
        }
        return this;
    }

    /**
     * Applies the links to the TextView's text. A phrase missing from the text links nothing.
     * The TextView gets a LinkMovementMethod so taps reach the spans, and its highlight colour is
     * the last link's pressed colour at that link's alpha.
     */
    public void build() {
        if (textView == null) {
            return;
        }
        CharSequence current = textView.getText();
        if (current == null) {
            return;
        }
        SpannableString spannable = new SpannableString(current);
        String plain = current.toString();
        for (Link link : links) {
            int start = plain.indexOf(link.text);
            while (start >= 0) {
                int end = start + link.text.length();
                spannable.setSpan(new LinkSpan(link), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                start = plain.indexOf(link.text, end);
            }
            textView.setHighlightColor(highlightColor(link));
        }
        textView.setText(spannable);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private static int highlightColor(Link link) {
        int base = link.textColorOfHighlightedLink != 0 ? link.textColorOfHighlightedLink : link.textColor;
        float alpha = Math.max(0f, Math.min(1f, link.highlightAlpha));
        return Color.argb(Math.round(alpha * 255), Color.red(base), Color.green(base), Color.blue(base));
    }

    private static class LinkSpan extends ClickableSpan {
        private final Link link;

        LinkSpan(Link link) {
            this.link = link;
        }

        @Override
        public void onClick(View widget) {
            if (link.clickListener != null) {
                link.clickListener.onClick(link.text);
            }
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setColor(link.textColor);
            ds.setUnderlineText(link.underlined);
            ds.setFakeBoldText(link.bold);
        }
    }
}
