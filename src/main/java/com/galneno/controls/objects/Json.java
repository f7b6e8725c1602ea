/*
 * Reads typed values from minimal-json JsonObjects by key, with a fallback to nested paths when a
 * static delimiter is set. CheckDelimiters splits a path into its first key and the rest; each
 * getter then fetches the first key through asObject and calls itself on the remainder, one level
 * per call. Missing or wrongly typed values become null or an empty value according to the
 * null_to_empty and missing_to_empty flags, while the numeric and boolean getters fall back to 0
 * or false and parse string values. ObjectToJson serializes any object with Gson.
 */
package com.galneno.controls.objects;

import com.galneno.controls.statics.Strings;
import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;
import com.google.gson.GsonBuilder;

/**
 * <pre>
 * Helper class for working with JSON Object and Arrays using "com.eclipsesource.json" lib
 * </pre>
 */
public class Json {

    public final static String DELIMITER_SLASH = "/";

    /**
     * Escaped because it is passed to String.split as a regex; CheckDelimiters removes the
     * backslash to get the literal "." for contains and rejoining.
     */
    public final static String DELIMITER_DOT = "\\.";

    // indicates the delimiter based on which JsonPath is managed
    public static String delimiter;

    /**
     * if true then methods will return an empty value instead of null!
     */
    public static boolean null_to_empty = false;

    /**
     * if true then methods will return an empty value instead of null if key could not be read!
     */
    public static boolean missing_to_empty = false;

    //
    //  Check Json path delimiters
    //
    private static String[] CheckDelimiters(String key) {

        String[] result = null;

        //var
        StringBuilder sb = new StringBuilder();
        // delimiter is null unless set, and then no key is treated as a path.
        String ndel = delimiter == null ? null : delimiter.replace("\\", "");

        // split into first key and remaining path
        if (ndel != null &&
                key != null && key.length() > 2 &&
                delimiter != null && key.contains(ndel)) {

            // With DELIMITER_DOT and key "user.name.first", keys is [user, name, first] and the
            // result below is [user, "name.first"]; keys of two characters or fewer, such as "a.",
            // are never split.
            String[] keys = key.split(delimiter);
            for (int i = 1; i < keys.length; i++) {
                sb.append(sb.length() > 0 ? ndel : "").append(keys[i]);
            }
            result = new String[]{keys[0], sb.toString()};
        }
        return result;
    }

    //
    //  Check Json Object contains provided key
    //
    public static boolean hasKey(JsonObject jobj, String key) {

        boolean result = false;
        try {
            // check params
            if ((jobj != null) && (!Strings.isEmptyOrNull(key))) {
                // compare against list of available Json Object key names
                if (jobj.names() == null) {
                    // An object with no names cannot hold the key directly or as a path.
                    return false;
                } else if (jobj.names().contains(key)) {
                    return true;
                }

                // check if recursive call is needed to test the key/value
                String[] keys = CheckDelimiters(key);
                if (keys == null) {
                    return false;
                }
                // A missing first segment makes asObject return null or an empty object, and
                // either way the recursive call answers false.
                return hasKey(asObject(jobj, keys[0]), keys[1]);
            }
        } catch (Exception e) {
        }
        return result;
    }

    //
    //  Get as String
    //
    public static String asString(JsonObject jobj, String key) {
        return asString(jobj, key, null_to_empty, missing_to_empty);
    }

    //
    //  Get as String
    //
    public static String asString(JsonObject jobj, String key, boolean null_to_empty, boolean missing_to_empty) {

        // var
        String result = missing_to_empty ? "" : null;

        // run
        try {
            // A null jobj throws here and the catch returns the missing value, which is how a
            // missing intermediate object ends the path lookup.
            JsonValue jval = jobj.get(key);
            if (jval == null) {

                // try as a path
                String[] keys = CheckDelimiters(key);
                if (keys == null) {
                    return result;
                }

                return asString(asObject(jobj, keys[0]), keys[1], null_to_empty, missing_to_empty);
            } else {
                // Besides JSON null, a string equal to "null" in any case, such as "NULL", is
                // reported as null or "".
                if (jval.isNull() || jval.asString().toLowerCase().equals("null")) {
                    return null_to_empty ? "" : null;
                }
            }

            // return value
            return jval.asString();

        } catch (Exception e) {
        }
        // Reached when asString throws for a non-string value, such as a number, so those also
        // yield the missing default.
        return result;
    }

    //
    //  Get as String (takes anything as string)
    //
    public static String asForceString(JsonObject jobj, String key) {
        return asForceString(jobj, key, null_to_empty, missing_to_empty);
    }

    //
    //  Get as String (takes anything as string)
    //
    public static String asForceString(JsonObject jobj, String key, boolean null_to_empty, boolean missing_to_empty) {

        // var
        String result = missing_to_empty ? "" : null;

        // run
        try {
            JsonValue jval = jobj.get(key);
            if (jval == null) {

                // try as a path
                String[] keys = CheckDelimiters(key);
                if (keys == null) {
                    return result;
                }

                return asForceString(asObject(jobj, keys[0]), keys[1], null_to_empty, missing_to_empty);

            } else {
                if (jval.isNull()) {
                    return null_to_empty ? "" : null;
                } else if (!jval.isString()) {
                    // Non-string values come back as their JSON text, so 12 gives "12" and an
                    // object gives its serialized form.
                    return jval.toString();
                } else {
                    if (jval.asString().toLowerCase().equals("null")) {
                        return null_to_empty ? "" : null;
                    }
                }
            }

            // return value
            return jval.asString();

        } catch (Exception e) {
        }
        return result;
    }

    //
    //  Get as JsonArray
    //
    public static JsonArray asArray(JsonObject jobj, String key) {
        return asArray(jobj, key, null_to_empty, missing_to_empty);
    }

    //
    //  Get as JsonArray
    //
    public static JsonArray asArray(JsonObject jobj, String key, boolean null_to_empty, boolean missing_to_empty) {

        // var
        JsonArray result = missing_to_empty ? new JsonArray() : null;

        // run
        try {
            JsonValue jval = jobj.get(key);
            if (jval == null) {
                String[] keys = CheckDelimiters(key);
                if (keys == null) {
                    return result;
                }
                // Each call strips one segment, so "a.b.c" reaches "c" after two recursive calls.
                return asArray(asObject(jobj, keys[0]), keys[1], null_to_empty, missing_to_empty);
            }

            // return value
            return jval.asArray();

        } catch (Exception e) {
        }
        // A value of another type makes asArray throw and yields the missing default.
        return result;
    }

    //
    //  Get as JsonObject
    //
    public static JsonObject asObject(JsonObject jobj, String key) {
        return asObject(jobj, key, null_to_empty, missing_to_empty);
    }

    //
    //  Get as JsonObject
    //
    public static JsonObject asObject(JsonObject jobj, String key, boolean null_to_empty, boolean missing_to_empty) {

        // var
        JsonObject result = missing_to_empty ? new JsonObject() : null;

        // run
        try {
            JsonValue jval = jobj.get(key);
            if (jval == null) {
                String[] keys = CheckDelimiters(key);
                if (keys == null) {
                    return result;
                }
                // The inner asObject resolves the first segment and the outer call repeats the
                // split on what remains.
                return asObject(asObject(jobj, keys[0]), keys[1], null_to_empty, missing_to_empty);
            }

            // return value
            return jval.asObject();

        } catch (Exception e) {
        }
        return result;
    }

    //
    //  Get as Float
    //
    public static float asFloat(JsonObject jobj, String key) {

        // var
        JsonValue val;

        // run
        try {
            val = jobj.get(key);
            if (val == null) {
                String[] keys = CheckDelimiters(key);
                if (keys == null) {
                    return 0;
                }
                return asFloat(asObject(jobj, keys[0]), keys[1]);
            } else if (!val.isString()) {
                // Numeric JSON values are read directly; JSON null or a boolean throws and returns
                // 0.
                return val.asFloat();
            }
        } catch (Exception e) {
            return 0;
        }

        // try convert String
        try {
            // String values are parsed, so "3.5" gives 3.5 and "abc" gives 0.
            return Float.parseFloat(val.asString());
        } catch (Exception e) {
            return 0;
        }
    }

    //
    //  Get as Integer
    //
    public static int asInt(JsonObject jobj, String key) {

        // var
        JsonValue val;

        // run
        try {
            val = jobj.get(key);
            if (val == null) {
                String[] keys = CheckDelimiters(key);
                if (keys == null) {
                    return 0;
                }
                return asInt(asObject(jobj, keys[0]), keys[1]);
            } else if (!val.isString()) {
                return val.asInt();
            }
        } catch (Exception e) {
            return 0;
        }

        // try convert String
        try {
            // Integer.parseInt rejects decimals, so the string "12.0" gives 0 while "12" gives 12.
            return Integer.parseInt(val.asString());
        } catch (Exception e) {
            return 0;
        }
    }

    //
    //  Get as Long
    //
    public static long asLong(JsonObject jobj, String key) {

        // var
        JsonValue val;

        // run
        try {
            val = jobj.get(key);
            if (val == null) {
                String[] keys = CheckDelimiters(key);
                if (keys == null) {
                    return 0;
                }
                return asLong(asObject(jobj, keys[0]), keys[1]);
            } else if (!val.isString()) {
                return val.asLong();
            }
        } catch (Exception e) {
            return 0;
        }

        // try convert String
        try {
            // Parsing the string form also lets values beyond the int range, such as "9000000000",
            // be read.
            return Long.parseLong(val.asString());
        } catch (Exception e) {
            return 0;
        }
    }

    //
    //  Get as Double
    //
    public static double asDouble(JsonObject jobj, String key) {

        // var
        JsonValue val;

        // run
        try {
            val = jobj.get(key);
            if (val == null) {
                String[] keys = CheckDelimiters(key);
                if (keys == null) {
                    return 0;
                }
                return asDouble(asObject(jobj, keys[0]), keys[1]);
            } else if (!val.isString()) {
                return val.asDouble();
            }
        } catch (Exception e) {
            return 0;
        }

        // try convert String
        try {
            return Double.parseDouble(val.asString());
        } catch (Exception e) {
            return 0;
        }
    }

    //
    //  Get as Boolean
    //
    public static boolean asBoolean(JsonObject jobj, String key) {

        // var
        JsonValue val;

        // run
        try {
            val = jobj.get(key);
            if (val == null) {
                String[] keys = CheckDelimiters(key);
                if (keys == null) {
                    return false;
                }
                return asBoolean(asObject(jobj, keys[0]), keys[1]);
            } else if (!val.isString()) {
                return val.asBoolean();
            }
        } catch (Exception e) {
            return false;
        }

        // try convert String
        try {
            // Boolean.parseBoolean never throws; it is true only for "true" ignoring case, so
            // "yes" or "1" give false.
            return Boolean.parseBoolean(val.asString());
        } catch (Exception e) {
            return false;
        }
    }

    //
    //  Get as Json String.
    //
    public static String ObjectToJson(Object obj, boolean pretty) {
        // check params
        if (obj == null) {
            return null;
        }

        // Serializes with the runtime class, so subclass fields are included; pretty adds line
        // breaks and indentation.
        return pretty ? new GsonBuilder().setPrettyPrinting().create().toJson(obj, obj.getClass()) :
                new GsonBuilder().create().toJson(obj, obj.getClass());
    }

}
