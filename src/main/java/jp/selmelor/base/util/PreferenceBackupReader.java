/*
 * Scans a preferences XML resource with an XmlResourceParser. getKeys collects every element's
 * android:key, and getDefaultValue returns, as text, the android:defaultValue of the first element
 * matching a tag name and key. Keys and defaults may be literals or resource references, and
 * readKey and readDefault resolve both kinds. A parse error ends the scan early.
 */
package jp.selmelor.base.util;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.graphics.Color;
import android.util.TypedValue;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

/**
 * Reads the preferences XML: the keys it holds, and the default value of one preference.
 */
public final class PreferenceBackupReader {

    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    /**
     * The android:defaultValue of the element named className whose android:key is key, as text
     * (a colour as its decimal int); null when there is none.
     */
    public static String getDefaultValue(final Context context, final String className, final String key,
                                         final int xmlResId) {
        final XmlResourceParser parser = context.getResources().getXml(xmlResId);
        // The finally closes the parser also when a match returns from inside the loop.
        try {
            for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
                if (type == XmlPullParser.START_TAG && className.equals(parser.getName())
                        && key.equals(readKey(context, parser)))
                    return readDefault(context, parser);
            }
        } catch (XmlPullParserException | IOException e) {
            // A parse error ends the scan, and the method then returns null.
            e.toString();
        } finally {
            parser.close();
        }
        return null;
    }

    /**
     * Every android:key in the preferences XML.
     */
    public static Set<String> getKeys(final Context context, final int xmlResId) {
        final Set<String> keys = new HashSet<String>();
        final XmlResourceParser parser = context.getResources().getXml(xmlResId);
        try {
            for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
                if (type == XmlPullParser.START_TAG) {
                    final String key = readKey(context, parser);
                    // Elements without a key are skipped; a key that appears more than once is
                    // kept once.
                    if (key != null)
                        keys.add(key);
                }
            }
        } catch (XmlPullParserException | IOException e) {
            // The keys found before the error are still returned.
            e.toString();
        } finally {
            parser.close();
        }
        return keys;
    }

    private static String readKey(final Context context, final XmlResourceParser parser) {
        // A reference such as @string/x yields its resource id; a literal yields 0 and is read as
        // text.
        final int resId = parser.getAttributeResourceValue(ANDROID_NS, "key", 0);
        return resId != 0 ? context.getString(resId) : parser.getAttributeValue(ANDROID_NS, "key");
    }

    private static String readDefault(final Context context, final XmlResourceParser parser) {
        final int resId = parser.getAttributeResourceValue(ANDROID_NS, "defaultValue", 0);
        if (resId != 0) {
            final TypedValue value = new TypedValue();
            context.getResources().getValue(resId, value, true);
            // With references resolved, any integer type, booleans and colours included, becomes
            // its decimal data; other types become their string form.
            return value.type >= TypedValue.TYPE_FIRST_INT && value.type <= TypedValue.TYPE_LAST_INT
                    ? Integer.toString(value.data) : String.valueOf(value.coerceToString());
        }
        final String value = parser.getAttributeValue(ANDROID_NS, "defaultValue");
        // A literal colour is parsed: "#FF0000" becomes 0xFFFF0000, returned as "-65536".
        return value != null && value.startsWith("#") ? Integer.toString(Color.parseColor(value)) : value;
    }
}
