/*
 * Gives data-access subclasses the same null-marker mapping and numeric decoders as the SAX base
 * handler. It adds formatText, which turns null into the marker from getNullText so that format
 * can map it back to null on reading.
 */
package com.brinorix.metricscompiler;

@SuppressWarnings("nls")
public abstract class DataAccessObject {

    protected static String format(String text) {
        if ("$n$u$l$l$".equals(text))
            return null;
        else if (text == null)
            return null;
        else if (text.isEmpty())
            return null;
        return text;
    }

    protected static String trim(String value) {
        return value.trim();
    }

    protected static Integer decodeInteger(String value) {
        if (value == null)
            return null;
        return Integer.parseInt(value.trim());
    }

    protected static Number decodeNumber(String value) {
        if (value == null)
            return null;
        value = value.trim();
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return Float.parseFloat(value);
        }
    }

    protected static Double decodeDouble(String value) {
        if (value == null)
            return null;
        return Double.parseDouble(value.trim());
    }

    protected static String formatText(String text) {
        // A round trip of formatText(null) then format gives null again; an empty string also
        // reads back as null.
        if (text == null)
            return getNullText();
        return text;
    }

    public static String getNullText() {
        return "$n$u$l$l$";
    }

}
