package com.dorteza.animex.android.UI;

import android.content.Context;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A TextView made of pieces, each in its own colour: reset, append the pieces, then display.
 */
public class BabushkaText extends AppCompatTextView {
    private final SpannableStringBuilder pieces = new SpannableStringBuilder();

    public BabushkaText(Context context) {
        super(context);
    }

    public BabushkaText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void reset() {
        pieces.clear();
    }

    public void appendPiece(CharSequence piece) {
        pieces.append(piece);
    }

    /** Shows what was appended since the last reset. */
    public void display() {
        setText(new SpannedString(pieces));
    }

    public static class Builder {

        /** One piece of text; build() gives it with its colour. */
        public static class Piece {
            private final String text;
            private Integer textColor;

            public Piece(String text) {
                this.text = text;
            }

            public Piece textColor(int textColor) {
                this.textColor = textColor;
                return this;
            }

            public CharSequence build() {
                SpannableString piece = new SpannableString(text);
                if (textColor != null)
                    piece.setSpan(new ForegroundColorSpan(textColor), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                return piece;
            }
        }
    }
}
