package com.dranenix.acmn.utils.java;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Plain Java helpers.
 */
public class CommUtil {
    /** XEP-0082 DateTime with the local offset, e.g. 2014-05-01T12:30:00+08:00. */
    private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ssXXX";
    private static final String[] PARSE_FORMATS = {DATE_FORMAT, "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
            "yyyy-MM-dd HH:mm:ss"};
    /** Characters that text typed by the user may not hold: markup, quotes and escapes. */
    private static final String INVALID_CHARS = "<>&'\"\\";

    private CommUtil() {
    }

    /**
     * The first throwable of the given class in the cause chain of t, t itself included, or null.
     * A throwable without a cause is also followed through its getWrappedThrowable() (Smack's
     * XMPPException keeps its cause there).
     */
    public static <T> T getCause(Throwable t, Class<T> clazz) {
        Map<Throwable, Boolean> seen = new IdentityHashMap<Throwable, Boolean>();
        while (t != null && seen.put(t, Boolean.TRUE) == null) {
            if (clazz.isInstance(t))
                return clazz.cast(t);
            Throwable next = t.getCause();
            if (next == null)
                next = wrappedThrowable(t);
            t = next;
        }
        return null;
    }

    private static Throwable wrappedThrowable(Throwable t) {
        try {
            Method m = t.getClass().getMethod("getWrappedThrowable");
            if (Throwable.class.isAssignableFrom(m.getReturnType()))
                return (Throwable) m.invoke(t);
        } catch (Exception e) {
            // no wrapped throwable
        }
        return null;
    }

    /** The stack trace of t as text. */
    public static String formatException(Throwable t) {
        if (t == null)
            return "null";
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        t.printStackTrace(pw);
        pw.flush();
        return sw.toString();
    }

    /** True for null, and for text that is empty or only blanks. */
    public static boolean isEmpty(Object obj) {
        if (obj == null)
            return true;
        if (obj instanceof CharSequence)
            return obj.toString().trim().length() == 0;
        return false;
    }

    public static String formatDate(Date date) {
        if (date == null)
            return null;
        return new SimpleDateFormat(DATE_FORMAT, Locale.US).format(date);
    }

    /** Parses what formatDate gives (also with milliseconds or "Z"); null when it cannot. */
    public static Date parseDate(String str) {
        if (isEmpty(str))
            return null;
        for (String fmt : PARSE_FORMATS) {
            try {
                return new SimpleDateFormat(fmt, Locale.US).parse(str.trim());
            } catch (ParseException e) {
                // next format
            }
        }
        return null;
    }

    /**
     * Whether c may be typed into a name or text field: no control characters, no markup or quote
     * characters, no halves of surrogate pairs (emoji).
     */
    public static boolean isValidChar(char c) {
        return !Character.isISOControl(c) && !Character.isSurrogate(c) && INVALID_CHARS.indexOf(c) < 0;
    }
}
