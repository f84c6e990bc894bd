/*
 * Gives SAX handlers a shared text buffer and value decoders. characters collects element text
 * only while a subclass has set text to a builder, and the static helpers turn that collected text
 * into null, Integer, Number or Double values.
 */
package com.brinorix.metricscompiler;

import org.xml.sax.helpers.DefaultHandler;

@SuppressWarnings("nls")
public class BaseHandler extends DefaultHandler {

    /**
     * If the handler is reading a tag, the content of this tag is added to the
     * text when the method {@link #characters} is called
     */
    protected StringBuilder text = null;

    @Override
    public void characters(char[] ch, int start, int length) {
        // Text that arrives while no tag is being read is dropped.
        if (text == null)
            return;
        String s = new String(ch, start, length);
        text.append(s);
    }

    protected static String format(String text) {
        // The marker string, an empty string and null all map to null, so absent and blank values
        // read the same.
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
            // Tries an integer first, so "3" gives an Integer and "3.5" falls back to a Float;
            // text that is valid as neither throws NumberFormatException from the Float parse.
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

}
