/*
 * Shows the output of a script run. The serialized Script and its result text arrive as intent
 * extras, and the result is HTML-escaped and shown in a WebView in a font picked from a spinner,
 * with the script's title and run times above it. The script's font index sets the first spinner
 * selection and the first render, and each later spinner choice renders the page again through
 * FillWebView. Back presses are ignored, so the screen closes only through OK.
 */
package com.galneno.scriptrunner.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import com.galneno.controls.activities.Activity;
import com.galneno.controls.statics.Application;
import com.galneno.controls.statics.Colors;
import com.galneno.controls.statics.Dates;
import com.galneno.controls.statics.ErrorHandler;
import com.galneno.controls.statics.Serializer;
import com.galneno.controls.statics.Strings;
import com.galneno.controls.statics.Threads;
import com.galneno.scriptrunner.R;
import com.galneno.scriptrunner.structures.Script;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

public class ResultActivity extends Activity {

    @Override
    protected void onNewIntent(Intent intent) {

        super.onNewIntent(intent);

        // Stores the new intent so later getIntent calls return the latest one.
        setIntent(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_result);

        Colors.ColorStatusBar(this, Colors.Color(R.color.statusbar));


        // When MainActivity is loaded, the base view gets an opaque white background; otherwise
        // the layout's own background stays.
        if ( Application.isActivityLoaded(MainActivity.class) )
        {
            findViewById(R.id.result_base).setBackgroundColor(0xFFFFFFFF);
        }


        MobileAds.initialize(this, getString(R.string.admob_id));

        try {

            final AdView adView = findViewById(R.id.ad_view);

            final AdRequest adRequest = new AdRequest.Builder().build();

            adView.loadAd(adRequest);


            final Intent intent = getIntent();

            // With no intent or no extras, the Script is null and the result below is empty.
            final Script structure = (Script) ( (intent == null || intent.getExtras() == null) ? null : Serializer.StringToObject(intent.getExtras().getString("script")) );

            final String result = Strings.NullToEmpty( (intent == null || intent.getExtras() == null) ? null : intent.getExtras().getString("result"));

            // An empty result shows a placeholder string. Otherwise newlines become <br>, so
            // "ok\ndone" renders as two lines.
            final String result_html = Strings.isEmptyOrNull(result) ? getString(R.string.script_result_empty) : Strings.HtmlSafe(result).replace("\n", "<br>");


            // Index 0, which is monospace in FillWebView, is used when there is no Script.
            int font_index = structure == null ? 0 : structure.font;

            String script_times = "";

            // An explicit "times" extra wins; otherwise the text is built from the Script's start,
            // end and duration filled into the script_times placeholders.
            if ( intent != null && intent.getExtras() != null && !Strings.isEmptyOrNull(intent.getExtras().getString("times")) )
            {
                script_times = intent.getExtras().getString("times");

            } else if ( structure != null ) {

                script_times = getString(R.string.script_times)
                        .replace("#STARTED#", "" + Dates.MillisecondsToString(structure.started))
                        .replace("#ENDED#", "" + Dates.MillisecondsToString(structure.ended))
                        .replace("#DURATION#", "" + Strings.NullToEmpty(structure.duration_str));
            }


            ((WebView) findViewById(R.id.result_content)).getSettings().setTextZoom(80);

            ((Spinner) findViewById(R.id.result_font)).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                // Every spinner selection, including the one caused by setSelection below, renders
                // the page again with the chosen font.
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, final int pos, long id) {

                    Threads.RunOnUI(() -> FillWebView(result_html, pos));
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });

            ((Spinner) findViewById(R.id.result_font)).setSelection(font_index);


            if ( structure != null ) {

                ((TextView) findViewById(R.id.result_script_title)).setText( !Strings.isEmptyOrNull(structure.title) ? structure.title : "No name" );

                ((TextView) findViewById(R.id.result_script_times)).setText(Html.fromHtml(script_times));

            } else {

                // Without a Script the font spinner is hidden, and the page keeps the monospace
                // default.
                findViewById(R.id.result_font).setVisibility(View.GONE);
            }


            // Renders at once with the stored font; the spinner listener may render the page again
            // afterwards.
            FillWebView(result_html, font_index);


            findViewById(R.id.result_ok).setOnClickListener(v -> finish());

        } catch (Exception ex) {

            ErrorHandler.PrintError(ex);
        }
    }


    /**
     * Maps the spinner position to a CSS font-family: 1 arial, 2 sans-serif, 3 serif, 4 cursive, 5
     * fantasy, and any other value monospace. It then loads the result inside a minimal HTML page
     * as UTF-8 with no base URL.
     */
    private void FillWebView(String result_html, int position) {
        try {

            String font = "<style> * { font-family: monospace; } </style>";

            switch (position)
            {
                case 1: font = "<style> * { font-family: arial; } </style>"; break;

                case 2: font = "<style> * { font-family: sans-serif; } </style>"; break;

                case 3: font = "<style> * { font-family: serif; } </style>"; break;

                case 4: font = "<style> * { font-family: cursive; } </style>"; break;

                case 5: font = "<style> * { font-family: fantasy; } </style>"; break;
            }


            ((WebView) findViewById(R.id.result_content)).loadDataWithBaseURL(null, "<html><head>" + font + "</head><body>" + result_html + "</body></html>", "text/html", "utf-8", null);

        } catch (Exception ex) {

            ErrorHandler.PrintError(ex);
        }
    }


    /**
     * Left empty, so the back key does nothing here.
     */
    @Override
    public void onBackPressed() {

    }
}
