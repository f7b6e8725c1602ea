/*
 * Writes error-level log lines and returns the text it logged, so calls can wrap expressions.
 * Numbers and StringBuilders become plain strings, and String arrays become numbered "[i]:value"
 * lines. Other objects are pretty-printed as JSON with Gson, so the overload the compiler picks
 * decides the format.
 */
package com.galneno.controls.statics;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.List;

public class L
{
    public static final String TAG = "DEBUG_LOG";

    public static String e(String s)
    {
        return e(TAG, s);
    }

    public static String e(String tag, String s)
    {
        // Text for which Strings.isEmptyOrNull is true is not logged but is still returned.
        if (!Strings.isEmptyOrNull(s)) {
            Log.e(tag, s);
        }
        return s;
    }

    public static String e(int i) {
        return e(String.valueOf(i));
    }

    public static String e(String tag, int i) {
        return e(tag, String.valueOf(i));
    }

    public static String e(long l)
    {
        return e(String.valueOf(l));
    }

    public static String e(String tag, long l)
    {
        return e(tag, String.valueOf(l));
    }

    public static String e(float f)
    {
        return e(String.valueOf(f));
    }

    public static String e(String tag, float f)
    {
        return e(tag, String.valueOf(f));
    }

    public static String e(double d)
    {
        return e(String.valueOf(d));
    }

    public static String e(String tag, double d)
    {
        return e(tag, String.valueOf(d));
    }

    public static String e(StringBuilder sb)
    {
        return e(sb.toString());
    }

    public static String e(String[] strings)
    {
        return (e(TAG, strings));
    }

    /**
     * Null or empty arrays log nothing and return null. {"a","b"} logs [0]:a and [1]:b on separate
     * lines.
     */
    public static String e(String tag, String[] strings)
    {
        if (strings != null && strings.length > 0)
        {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < strings.length; i++)
            {
                sb.append("[");
                sb.append(i);
                sb.append("]:");
                sb.append(Strings.NullToEmpty(strings[i]));
                sb.append("\n");
            }
            return e(tag, sb.toString());
        }
        return null;
    }

    public static String e(List<String> list) {
        return (e(TAG, list));
    }

    public static String e(String tag, List<String> list) {
        if (list != null && list.size() > 0)
        {
            Object[] objs = new Object[list.size()];
            list.toArray(objs);
            // With two arguments this binds to e(String, Object), not the varargs overload, so the
            // list is logged as one pretty-printed JSON array.
            return (e(tag, objs));
        }
        return null;
    }

    public static String e(Object object)
    {
        return e(TAG, object);
    }

    public static String e(String tag, Object object)
    {
        if (object == null)
            return null;
        // A new pretty-printing Gson is built on every call; a null object logs nothing and
        // returns null.
        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        return e(tag, gson.toJson(object));
    }

    /**
     * Reached when the arguments fit no fixed-arity overload, for example e(1, 2) or three or more
     * values; e("x", obj) binds to the tag overloads instead. Each element is logged under TAG as
     * [index]:json, with null entries written as null.
     */
    public static String e(Object ...objects)
    {
        if (objects == null)
            return null;
        StringBuilder sb = new StringBuilder();
        Object obj = null;
        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        try {
            int count = objects.length;
            for (int i = 0, index = 0; i < count; i++, index++) {
                obj = objects[i];

                sb.append("[");
                sb.append(index);
                sb.append("]:");
                sb.append((obj != null) ? gson.toJson(obj) : "null");
                sb.append("\n");
            }
        }
        catch (Exception e)
        {
            // A serialization failure stops the loop, but the lines built so far are still logged.
            ErrorHandler.PrintError(e);
        }
        return e(sb.toString());
    }
}
