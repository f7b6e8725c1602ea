package com.galneno.controls;

import static org.junit.Assert.*;

import android.content.Context;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import com.eclipsesource.json.JsonObject;
import com.galneno.controls.objects.Json;
import com.galneno.controls.statics.Application;
import com.galneno.controls.statics.Dates;
import com.galneno.controls.statics.LocalFiles;
import com.galneno.controls.statics.Serializer;
import com.galneno.controls.statics.Strings;
import com.galneno.scriptrunner.R;
import com.galneno.scriptrunner.statics.ScriptsList;
import com.galneno.scriptrunner.structures.Script;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class DataTest {

    @Test
    public void jsonTypedReads() {
        // Numbers and booleans are also given as strings to check that the typed readers convert
        // them.
        JsonObject o = JsonObject.readFrom("{\"id\":\"9876543210\",\"n\":7,\"s\":\"12\",\"f\":\"1.5\",\"b\":\"true\",\"t\":true,"
                + "\"x\":\"null\",\"z\":null,\"a\":[1,2],\"in\":{\"deep\":{\"v\":\"ok\"}}}");
        // an id sent as a string beyond the int range, as the app reads it
        assertEquals(9876543210L, new Script(o).id);
        assertEquals(7L, Json.asLong(o, "n"));
        assertEquals(12, Json.asInt(o, "s"));
        assertEquals(7, Json.asInt(o, "n"));
        assertEquals(1.5f, Json.asFloat(o, "f"), 0);
        assertEquals(7.0, Json.asDouble(o, "n"), 0);
        assertTrue(Json.asBoolean(o, "b") && Json.asBoolean(o, "t"));
        assertEquals(2, Json.asArray(o, "a").size());
        // The string "null" reads as null; (true, false) gives "" for both it and a JSON null.
        assertNull(Json.asString(o, "x"));
        assertEquals("", Json.asString(o, "x", true, false));
        assertEquals("", Json.asString(o, "z", true, false));
        // A JSON null stays null here, while a number is turned into its text.
        assertNull(Json.asForceString(o, "z"));
        assertNull(Json.asString(o, "none"));
        // (false, true) gives "" for a missing key.
        assertEquals("", Json.asString(o, "none", false, true));
        assertEquals("7", Json.asForceString(o, "n"));
        // An object read as int gives 0.
        assertEquals(0, Json.asInt(o, "in"));
        // paths need a delimiter
        assertNull(Json.asString(o, "in/deep/v"));
        // The delimiter is static, so it is reset in finally for the other tests.
        Json.delimiter = Json.DELIMITER_SLASH;
        try {
            assertEquals("ok", Json.asString(o, "in/deep/v"));
            assertTrue(Json.hasKey(o, "in/deep/v"));
            assertFalse(Json.hasKey(o, "in/deep/w"));
        } finally { Json.delimiter = null; }
    }

    @Test
    public void objectToJson() {
        Script s = new Script();
        s.title = "T";
        s.id = 5L;
        JsonObject back = JsonObject.readFrom(Json.ObjectToJson(s, false));
        assertEquals("T", Json.asString(back, "title"));
        assertEquals(5L, Json.asLong(back, "id"));
        // The pretty form indents by two spaces.
        assertTrue(Json.ObjectToJson(s, true).contains("\n  \"id\": 5"));
        assertNull(Json.ObjectToJson(null, false));
    }

    @Test
    public void stringsHtmlAndNull() {
        assertEquals("bold & x", Strings.Html("<b>bold</b> &amp; x").toString());
        assertEquals("", Strings.Html(null).toString());
        assertEquals("&lt;a href=&quot;x&quot;&gt;", Strings.HtmlSafe("<a href=\"x\">", true));
        assertEquals("hi", Strings.stripTags("<p>hi</p>").trim());
        // The text "null" counts as empty, and values are trimmed.
        assertEquals("", Strings.NullToEmpty("null"));
        assertEquals("a", Strings.NullToEmpty(" a "));
        assertTrue(Strings.isEmptyOrNull(null) && Strings.isEmptyOrNull("  "));
        assertNull(Strings.EmptyToNull(" "));
        assertTrue(Strings.IsEqual(null, "") && !Strings.IsEqual("a", "A") && Strings.IsEqual("a", "A", true));
        // Both sides are trimmed before comparing.
        assertTrue(Strings.IsEqual(" a ", " a ") && Strings.IsEqual("a ", " A", true));
        assertEquals("it\\'s \\\"x\\\"", Strings.addSlashes("it's \"x\""));
        // Centring "ab" in 5 puts one space left and two right.
        assertEquals(" ab  ", Strings.FormatString("ab", 5, Gravity.CENTER));
    }

    @Test
    public void stringsEncryptWithKeyAndSalt() {
        String c = Strings.EncryptWithKeyAndSalt("secret text", "key", "salt");
        assertNotEquals("secret text", c);
        assertEquals("secret text", Strings.DecryptWithKeyAndSalt(c, "key", "salt"));
        // Another salt gives another ciphertext, and another key does not recover the text.
        assertNotEquals(c, Strings.EncryptWithKeyAndSalt("secret text", "key", "pepper"));
        assertNotEquals("secret text", Strings.DecryptWithKeyAndSalt(c, "other", "salt"));
    }

    @Test
    public void stringsUrlsAndNumbers() {
        // Spaces and é become UTF-8 escapes, while the %2F already present and the query
        // separators stay.
        assertEquals("http://h/a%20%C3%A9?x=1&y=%2F", Strings.encodeFullUrl("http://h/a \u00e9?x=1&y=%2F"));
        assertEquals("http://h/a%20%C3%A9/b?x=1&y=2", Strings.encodeUrlSegments("http://h/a \u00e9/b?x=1&y=2"));
        // Values are split at the first '=' only, so the trailing "==" survives.
        assertEquals("YQ==", Strings.UrlParamsToMap("k=YQ==&n=1", false).get("k"));
        assertEquals("YQ==", Strings.UrlParamsToBundle("k=YQ==&n=1", false).getString("k"));
        assertEquals("http://h/?k=YQ==", Strings.RemoveParamFromUrl("http://h/?k=YQ==&n=1", "n"));
        // Fractions are truncated, and a comma is accepted as the decimal separator.
        assertEquals(12, Strings.StringToInt("12.5"));
        assertEquals(12L, Strings.StringToLong("12.5"));
        assertEquals(-5, Strings.StringToInt("-5"));
        assertEquals(-1.5f, Strings.StringToFloat("-1,5"), 0);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void stringsTextWidth() {
        TextView tv = new TextView(Application.context);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, 80);
        Rect r = new Rect();
        tv.getPaint().getTextBounds("Wide text", 0, 9, r);
        assertEquals(r.width(), Strings.GetTextSize(tv, "Wide text"));
    }

    @Test
    public void stringsMd5AndGetString() {
        // Lowercase hex digest.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Strings.MD5("abc"));
        assertEquals(Application.context.getString(R.string.app_name), Strings.getString(R.string.app_name));
        // Resource id 0 gives null instead of throwing.
        assertNull(Strings.getString(0));
    }

    @Test
    public void datesParseAndFormat() {
        // The default zone is process-wide, so it is restored in finally.
        TimeZone tz = TimeZone.getDefault();
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("Asia/Jerusalem"));
            // Noon in Jerusalem summer time, UTC+3, is 09:00 UTC: 1593561600000 + 9 h =
            // 1593594000000.
            assertEquals(1593594000000L, Dates.StringToTimestamp("2020-07-01 12:00:00"));
            // Round-trips through both the summer offset, +3, and the winter one, +2.
            for (String d : new String[]{"2020-07-01 12:00:00", "2020-12-01 12:00:00"}) { // summer and winter time
                long ms = Dates.StringToTimestamp(d);
                assertEquals(d, Dates.MillisecondsToString(ms));
                // TimestampToString takes seconds.
                assertEquals(d, Dates.TimestampToString(ms / 1000));
            }
            assertEquals("01-12-2020", Dates.MillisecondsToString(Dates.StringToTimestamp("2020-12-01 00:00:00"), Dates.DATE_FORMAT_DD_MM_YYYY));
            assertEquals(Dates.StringToTimestamp("2020-07-01 00:00:00"), Dates.GetStartOfDay(Dates.StringToTimestamp("2020-07-01 10:20:30") + 123));
            // Unparseable text gives 0.
            assertEquals(0, Dates.StringToTimestamp("bad"));
            assertEquals("2016-03-01", Dates.ReverseDate("01-03-2016"));
            assertEquals("2020-07-01", Dates.getOnlyDate("2020-07-01 10:20:30"));
            // the local time read as UTC, in summer and winter time
            assertEquals(1593604800000L, Dates.StringToMilliseconds("2020-07-01 12:00:00"));
            assertEquals(1606824000000L, Dates.StringToMilliseconds("2020-12-01 12:00:00"));
            assertEquals(1593561600000L, Dates.DateToMilliseconds("2020-07-01"));
            assertEquals(1606780800000L, Dates.DateToMilliseconds("2020-12-01"));
            assertEquals("2016/03/01 10:30", Dates.Convert_DD_MM_YYYY_HH_MM_to_YYYY_MM_DD_HH_MM("01/03/2016 10:30"));
        } finally { TimeZone.setDefault(tz); }
    }

    @Test
    public void datesDurations() {
        // 3723000 ms = 1 h 2 m 3 s; a count of 1 takes the singular and zero parts are left out.
        assertEquals("1hour 2mins 3secs", Dates.GetDuration(3723000L));
        assertEquals("2days 1sec", Dates.GetDuration(2 * Dates.msecOneDay + 1000));
        TimeZone tz = TimeZone.getDefault();
        try {
            for (String id : new String[]{"UTC", "America/New_York"}) {
                TimeZone.setDefault(TimeZone.getTimeZone(id));
                // A 5000 ms span must print 00:00:05 whatever the zone offset.
                assertEquals(id, "00:00:05", Dates.GetDuration(1000L, 6000L, "HH:mm:ss"));
            }
        } finally { TimeZone.setDefault(tz); }
    }

    @Test
    public void serializerThroughCallers() throws Exception {
        Script s = new Script();
        s.title = "saved";
        ScriptsList.SaveScript(s);
        ScriptsList.Load();
        assertEquals("saved", ScriptsList.GetScriptById(s.id).title);
        // a state file in the cache, written as Serializer writes it, is read once
        File f = new File(LocalFiles.CacheDirectory + "/" + LocalFiles.FILES_PREFIX + LocalFiles.MD5Filename("st"));
        LocalFiles.WriteStringToFile(f, Serializer.ObjectToString(new ArrayList<Object>(Arrays.asList("a", 1))));
        assertEquals(Arrays.asList("a", 1), LocalFiles.LoadState("st"));
        // LoadState deletes the file after reading it, so a second read gives null.
        assertFalse(f.exists());
        assertNull(LocalFiles.LoadState("st"));
        // a damaged list reads as none
        Application.context.getSharedPreferences("scripts", Context.MODE_PRIVATE).edit().putString("list", "broken").commit();
        ScriptsList.Load();
        assertTrue(ScriptsList.GetList().isEmpty());
        // and is kept when the next script is saved
        ScriptsList.SaveScript(s);
        assertEquals("broken", Application.context.getSharedPreferences("scripts", Context.MODE_PRIVATE).getString("list_unreadable", null));
    }
}
