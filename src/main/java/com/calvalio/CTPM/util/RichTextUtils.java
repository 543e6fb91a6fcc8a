package com.calvalio.CTPM.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.widget.TextView;

import com.calvalio.CTPM.ui.span.RealTimeSpan;
import com.calvalio.CTPM.ui.span.RouteImageSpan;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns the markup of the texts the native library builds (titles, riding instructions, banners,
 * live posts) into styled text. The markup is plain text with these tags:
 * <ul>
 * <li>{@code <b>..</b>}, {@code <i>..</i>}, {@code <u>..</u>}: bold, italic, underlined;</li>
 * <li>{@code <color value="#RRGGBB">..</color>}: coloured text;</li>
 * <li>{@code <br/>}: a line break;</li>
 * <li>{@code <img name="NAME" alt="TEXT"/>}: a route image (a line bullet, a vehicle) loaded by
 * name, shown as TEXT until it is there;</li>
 * <li>{@code <icon name="NAME"/>}: one of the app's drawables;</li>
 * <li>{@code <time type="TYPE" value="SECONDS" negative="MODE"/>}: a live countdown to (or the
 * clock time of) a Unix time, see RealTimeSpan for the types and modes.</li>
 * </ul>
 * Unknown tags are dropped and their text kept; text without tags is shown as it is.
 */
public class RichTextUtils {
    /**
     * Groups: 1 is "/" on a closing tag, 2 the name, 3 the attributes, 4 "/" on a self-closing
     * tag. Values must be double-quoted; a tag with single-quoted or unquoted values does not
     * match and stays in the text as written.
     */
    private static final Pattern TAG = Pattern.compile("<(/?)([a-zA-Z]+)((?:\\s+[a-zA-Z_]+=\"[^\"]*\")*)\\s*(/?)>");
    private static final Pattern ATTRIBUTE = Pattern.compile("([a-zA-Z_]+)=\"([^\"]*)\"");
    /**
     * Stands in for an image or a countdown; the span draws over it.
     */
    private static final String PLACEHOLDER = "\uFFFC";

    private RichTextUtils() {
    }

    public static void setMarkupText(String markup, TextView textView) {
        setMarkupTextWithFlags(markup, textView, false, false);
    }

    /**
     * @param showRealTime countdowns carry the real-time wave
     */
    public static void setMarkupTextWithFlag(String markup, TextView textView, boolean showRealTime) {
        setMarkupTextWithFlags(markup, textView, showRealTime, false);
    }

    /**
     * @param showRealTime countdowns carry the real-time wave
     * @param compact countdowns are drawn at the small size
     */
    public static void setMarkupTextWithFlags(String markup, TextView textView, boolean showRealTime, boolean compact) {
        textView.setText(buildMarkupSpannable(markup, textView, showRealTime, compact), TextView.BufferType.SPANNABLE);
    }

    /**
     * Sets the markup with extra line spacing, so lines holding images do not touch.
     */
    public static void setMarkupWithLineSpacing(TextView textView, String markup) {
        // 4 dp is added to every line; the multiplier 1 leaves the normal height.
        textView.setLineSpacing(DimensionUtils.dpToPx(4, textView.getContext()), 1f);
        setMarkupText(markup, textView);
    }

    /**
     * The styled text of the markup, with its images loaded at the given image type's size.
     */
    public static CharSequence createMarkupSpannable(TextView textView, String markup, RouteImageUtility.RouteImageType imageType) {
        return build(markup, textView, textView.getContext(), imageType, false, false);
    }

    public static SpannableString buildMarkupSpannable(String markup, TextView textView, boolean showRealTime, boolean compact) {
        return new SpannableString(build(markup, textView, textView.getContext(), RouteImageUtility.RouteImageType.AUTOMATIC, showRealTime, compact));
    }

    /**
     * The markup as plain text: images give their alternative text and countdowns their current
     * value. Null stays null.
     */
    public static String stripMarkupTags(String markup, Context context) {
        if (markup == null) {
            return null;
        }
        StringBuilder builder = new StringBuilder();
        Matcher matcher = TAG.matcher(markup);
        int last = 0;
        while (matcher.find()) {
            // Text between tags is copied as it is; entities such as &amp; are not decoded.
            builder.append(markup, last, matcher.start());
            last = matcher.end();
            // Tag names are not case-sensitive: <B> and <b> are the same.
            String name = matcher.group(2).toLowerCase();
            // A closing tag is simply removed; the text it wrapped is already kept.
            if (!matcher.group(1).isEmpty()) {
                continue;
            }
            Map<String, String> attributes = attributes(matcher.group(3));
            if ("br".equals(name)) {
                builder.append('\n');
            } else if ("img".equals(name)) {
                String alt = attributes.get("alt");
                if (alt != null) {
                    builder.append(alt);
                }
            } else if ("time".equals(name) && context != null) {
                // Without a context a time tag gives no text at all.
                builder.append(createTimeSpan(context, null, attributes, false).getDisplayText());
            }
        }
        // The rest after the last tag; with no tags, the whole markup.
        builder.append(markup.substring(last));
        return builder.toString();
    }

    private static CharSequence build(String markup, TextView textView, Context context,
            RouteImageUtility.RouteImageType imageType, boolean showRealTime, boolean compact) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        if (markup == null) {
            // Null gives empty text, not null.
            return builder;
        }
        // Open style tags as name, start offset, span. The offset is in the built text, not in the
        // markup, since tags take no room.
        Deque<Object[]> open = new ArrayDeque<>();
        Matcher matcher = TAG.matcher(markup);
        int last = 0;
        while (matcher.find()) {
            builder.append(markup, last, matcher.start());
            last = matcher.end();
            boolean closing = !matcher.group(1).isEmpty();
            boolean selfClosing = !matcher.group(4).isEmpty();
            String name = matcher.group(2).toLowerCase();
            Map<String, String> attributes = attributes(matcher.group(3));
            if (closing) {
                // A closing tag that matches nothing open is dropped.
                close(builder, open, name);
            } else if ("br".equals(name)) {
                builder.append('\n');
            } else if ("img".equals(name)) {
                String alt = attributes.get("alt");
                // With no image name there is nothing to load, so no span is made.
                if (NumberFormatUtils.isEmpty(attributes.get("name"))) {
                    // no image to load: the alternative text stands alone
                    if (alt != null) {
                        builder.append(alt);
                    }
                } else {
                    RouteImageSpan span = new RouteImageSpan(textView, null, attributes.get("name"), alt, imageType);
                    span.setTintColor(-1);
                    // The span covers the alternative text, which shows until the image is there;
                    // without one, the placeholder holds the place.
                    appendSpan(builder, NumberFormatUtils.isEmpty(alt) ? PLACEHOLDER : alt, span);
                }
            } else if ("icon".equals(name)) {
                RouteImageSpan span = new RouteImageSpan(textView, attributes.get("name"));
                // Icons take the view's text colour at build time; a later colour change does not
                // retint them.
                span.setTintColor(textView.getCurrentTextColor());
                appendSpan(builder, PLACEHOLDER, span);
            } else if ("time".equals(name)) {
                RealTimeSpan span = createTimeSpan(context, textView, attributes, showRealTime).setCompact(compact);
                appendSpan(builder, PLACEHOLDER, span);
            } else if (!selfClosing) {
                Object span = styleSpan(name, attributes);
                if (span != null) {
                    // The span is set when the tag closes, or at the end of the text.
                    open.push(new Object[]{name, builder.length(), span});
                }
            }
        }
        builder.append(markup.substring(last));
        // Tags left open run to the end of the text.
        while (!open.isEmpty()) {
            Object[] entry = open.pop();
            // Popped innermost first; each span runs from its start to the end of the text.
            builder.setSpan(entry[2], (Integer) entry[1], builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return builder;
    }

    private static void close(SpannableStringBuilder builder, Deque<Object[]> open, String name) {
        // The deque iterates from the last push, so the innermost open tag of that name is
        // matched. Example: in <b>a<i>b</b>c</i>, </b> ends both spans after "ab", </i> then
        // matches nothing, and "c" stays plain.
        for (Object[] entry : open) {
            if (name.equals(entry[0])) {
                // Tags opened inside this one and not closed end here too.
                while (!open.isEmpty()) {
                    Object[] top = open.pop();
                    builder.setSpan(top[2], (Integer) top[1], builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    // Compared by identity, so an inner tag of the same name does not stop the
                    // loop early.
                    if (top == entry) {
                        break;
                    }
                }
                return;
            }
        }
    }

    private static Object styleSpan(String name, Map<String, String> attributes) {
        switch (name) {
            case "b":
                return new StyleSpan(Typeface.BOLD);
            case "i":
                return new StyleSpan(Typeface.ITALIC);
            case "u":
                return new UnderlineSpan();
            case "color":
                try {
                    // A missing or unreadable value drops the colour; the text stays, uncoloured.
                    return new ForegroundColorSpan(Color.parseColor(attributes.get("value")));
                } catch (IllegalArgumentException | NullPointerException e) {
                    return null;
                }
            default:
                return null;
        }
    }

    private static RealTimeSpan createTimeSpan(Context context, TextView textView, Map<String, String> attributes, boolean showWave) {
        long seconds = 0;
        try {
            seconds = Long.parseLong(attributes.get("value"));
        } catch (NumberFormatException e) {
            // an unreadable time counts from the epoch, so it reads as past
        }
        // A missing type counts as "min", a missing mode as "default".
        String type = attributes.get("type") != null ? attributes.get("type") : "min";
        String negative = attributes.get("negative") != null ? attributes.get("negative") : "default";
        // The value is in seconds and the span takes milliseconds: value="90" gives 90 000. 1000L
        // keeps the product a long.
        return new RealTimeSpan(context, textView, type, seconds * 1000L, negative, showWave);
    }

    private static void appendSpan(SpannableStringBuilder builder, String text, Object span) {
        int start = builder.length();
        builder.append(text);
        // Exclusive at both ends, so text appended next to it stays outside the span.
        builder.setSpan(span, start, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * Null gives an empty map.
     */
    private static Map<String, String> attributes(String text) {
        Map<String, String> attributes = new HashMap<>();
        if (text != null) {
            Matcher matcher = ATTRIBUTE.matcher(text);
            while (matcher.find()) {
                // Names are lower-cased, values kept as written; if a name repeats, the last value
                // wins.
                attributes.put(matcher.group(1).toLowerCase(), matcher.group(2));
            }
        }
        return attributes;
    }
}
