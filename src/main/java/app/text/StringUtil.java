/*
 * Provides small string-joining helpers. The StringBuilder variants append to the caller's
 * builder, so it keeps the added text, and they return the builder's whole contents, including
 * anything appended earlier.
 */
package app.text;

import android.util.Log;

import org.xmlpull.v1.XmlPullParser;

public class StringUtil {

    public static String concat(String a, String b) {
        return a + b;
    }

    public static String concatThree(String a, String b, String c) {
        return a + b + c;
    }

    public static String appendTwo(StringBuilder sb, String a, String b) {
        sb.append(a);
        sb.append(b);
        return sb.toString();
    }

    public static String appendThree(StringBuilder sb, String a, String b, String c) {
        sb.append(a);
        sb.append(b);
        sb.append(c);
        return sb.toString();
    }

    public static String appendPositionDescription(
            XmlPullParser parser, StringBuilder sb, String suffix) {
        // Appends the parser's current position description ahead of suffix.
        sb.append(parser.getPositionDescription());
        sb.append(suffix);
        return sb.toString();
    }

    public static StringBuilder newBuilder(String text) {
        StringBuilder sb = new StringBuilder();
        sb.append(text);
        return sb;
    }

    public static void appendAndLog(StringBuilder sb, String message, String tag) {
        sb.append(message);
        String text = sb.toString();
        // Logs the builder's whole contents at debug level under tag, not just message.
        Log.d(tag, text);
    }

}
