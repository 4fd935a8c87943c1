/*
 * Applies spans over the whole length of a Spannable, and chains segments into a TextView. Every
 * span uses exclusive bounds, so text inserted later at either end takes none of the style.
 */
package util;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

/**
 * 给整段文字设置颜色、字号、粗体和点击
 */
public class SpanUtils {
    private static final int FLAGS = Spannable.SPAN_EXCLUSIVE_EXCLUSIVE;

    public static void setForegroundColor(Spannable text, int color) {
        text.setSpan(new ForegroundColorSpan(color), 0, text.length(), FLAGS);
    }

    /**
     * Styles the whole text. Colour 0 keeps the view's colour, size 0 (sp) its size; a listener
     * makes the text clickable (the TextView then needs LinkMovementMethod).
     */
    public static void setTextStyle(Spannable text, final int color, Context context, int sizeSp,
                                    boolean bold, final View.OnClickListener listener) {
        // With a listener, the ClickableSpan draws the colour itself, so no ForegroundColorSpan is
        // added in that case.
        if (listener != null) {
            text.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    listener.onClick(widget);
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    // Not calling super leaves out the default link colour and underline. With
                    // colour 0 the paint keeps the view's own colour.
                    if (color != 0) {
                        ds.setColor(color);
                    }
                    ds.setUnderlineText(false);
                }
            }, 0, text.length(), FLAGS);
        } else if (color != 0) {
            setForegroundColor(text, color);
        }
        // A null context skips the size, as does any size of 0 or less.
        if (sizeSp > 0 && context != null) {
            // applyDimension scales by density and font scale, so 14sp at density 3 and font scale
            // 1 gives 42px. The cast drops any fraction.
            int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sizeSp,
                    context.getResources().getDisplayMetrics());
            text.setSpan(new AbsoluteSizeSpan(px), 0, text.length(), FLAGS);
        }
        if (bold) {
            text.setSpan(new StyleSpan(Typeface.BOLD), 0, text.length(), FLAGS);
        }
    }

    /**
     * Appends span to the view and returns next as a new span for the following segment.
     */
    public static SpannableString appendSpan(TextView textView, SpannableString span, String next) {
        // The caller styles the returned span and passes it back as span on the next call, which
        // appends it; the final segment needs one more append.
        textView.append(span);
        return new SpannableString(next);
    }
}
