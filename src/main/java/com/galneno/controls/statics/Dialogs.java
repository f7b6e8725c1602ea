/*
 * Builds and shows Android dialogs from static helpers: alert message boxes, layout-based
 * "dressed" boxes and web dialogs whose parts are found by view tag, progress dialogs, date and
 * time pickers, popup menus, drop-down lists, a text input dialog and a file chooser. Most
 * overload chains fill in defaults (null, "OK", a default layout) and forward to one main method
 * per family, which builds the dialog, wires click listeners, calls show() and returns it, or
 * hands any exception to ErrorHandler.PrintError and returns null. Results reach the caller
 * through Runnables or through a Handler.Callback given a Message, usually with an index in arg1
 * and a value in obj. The MessageBox family shares the static dlgMessageBox, which each MessageBox
 * call assigns and the default OK action dismisses and clears.
 */
package com.galneno.controls.statics;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;

import com.galneno.controls.R;
import com.galneno.controls.views.nvkDatePicker;
import com.galneno.controls.views.nvkWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

/**
 * Handles messagebox and dressed messagebox (custom layout messagebox). It is aware of static methods Strings.Html Views.newLayoutParams_Match_Match()
 *
 * Methods:
 *          MessageBox():
 *          DressedMessageBox()
 *          WebDialog(Activity activity, String url)
 *
 */

public class Dialogs {

    public static String DEFAULT_PROGRESS_TEXT="";

    /**
     * Most recent MessageBox dialog. Every MessageBox overload assigns it, so opening a second box
     * replaces the reference to the first, and dismissRunnable acts on whatever this holds at
     * click time.
     */
    public static AlertDialog dlgMessageBox;

    /**
     * Resolves both string resources through the activity, then delegates to the string version,
     * which gives a box with a single "OK" button that just closes it.
     */
    public static AlertDialog MessageBox ( Activity activity, int ResourceIDTitle, int ResourceIDMessage )
    {
     dlgMessageBox = MessageBox ( activity, activity.getString ( ResourceIDTitle ), activity.getString ( ResourceIDMessage ) );
     return dlgMessageBox;
    }

    /**
     * Uses a fixed "OK" label with dismissRunnable as its action; the negative label is null, so
     * the main method adds no negative button.
     */
    public static AlertDialog MessageBox ( Activity activity, String szTitle, String szMessage )
    {
        dlgMessageBox = MessageBox ( activity, szTitle, szMessage, "OK", null, dismissRunnable,null );
        return dlgMessageBox;
    }

    /**
     * Shared default OK action. It dismisses the dialog held in dlgMessageBox when the button is
     * clicked, and the empty catch swallows any failure, such as the field already being null, so
     * the clearing step below always runs.
     */
    private static final Runnable dismissRunnable = new Runnable() {
        @Override
        public void run() {
            try
            {
                dlgMessageBox.dismiss();
            }
            catch ( Exception e )
            {

            }
            // Cleared after dismissal so the field no longer points at a closed dialog.
            dlgMessageBox = null;
        }
    };

	 /* MessageBox methods with icon parametrized*/
    public static AlertDialog MessageBox ( Activity activity, int ResourceIDTitle,
                                         int ResourceIDMessage, Drawable drawableIcon )
    {
     // Same as the plain resource overload, but the icon is carried through to the main method.
     dlgMessageBox = MessageBox ( activity, activity.getString ( ResourceIDTitle ),
                      activity.getString ( ResourceIDMessage ), drawableIcon );
     return dlgMessageBox;
    }

    public static AlertDialog MessageBox ( Activity activity, String szTitle, String szMessage, Drawable drawableIcon )
    {
        // Default "OK" label and dismissRunnable, as in the icon-less form, plus the icon.
        dlgMessageBox = MessageBox ( activity, szTitle, szMessage, "OK", null, dismissRunnable,null, drawableIcon );
        return dlgMessageBox;
    }

	/* MessageBox methods with one button */

    /**
     * MessageBox with a single button.
     * @param activity  Current activity that holds the communication UI.
     * @param ResourceIDTitle   Reference to string resource for title message.
     * @param ResourceIDMessage Reference to string resource for message itself.
     * @param ResourceIDPositiveButton Reference to string resource for positive button text (button takes the role of ok).
     * @param runOnOk Method that is runned when button is clicked.
     * @return AlertDialog newly created (cached in dlgMessageBox implicitly).
     */
    public static AlertDialog MessageBox ( Activity activity, int ResourceIDTitle,
                                         int ResourceIDMessage, int ResourceIDPositiveButton, Runnable runOnOk )
    {
     // All three resource ids are resolved here before delegating to the string overload.
     dlgMessageBox = MessageBox ( activity, activity.getString ( ResourceIDTitle ),
      activity.getString ( ResourceIDMessage ), activity.getString ( ResourceIDPositiveButton ), runOnOk );
     return dlgMessageBox;
    }

    public static AlertDialog MessageBox ( Activity activity, String szTitle,
                                           String szMessage, String szPositiveButton, Runnable runOnPosition )
    {
        // The negative label is null, so no negative button is created and the null negative
        // runnable is never reached.
        dlgMessageBox = MessageBox ( activity, szTitle, szMessage, szPositiveButton, null, runOnPosition, null );
        return dlgMessageBox;
    }

	/* MessageBox methods with two buttons */

    public static AlertDialog MessageBox ( Activity activity, String szTitle, String szMessage, String szPositiveButton, String szNegativeButton,
                                           Runnable runOnPosition, Runnable runOnNegative )
    {
        // Forwards with no icon.
        dlgMessageBox = MessageBox ( activity, szTitle, szMessage, szPositiveButton, szNegativeButton, runOnPosition, runOnNegative,null );
        return dlgMessageBox;
    }

    public static AlertDialog MessageBox ( Activity activity, final String szTitle,
                  final String szMessage, String szPositiveButton, String szNegativeButton,
                  final Runnable positiveButtonRunnable, final Runnable negativeButtonRunnable, Drawable drawableIcon )
    {
        // Forwards with no extra content view.
        dlgMessageBox = MessageBox(activity, szTitle, szMessage, szPositiveButton, szNegativeButton, positiveButtonRunnable, negativeButtonRunnable, drawableIcon, null);
        return dlgMessageBox;
    }

	/* The main implementation of MessageBox method */

    public static AlertDialog MessageBox ( Activity activity, final String szTitle,
                                           final String szMessage, String szPositiveButton, String szNegativeButton,
                                           final Runnable positiveButtonRunnable, final Runnable negativeButtonRunnable, Drawable drawableIcon, View view )
    {
        try
        {
            // The dialog is created empty and configured through AlertDialog setters. It is stored
            // in dlgMessageBox before show(), so dismissRunnable can reach it as soon as the box
            // is visible.
            dlgMessageBox = new AlertDialog.Builder(activity).create();
            if ( drawableIcon != null )
                dlgMessageBox.setIcon ( drawableIcon );
            // Strings.NullToEmpty makes null compare equal to "", so a null or empty title, and
            // likewise message or button label below, is simply not set.
            if ( !Strings.NullToEmpty(szTitle).equals("") )
                dlgMessageBox.setTitle ( szTitle );
            // The message text passes through Strings.Html before display, unlike the title, which
            // is set as plain text.
            if ( !Strings.NullToEmpty(szMessage).equals("") )
                dlgMessageBox.setMessage ( Strings.Html ( szMessage ) );
            // A button exists only when its label is non-empty. For example, label null or ""
            // gives a box with no positive button, and positiveButtonRunnable is ignored.
            if ( !Strings.NullToEmpty(szPositiveButton).equals("") )
                dlgMessageBox.setButton ( AlertDialog.BUTTON_POSITIVE, szPositiveButton
                        , new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                try
                                {
                                    // Any exception from the caller's runnable, including calling
                                    // run() on a null reference, is logged through
                                    // ErrorHandler.PrintError instead of escaping the click
                                    // handler.
                                    positiveButtonRunnable.run();
                                }
                                catch ( Exception e )
                                {
                                    ErrorHandler.PrintError ( e );
                                }
                            }
                        } );
            // Same rule as the positive button: no label, no button, and the runnable is not used.
            if ( !Strings.NullToEmpty(szNegativeButton).equals("") )
                dlgMessageBox.setButton ( AlertDialog.BUTTON_NEGATIVE, szNegativeButton
                        , new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                try
                                {
                                    negativeButtonRunnable.run();
                                }
                                catch ( Exception e )
                                {
                                    ErrorHandler.PrintError ( e );
                                }

                            }
                        } );

            // The optional view is added with addContentView using wrap-content size, next to the
            // alert's own content rather than inside the message area.
            if(view!=null)
                dlgMessageBox.addContentView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

            // Shown before returning, so callers always get an already visible dialog, or null.
            dlgMessageBox.show ();
            return dlgMessageBox;
        }
        catch ( Exception e )
        {
            // Any failure while building or showing is logged, and null is returned; callers must
            // handle null.
            ErrorHandler.PrintError ( e );
        }
        return null;
    }


    /**
     * Methods actually show a messagebox with a given layout appearance.
     * @param activity  Activity that holds the UI.
     * @param layoutID
     * @param ResourceIDTitle
     * @param ResourceIDMessage
     * @return Dialog that has the newly layout shown.
     */
    public static Dialog DressedMessageBox ( Activity activity, int layoutID,
                                             int ResourceIDTitle, int ResourceIDMessage )
    {
        // Resolves the resource ids and passes a null OK runnable, so the button only closes the
        // dialog.
        return DressedMessageBox ( activity,layoutID,activity.getString ( ResourceIDTitle ),
                activity.getString ( ResourceIDMessage ), null );
    }

    public static Dialog DressedMessageBox ( Activity activity, int layoutID,
                                             String szTitle, String szMessage )
    {
        // Null runOnOk: the OK action falls back to a plain dismiss.
        return DressedMessageBox(activity,layoutID,szTitle, szMessage,null );
    }

    /* Conventional MessageBox methods with specific popup communication messages*/

    public static Dialog DressedMessageBox ( Activity activity, int layoutID,
                                             int ResourceIDTitle, int ResourceIDMessage, Runnable runOnOk )
    {
        // Resource-id form of the main method, keeping the caller's OK runnable.
        return DressedMessageBox ( activity,layoutID,activity.getString ( ResourceIDTitle ),
                activity.getString ( ResourceIDMessage ), runOnOk );
    }

    public static Dialog DressedMessageBox (final Activity activity, int layoutID,
                                            String szTitle, String szMessage, Runnable runOnOk )
    {
        try
        {
            // Translucent, title-less theme: the inflated layout supplies all visible chrome and
            // background.
            final Dialog dialogDressed = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);

            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            // Inflated without a parent, so the root's layout params are not applied here; the
            // inner "box" is sized after show() instead.
            View viewLayout = inflater.inflate(layoutID, null, false);

            // Parts are found by tag, not by id, so any layout with TextViews tagged "title" and
            // "message" works and missing tags are skipped. Text goes through Strings.Html only
            // when Strings.isHtml says it is HTML.
            if ( !Strings.isEmptyOrNull(szTitle) && viewLayout.findViewWithTag ( "title" )!=null  )
                ((TextView) viewLayout.findViewWithTag ( "title" )).setText( Strings.isHtml(szTitle) ? Strings.Html (szTitle) : szTitle  );

            if ( !Strings.isEmptyOrNull(szMessage) && viewLayout.findViewWithTag ( "message" )!=null )
                ((TextView) viewLayout.findViewWithTag ( "message" )).setText ( Strings.isHtml(szMessage) ? Strings.Html(szMessage) : szMessage );

            // Without runOnOk, the OK action just dismisses. With runOnOk, the click listeners
            // below still dismiss afterwards if the dialog is showing, so the caller's runnable
            // need not close it.
            final Runnable runnableOnOK = runOnOk==null ?
                    new Runnable() {
                    public void run() {
                        dialogDressed.dismiss();
                    }
                } : runOnOk;

            // Views tagged "button" and "button_positive" get the same behavior, so a layout may
            // use either tag, or both.
            if ( viewLayout.findViewWithTag ( "button" )!=null )
                viewLayout.findViewWithTag ( "button" ).setOnClickListener ( new View.OnClickListener()
                {
                @Override
                public void onClick(View arg0) {
                runnableOnOK.run();
                // The isShowing check skips a second dismiss when the runnable has already closed
                // the dialog.
                if ( dialogDressed.isShowing() )
                    dialogDressed.dismiss();
                }
                } );

            if ( viewLayout.findViewWithTag ( "button_positive" )!=null )
                viewLayout.findViewWithTag ( "button_positive" ).setOnClickListener ( new View.OnClickListener()
                {
                    @Override
                    public void onClick(View arg0) {
                        runnableOnOK.run();
                        if ( dialogDressed.isShowing() )
                            dialogDressed.dismiss();
                    }
                } );

            // The negative button only closes the dialog; no runnable is offered for it.
            if ( viewLayout.findViewWithTag ( "button_negative" )!=null )
                viewLayout.findViewWithTag ( "button_negative" ).setOnClickListener ( new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        if ( dialogDressed.isShowing() )
                            dialogDressed.dismiss();
                    }
                } );

            dialogDressed.setContentView(viewLayout);
            // Cancelable, so the back key also closes the dialog without running the OK action.
            dialogDressed.setCancelable(true);
            dialogDressed.show();

            // Applied after show(): the view tagged "box" gets 70% of Metrics.screenMinDimension
            // as its width, for example 1080 gives 756.
            if ( viewLayout.findViewWithTag ( "box" )!=null )
                Views.SetWidth ( viewLayout.findViewWithTag ( "box" ), Metrics.screenMinDimension * 0.7f );

            return dialogDressed;
        }
        catch ( Exception e )
        {
            // On any failure, such as a tagged view that is not a TextView, the error is logged
            // and null is returned.
            ErrorHandler.PrintError ( e );
        }
        return null;
    }

    /**
     * Methods show web pages or simple text in flat web dialog.
     * @param activity
     * @param szURL
     * @return Dialog displaying the web page.
     */
    public static Dialog WebDialog(Activity activity, String szURL )
    {
        // Default layout R.layout.cmn_web_dialog, with no title, HTML or button. The cast picks
        // the WebViewClient overload, because the bare null would match several signatures.
        return WebDialog( activity,R.layout.cmn_web_dialog,null, szURL, null, null, null, (WebViewClient) null );
    }


    /**
     * With dialog title
     * @param activity
     * @param szTitle
     * @param szURL
     * @return
     */
    public static Dialog WebDialog( Activity activity, String szTitle, String szURL )
    {
        // Same defaults as the URL-only form, plus a title.
        return WebDialog ( activity,R.layout.cmn_web_dialog,szTitle, szURL, null,null,null, (WebViewClient) null );
    }


    public static Dialog WebDialog( Activity activity, int layoutID, String szTitle, String szURL )
    {
        // Lets the caller supply the layout; it must use the tags the main method looks for.
        return WebDialog ( activity,layoutID,szTitle, szURL, null,null,null, (WebViewClient) null );
    }

    /**
     * With dialog body simple simple html string
     * @param activity
     * @param szHTML
     * @return
     */
    public static Dialog WebDialog( Activity activity, int layoutID, String szTitle, String szURL, String szHTML )
    {
        // szHTML is used only when szURL is null or empty, because the main method prefers a URL.
        return WebDialog( activity,layoutID,szTitle, szURL, szHTML,null, null, (WebViewClient) null );
    }

    /**
     * With dialog body simple simple html string and button
     * @param activity
     * @param szHTML
     * @return
     */
    public static Dialog WebDialog( Activity activity, int layoutID, String szTitle, String szURL, String szHTML, String szButton )
    {
        // The (Runnable) cast selects the runOnOk/runOnClose overload, with both runnables null,
        // so the button and close view just dismiss.
        return WebDialog ( activity,layoutID,szTitle, szURL, szHTML,szButton, null, (Runnable) null );
    }

    public static Dialog WebDialog( Activity activity,  int layoutID, String szTitle, String szURL, String szHTML, WebViewClient webViewClient )
    {
        // Resolves to the 9-argument WebViewClient form with button label, runOnOk and runOnClose
        // all null.
        return WebDialog ( activity,layoutID,szTitle, szURL, szHTML,null,null,null, webViewClient );
    }

    public static Dialog WebDialog( Activity activity, int layoutID, String szTitle, String szURL, String szHTML, String szButton, Runnable runOnOk )
    {
        // runOnClose null: the close view, if present, only dismisses.
        return WebDialog( activity,layoutID,szTitle, szURL, szHTML, szButton, runOnOk, null, (WebViewClient) null );
    }

    public static Dialog WebDialog( Activity activity, int layoutID,  String szTitle, String szURL, String szHTML, String szButton, WebViewClient webViewClient )
    {
        // No runnables: the button and close view only dismiss.
        return WebDialog ( activity,layoutID,szTitle, szURL, szHTML,szButton, null, null, webViewClient );
    }

    public static Dialog WebDialog( Activity activity, int layoutID,  String szTitle, String szURL, String szHTML, String szButton, Runnable runOnOk, Runnable runOnClose )
    {
        // No custom clients; the web view keeps its own.
        return WebDialog( activity, layoutID, szTitle, szURL, szHTML, szButton, runOnOk,runOnClose, (WebViewClient) null );
    }

    public static Dialog WebDialog( Activity activity,  int layoutID, String szTitle, String szURL, String szHTML, String szButton, Runnable runOnOk, WebViewClient webViewClient )
    {
        // runOnClose null; only the OK action and the WebViewClient are custom.
        return WebDialog ( activity,layoutID,szTitle, szURL, szHTML,szButton, runOnOk,null, webViewClient );
    }

    public static Dialog WebDialog( Activity activity, int layoutID, String szTitle, String szURL, String szHTML, String szButton, Runnable runOnOk, Runnable runOnClose, WebViewClient webViewClient )
    {
        // No WebChromeClient.
        return WebDialog(activity, layoutID, szTitle, szURL,szHTML, szButton, runOnOk, runOnClose, webViewClient, null);
    }

    public static Dialog WebDialog( Activity activity, int layoutID, String szTitle, String szURL, String szHTML, String szButton, Runnable runOnOk, Runnable runOnClose, WebChromeClient webChromeClient )
    {
        // No WebViewClient.
        return WebDialog(activity, layoutID, szTitle, szURL,szHTML, szButton, runOnOk, runOnClose, null, webChromeClient);
    }

    @SuppressLint("SetJavaScriptEnabled")
    public static Dialog WebDialog( Activity activity, int layoutID,  String szTitle, String szURL, String szHTML, String szButton, Runnable runOnOk, Runnable runOnClose, WebViewClient webViewClient, WebChromeClient webchromeClient )
    {
        try
        {
            // Same translucent, title-less theme as DressedMessageBox; the layout provides the
            // frame.
            final Dialog dialogDressed = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);

            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            View viewLayout = inflater.inflate(layoutID, null, false);

            // The title view is always filled, with null turned into "" before Html conversion,
            // and is hidden with GONE when szTitle is null or empty, so it takes no space.
            View viewTitle = viewLayout.findViewWithTag("title");
            if( viewTitle !=null  )
            {
                ((TextView) viewTitle).setText(Strings.isHtml(szTitle) ? Strings.Html(Strings.NullToEmpty(szTitle)) : szTitle);
                viewTitle.setVisibility(Strings.isEmptyOrNull(szTitle)? View.GONE : View.VISIBLE );
            }

            // The "button" view follows the same show/hide rule by szButton, but its click handler
            // is wired even when it is hidden.
            View viewButton = viewLayout.findViewWithTag("button");
            if(viewButton !=null)
            {
                ((TextView) viewButton).setText(Strings.isHtml(szButton) ? Strings.Html(Strings.NullToEmpty(szButton)) : szButton);
                viewButton.setVisibility( Strings.isEmptyOrNull(szButton)? View.GONE: View.VISIBLE);
                // Default OK action is a plain dismiss when no runOnOk is given.
                final Runnable runnableOnOK = runOnOk!=null ? runOnOk : new Runnable() {
                                @Override
                                public void run()
                                {
                                    dialogDressed.dismiss();
                                }
                            };
                viewButton.setOnClickListener ( new View.OnClickListener()
                {
                    @Override
                    public void onClick(View arg0) {
                        // Runs the caller's action first, then dismisses if it is still showing.
                        runnableOnOK.run();
                        if ( dialogDressed.isShowing() )
                            dialogDressed.dismiss();
                    }
                } );
            }

            // The "close" view is not cast to TextView, so any view type can serve. runOnClose, or
            // a dismiss by default, runs before the same isShowing check.
            View viewClose = viewLayout.findViewWithTag ( "close" );
            if ( viewClose != null )
            {
                final Runnable runnableOnClose = runOnClose!=null ? runOnClose : new Runnable() {
                    @Override
                    public void run() {
                        dialogDressed.dismiss();
                    }
                };

                viewClose.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        runnableOnClose.run();
                        if (dialogDressed.isShowing())
                            dialogDressed.dismiss();
                    }
                });
            }

            // The "message" view is cast to nvkWebView. If the tagged view has another type, the
            // cast throws, the catch logs it, and null is returned before show().
            View viewMessage = viewLayout.findViewWithTag("message");
            if( viewMessage !=null )
            {
                ((nvkWebView)viewMessage).getSettings().setJavaScriptEnabled(true);
                ((nvkWebView)viewMessage).getSettings().setSupportZoom(true);
                ((nvkWebView)viewMessage).getSettings().setUseWideViewPort(false);
                ((nvkWebView)viewMessage).getSettings().setBuiltInZoomControls(true);
                ((nvkWebView)viewMessage).getSettings().setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
                ((nvkWebView)viewMessage).setInitialScale(0);
                // Clients are replaced only when supplied; otherwise the view keeps the clients it
                // already has.
                if(webViewClient!=null)
                    ((nvkWebView)viewMessage).setWebViewClient(webViewClient);
                if(webchromeClient!=null)
                    ((nvkWebView)viewMessage).setWebChromeClient(webchromeClient);

                // A non-empty URL wins. Otherwise szHTML is loaded as "text/html" in "utf-8" with
                // a null base URL, so relative links in it have no base to resolve against.
                if(Strings.isEmptyOrNull(szURL))
                {
                    ((nvkWebView) viewMessage).loadDataWithBaseURL(null, szHTML, "text/html", "utf-8", null);
                }
                else
                {
                    ((nvkWebView) viewMessage).loadUrl(szURL);
                }
            }
            dialogDressed.setContentView(viewLayout);
            // Cancelable, so the back key closes the dialog without running runOnOk or runOnClose.
            dialogDressed.setCancelable(true);
            dialogDressed.show();
            return dialogDressed;
        }
        catch ( Exception e )
        {
            // Any failure is logged and null is returned.
            ErrorHandler.PrintError ( e );
        }
        return null;
    }


    /**
     * Methods show a progress dialog with a given layout. Apparence is decided by the method user.
     */
    public static Dialog ProgressDialog ( Activity activity, int layoutID )
    {
        // Forwards with no message text.
        return ProgressDialog ( activity, layoutID, null );
    }

    public static Dialog ProgressDialog ( Activity activity, int layoutID, String szMessage )
    {
        // Forwards with no window animation.
        return ProgressDialog ( activity, layoutID,  szMessage, null  );
    }

    public static Dialog ProgressDialog ( Activity activity, int layoutID, String szMessage, Integer animationID )
    {
        // A layoutID of 0 means no layout: returns null without creating a dialog.
        if ( layoutID == 0 )
            return null;

        Dialog viewDialog = null;
        try
        {
            // The layout is set by resource id, so its views are looked up on the dialog itself.
            viewDialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
            viewDialog.setContentView ( layoutID );

            if ( szMessage != null )
            {
                // The message TextView is found by the resource name "progress_dialog_message",
                // resolved at run time in the activity's package, so the layout must define an id
                // with that name for a non-null szMessage.
                TextView dialogTextView = viewDialog.findViewById( activity.getResources().getIdentifier("progress_dialog_message", "id", activity.getPackageName()) );
                dialogTextView.setText ( Strings.isHtml(szMessage) ? Strings.Html(szMessage) : szMessage );
            }

            // The style resource in animationID is written straight into the window's current
            // attributes before show().
            if ( animationID != null )
                viewDialog.getWindow().getAttributes().windowAnimations = animationID;

            // Unlike most builders here, this returns viewDialog after a caught exception too, so
            // the caller may get a dialog that was created but never shown.
            viewDialog.show();
        }
        catch ( Exception e )
        {
            ErrorHandler.PrintError ( e );
        }

        return viewDialog;
    }

    public static Dialog ProgressDialog(Context context, String title){
        Dialog dialog=null;
        try{
            // Uses the platform ProgressDialog with only a title; there is no custom layout or
            // message.
            dialog=new ProgressDialog(context);
            dialog.setTitle(title);

            dialog.show();
        }catch(Exception e){

            // On failure, dialog may still be the created instance, and it is returned as is.
            ErrorHandler.PrintError(e);
        }
        return dialog;
    }

    /**
     * Generic popup menu that uses all types of informations in order to generate a callback message through a uniqu handler.
     */

    public static PopupMenu PopupMenu(Context context, final String[] aszButtons, View viewAnchor, final Handler.Callback callback ) {
        try {
            // A null or empty aszButtons array shows nothing and returns null.
            if ( aszButtons!=null && aszButtons.length > 0) {
                final PopupMenu menu = new PopupMenu(context,viewAnchor);
                for ( String item : aszButtons ) {
                    // Each item's id is the menu size before adding it, which is its 0-based
                    // position: for {"A","B"} the ids are 0 and 1. Text passes through
                    // NullToEmpty, then HtmlSafe, then Html.
                    menu.getMenu().add(0,menu.getMenu().size(),0,Strings.Html(Strings.HtmlSafe(Strings.NullToEmpty(item))));
                }

                menu.setOnMenuItemClickListener(new android.widget.PopupMenu.OnMenuItemClickListener() {
                    @SuppressWarnings("unchecked")
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        try {
                            // arg1 carries the item's position id and obj the MenuItem itself, not
                            // the label string.
                            Message message = new Message();
                            message.arg1 = menuItem.getItemId();
                            message.obj = menuItem;
                            if ( callback != null ) callback.handleMessage(message);
                            // The menu is dismissed explicitly after the callback; if the callback
                            // throws, this is skipped and the error is logged.
                            menu.dismiss();
                        } catch (Exception e) {
                            ErrorHandler.PrintError(e);
                        }
                        // Returns true to mark the click as handled, even when the callback
                        // failed.
                        return true;
                    }
                });

                menu.show();

                return menu;
            }
        } catch (Exception e) {
            ErrorHandler.PrintError ( e );
        }
        return null;
    }


    public static Dialog DateTimeDialog (Activity activity, boolean bShowDate, boolean bShowTime, String initial, final android.os.Handler.Callback callback, Integer animationID )
    {
        try
        {
            // Builds today's date as "yyyy-MM-dd" and the current moment as "yyyy-MM-dd HH:mm:ss",
            // zero-padded. Calendar.MONTH is 0-based, hence the +1, so month index 2 is written
            // "03".
            Calendar calendar = Calendar.getInstance();

            String date = String.format("%04d", calendar.get(Calendar.YEAR));
            date += "-" + String.format("%02d", calendar.get(Calendar.MONTH)+1);
            date += "-" + String.format("%02d", calendar.get(Calendar.DAY_OF_MONTH));

            String datetime = date + " " + String.format("%02d", calendar.get(Calendar.HOUR_OF_DAY)) + ":";
            datetime += String.format("%02d", calendar.get ( Calendar.MINUTE )) + ":";
            datetime += String.format("%02d", calendar.get ( Calendar.SECOND ));

            // Midnight of today, used as the default when only a date is shown.
            String datetimeStart  = date + " " + "00:00:00";
            String datetimeEnd    = date + " " + "23:59:59";

            // A null initial becomes the current moment when time is shown, or today at 00:00:00
            // otherwise.
            if ( initial == null )
                initial = bShowTime ? datetime : datetimeStart;

            final Dialog dlgDate = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);

            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            LinearLayout viewLayout = (LinearLayout) inflater.inflate(R.layout.datetime_dialog, null, false);

            // initial must match "yyyy-MM-dd HH:mm:ss". A date-only string makes parse throw,
            // which is caught below, and null is returned with nothing shown.
            calendar.setTime((new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Compatibility.GetLocale())).parse ( initial ));

            final DatePicker pickerDate = viewLayout.findViewById(R.id.dialog_datepicker);
            // updateDate takes the 0-based month straight from the Calendar, so no +1 here.
            pickerDate.updateDate(calendar.get( Calendar.YEAR ), calendar.get( Calendar.MONTH ), calendar.get(Calendar.DAY_OF_MONTH));
            // Both pickers are always initialized; the flags only hide them, and a hidden picker's
            // value still goes into the result.
            pickerDate.setVisibility(bShowDate ? View.VISIBLE : View.GONE);

            final TimePicker pickerTime = viewLayout.findViewById(R.id.dialog_timepicker);
            pickerTime.setCurrentHour(calendar.get( Calendar.HOUR_OF_DAY));
            pickerTime.setCurrentMinute(calendar.get( Calendar.MINUTE ));
            pickerTime.setVisibility(bShowTime ? View.VISIBLE : View.GONE);

            // Cancel only dismisses; the callback is not called.
            viewLayout.findViewById(R.id.dialog_button_cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Media.visualizeClickEvent(v);
                    dlgDate.dismiss();
                }
            });

            viewLayout.findViewById(R.id.dialog_button_ok).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Media.visualizeClickEvent(v);
                    // Dismisses first, then sends obj as a String[2]: the date as "yyyy-MM-dd",
                    // using the picker's 0-based month plus 1, and the time as "HH:mm" without
                    // seconds. For example, month 0, day 7, hour 9 and minute 5 give "-01-07" and
                    // "09:05". arg1 is left at 0.
                    dlgDate.dismiss();
                    if (callback != null) {
                        Message message = new Message();
                        message.obj = new String[]
                                {
                                        String.format("%04d", pickerDate.getYear())+"-"+String.format("%02d", (pickerDate.getMonth()+1))+"-"+String.format("%02d", pickerDate.getDayOfMonth()),
                                        String.format("%02d", pickerTime.getCurrentHour())+":"+String.format("%02d", pickerTime.getCurrentMinute())
                                };
                        callback.handleMessage(message);
                    }
                }
            });

            dlgDate.setContentView(viewLayout);
            // The optional window animation style is applied before show(), as in ProgressDialog.
            if ( animationID != null )
                dlgDate.getWindow().getAttributes().windowAnimations = animationID;
            dlgDate.show();
            return dlgDate;
        }
        catch ( Exception e )
        {
            ErrorHandler.PrintError ( e );
        }
        return null;
    }

    public static Dialog DateDialog ( Activity activity, String initial, final android.os.Handler.Callback callback, final Locale locale )
    {
        try
        {
            // Same today/now strings as DateTimeDialog; here only the date form serves as the
            // default.
            Calendar calendar = Calendar.getInstance();

            String date = String.format("%04d", calendar.get(Calendar.YEAR));
            date += "-" + String.format("%02d", calendar.get(Calendar.MONTH)+1);
            date += "-" + String.format("%02d", calendar.get(Calendar.DAY_OF_MONTH));

            String datetime = date + " " + String.format("%02d", calendar.get(Calendar.HOUR_OF_DAY)) + ":";
            datetime += String.format("%02d", calendar.get ( Calendar.MINUTE )) + ":";
            datetime += String.format("%02d", calendar.get ( Calendar.SECOND ));

            String datetimeStart  = date + " " + "00:00:00";
            String datetimeEnd    = date + " " + "23:59:59";

            // A null initial becomes today's "yyyy-MM-dd".
            if ( initial == null )
                initial = date;

            final Dialog dlgDate = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);

            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            LinearLayout viewLayout = (LinearLayout) inflater.inflate(R.layout.date_dialog, null, false);

            // A one-element array lets the anonymous listener store the latest selection. It
            // starts as "", so pressing OK before any DateSelected callback sends an empty string,
            // even when initial was given.
            final String[] clicked = {""};
            nvkDatePicker pickerDate = viewLayout.findViewById(R.id.dialog_datepicker);
            // The locale is applied only when given; otherwise the picker keeps its own.
            if ( locale != null )
                pickerDate.SetLocale(locale);
            // The listener is set through a public field of the picker and keeps only the
            // formatted date string.
            pickerDate.dateSelectedListener = new nvkDatePicker.DateSelectedListener() {
                @Override
                public void DateSelected(long dateSelected, String szDateSelected, int day, int month, int year) {
                    clicked[0] = szDateSelected;
                }
            };

            // Initialize the datepicker with 'initial' date provided.
            String[] szInitialDateSplit = initial.split ( "-" );
            // Splits on '-' first and falls back to '/' when that gives one piece or fewer.
            if ( szInitialDateSplit.length <= 1 )
                szInitialDateSplit = initial.split ( "/" );
            // Only exactly three parts are applied. Field order is chosen by length: "2021-03-09"
            // takes the day from index 2 ("09") and the year from index 0, while "09/03/2021"
            // takes the day from index 0 and the year from index 2. The month is always the middle
            // part. A non-numeric part throws, and the dialog returns null.
            if ( szInitialDateSplit.length == 3 )
            {
                pickerDate.selectedDay = Integer.valueOf ( szInitialDateSplit[ szInitialDateSplit[0].length() == 4 ? 2 : 0 ] );
                // The picker's month is 0-based, so "03" becomes 2.
                pickerDate.selectedMonth = Integer.valueOf ( szInitialDateSplit[ 1 ] ) - 1;
                pickerDate.selectedYear = Integer.valueOf ( szInitialDateSplit[ szInitialDateSplit[2].length() == 4 ? 2 : 0 ] );
                // Called once all three fields are assigned.
                pickerDate.DisplayDays();
            }

            // Cancel only dismisses, without calling the callback.
            viewLayout.findViewById(R.id.dialog_button_cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Media.visualizeClickEvent(v);
                    dlgDate.dismiss();
                }
            });

            viewLayout.findViewById(R.id.dialog_button_ok).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Media.visualizeClickEvent(v);
                    // Dismisses, then sends the stored selection string as obj; arg1 stays 0.
                    dlgDate.dismiss();
                    if (callback != null) {
                        Message message = new Message();
                        message.obj = clicked[0];
                        callback.handleMessage(message);
                    }
                }
            });

            dlgDate.setContentView(viewLayout);
            dlgDate.show();
            return dlgDate;
        }
        catch ( Exception e )
        {
            ErrorHandler.PrintError ( e );
        }
        return null;
    }

    // Takes a screenshot of the activity, blurs it and sets it as the view's background.
    public static void BlurBackground(Activity activity, View view)
    {
        try
        {
            // Screenshot of the activity, blurred with radius 10 by Bitmaps.BlurImage. The result
            // is wrapped with the activity's resources, so the drawable takes its density from
            // them.
            Bitmap bmp = Bitmaps.takeScreenShot(activity);
            Bitmap blurredBitmap = Bitmaps.BlurImage(bmp, 10);
            Drawable draw = new BitmapDrawable(activity.getResources(),blurredBitmap);
            Views.setBackground(view, draw );
        }
        catch ( Exception e )
        {
            // A failed capture or blur leaves the view's background unchanged, apart from the
            // logged error.
            ErrorHandler.PrintError ( e );
        }
    }

    /* Methods that shows a simple drop-down list for any given items */
    public static AlertDialog DropDownList(Context context, String[] aszEntries) {
        // No callback: picking an item only has the dialog's own effects.
        return DropDownList(context, aszEntries,null);
    }

    public static AlertDialog DropDownList(Context context, String[] aszEntries, Handler.Callback callback) {
        // Forwards with no title.
        return DropDownList(context, aszEntries,callback,null);
    }
    public static AlertDialog DropDownList(Context context, final String[] aszEntries, final Handler.Callback callback, String szTitle) {
        // dont_dismiss defaults to true, which skips the explicit dismiss in the click handler.
        return DropDownList(context, aszEntries, callback, szTitle, true);
    }
    public static AlertDialog DropDownList(Context context, final String[] aszEntries, final Handler.Callback callback, String szTitle, final boolean dont_dismiss ) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder ( context );
            // The title is set only when non-empty.
            if ( !Strings.isEmptyOrNull ( szTitle ) )
                builder.setTitle ( szTitle );
            // arg1 is the clicked index and obj the entry string at that index. For example,
            // tapping the second of {"Red","Green"} sends arg1=1 and obj="Green".
            builder.setItems ( aszEntries, new DialogInterface.OnClickListener () {
                public void onClick ( DialogInterface dialog, int which ) {
                    // With dont_dismiss false, the dialog is dismissed before the callback runs.
                    if ( !dont_dismiss )
                        dialog.dismiss ();
                    if (callback != null) {
                        Message message = new Message ();
                        message.arg1 = which;
                        message.obj = aszEntries[which];
                        callback.handleMessage ( message );
                    }
                }
            } );
            AlertDialog alert = builder.create ();
            // Shown before returning, like the message boxes.
            alert.show ();
            return alert;
        } catch (Exception e) {
            ErrorHandler.PrintError(e);
        }
        return null;
    }

    public static Dialog DropDownScrollList(Context context, String[] aszEntries) {
        // No callback: taps only visualize the click and, per dont_dismiss, close.
        return DropDownScrollList(context, aszEntries,null);
    }

    public static Dialog DropDownScrollList(Context context, String[] aszEntries, Handler.Callback callback) {
        // Forwards with no title.
        return DropDownScrollList(context, aszEntries,callback,null);
    }
    public static Dialog DropDownScrollList(Context context, final String[] aszEntries, final Handler.Callback callback, String szTitle) {
        // dont_dismiss defaults to true, so a tap leaves the list open.
        return DropDownScrollList(context, aszEntries, callback, szTitle, true);
    }
    public static Dialog DropDownScrollList(final Context context, final String[] aszEntries, final Handler.Callback callback, final String szTitle, final boolean dont_dismiss )
    {
        try {
            // The whole list is built in code here; the theme gives a title-less, translucent full
            // window.
            final Dialog dlgLinks = new Dialog( context, android.R.style.Theme_Translucent_NoTitleBar);

            final LinearLayout viewLayout = new LinearLayout ( context );
            viewLayout.setOrientation(LinearLayout.VERTICAL);
            viewLayout.setGravity(Gravity.CENTER);
            // Full-screen column with centered content over a semi-transparent black backdrop.
            viewLayout.setBackgroundColor(Color.parseColor("#33000000"));

            // Tapping the backdrop closes the dialog. The item TextViews have their own listener,
            // so taps on them go to that listener instead.
            viewLayout.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick( View v )
                {
                    if ( dlgLinks != null && dlgLinks.isShowing() )
                        dlgLinks.dismiss();
                }
            });

            // Title
            if ( !Strings.isEmptyOrNull(szTitle) )
            {
                TextView viewTitle = new TextView(context);
                // The optional title is shown above the list in white with a dark shadow, so it
                // stays readable on the backdrop.
                viewTitle.setText(Strings.Html(szTitle));
                viewTitle.setTextColor(Color.WHITE);
                viewTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, Metrics.TEXT_SIZE_MEDIUM_LARGE);
                viewTitle.setShadowLayer(1.5f, -1f, +1f, Color.BLACK);
                viewLayout.addView(viewTitle, Views.newLayoutParams_Wrap_Wrap());
            }

            // Scrollview
            final ScrollView scrollView = new ScrollView(context);
            // Rounded white box behind the items, with a larger bottom padding.
            scrollView.setBackgroundResource(R.drawable.box_white_rounded);
            scrollView.setPadding(Metrics.DIPS_08, Metrics.DIPS_08, Metrics.DIPS_08, Metrics.DIPS_15);
            viewLayout.addView(scrollView, Views.newLayoutParams_Wrap_Wrap());

            LinearLayout viewLinksLayout = new LinearLayout(context);
            viewLinksLayout.setOrientation(LinearLayout.VERTICAL);
            viewLinksLayout.setGravity(Gravity.CENTER);
            scrollView.addView(viewLinksLayout, Views.newLayoutParams_Wrap_Wrap());


            // Shared OnClickListener that passes the item's position (tag_collection)
            // and text (tag_structure) to the callback.
            final View.OnClickListener ocl = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Media.visualizeClickEvent(v);
                        // With dont_dismiss true, the dialog stays open after a pick and the
                        // callback can be called again for later taps.
                        if ( !dont_dismiss ) dlgLinks.dismiss();
                        if ( callback != null )
                        {
                            Message message = new Message ();
                            // The (int) cast unboxes the Integer index tag set in the loop below.
                            message.arg1 = (int) v.getTag(R.string.tag_collection);
                            message.obj = v.getTag(R.string.tag_structure);
                            callback.handleMessage ( message );
                        }
                    } catch (Exception e) {
                        ErrorHandler.PrintError(e);
                    }
                }
            };

            // A null aszEntries throws here; the error is logged and null is returned.
            for( int i = 0; i < aszEntries.length; i ++ )
            {
                TextView viewLink = new TextView( context );
                // The raw entry, possibly null, goes into the tag sent as obj; only the displayed
                // text goes through NullToEmpty and Html.
                viewLink.setTag(R.string.tag_structure, aszEntries[i]);
                viewLink.setTag(R.string.tag_collection, i);
                viewLink.setText(Strings.Html(Strings.NullToEmpty(aszEntries[i])));
                viewLink.setTextColor(Color.BLACK);
                viewLink.setTextSize(TypedValue.COMPLEX_UNIT_PX, Metrics.TEXT_SIZE_MEDIUM);

                // The minimum height keeps each row at Metrics.CLICK_SIZE_TWO_THIRDS even for
                // short text.
                viewLink.setMinHeight(Metrics.CLICK_SIZE_TWO_THIRDS);
                viewLink.setGravity(Gravity.CENTER);
                viewLink.setPadding(Metrics.DIPS_15,Metrics.DIPS_05,Metrics.DIPS_15,Metrics.DIPS_05);
                viewLink.setOnClickListener(ocl);
                viewLinksLayout.addView ( viewLink, Views.newLayoutParams_Wrap_Wrap() );

                // Separators go only between items, so n entries get n-1 one-pixel light gray
                // lines.
                if(i < aszEntries.length - 1)
                {
                    View separatorView = new View(context);
                    separatorView.setBackgroundColor(Color.LTGRAY); //Set the Menu Item's seperator color
                    viewLinksLayout.addView(separatorView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,1));
                }
            }

            // Limit the list height to 0.75 of the smallest screen dimension.
            Views.measureView(scrollView);
            // For example, with screenMinDimension at 1080, a list measuring over 810 px is capped
            // at 810; shorter lists keep their measured height.
            if ( scrollView.getMeasuredHeight() > 0.75 * Metrics.screenMinDimension )
                Views.SetHeight ( scrollView, Metrics.screenMinDimension * 0.75f );

            // Content fills the window so the backdrop covers the screen and catches outside taps.
            dlgLinks.setContentView ( viewLayout, Views.newLayoutParams_Match_Match() );
            dlgLinks.setCancelable ( true );
            // show() is posted through Threads.RunOnUI rather than called directly, and the dialog
            // is returned right after posting.
            Threads.RunOnUI(new Runnable() {
                @Override
                public void run() {dlgLinks.show();}
            });
            return dlgLinks;
        }
        catch ( Exception e )
        {
            ErrorHandler.PrintError ( e );
        }
        return null;
    }

    // Made for pop up views that are generally fullscreen and it cannot be
    // assumed that dialog screen is always fullscreen.
    public static void MakeFullscreen(Dialog dialog )
    {
        try
        {
            // Copies the current window attributes so only width and height change, then sets them
            // to Metrics.screenWidth and Metrics.screenHeight. A dialog with no window throws, and
            // the error is logged.
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            lp.copyFrom(dialog.getWindow().getAttributes());
            lp.width = Metrics.screenWidth;
            lp.height = Metrics.screenHeight;
            dialog.getWindow().setAttributes(lp);
        }
        catch ( Exception e )
        {
            ErrorHandler.PrintError ( e );
        }
    }

    /**
     * Generates a flat simple dialog with a singleline text.
     */
    public static Dialog InputDialog(Context context, String szTitle, String szHint, String szInitialContent, Handler.Callback callback )
    {
       // The default input type is InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE.
       return InputDialog( context,  szTitle,  szHint, InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE,  szInitialContent,  callback);
    }

    public static Dialog InputDialog(final Context context, String szTitle, String szHint, int inputType, String szInitialContent, final Handler.Callback callback ) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            if (!Strings.isEmptyOrNull(szTitle)) builder.setTitle(szTitle);

            final EditText view_edit = new EditText(context);
            view_edit.setInputType(inputType);
            // Lines, max lines and single-line mode together keep the field to one row.
            view_edit.setLines(1);
            view_edit.setMaxLines(1);
            view_edit.setSingleLine();
            if (!Strings.isEmptyOrNull(szHint)) view_edit.setHint(szHint);
            if (!Strings.isEmptyOrNull(szInitialContent)) view_edit.setText(szInitialContent);

            builder.setView(view_edit);

            builder.setPositiveButton(R.string.answer_ok,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Empty text puts focus back on the field, shows a toast and returns
                            // without dismissing or calling the callback.
                            if (Strings.isEmptyOrNull(view_edit.getText().toString())) {
                                view_edit.requestFocus();
                                Toasts.Show(R.string.file_chooser_new_file_empty);
                                return;
                            }
                            dialog.dismiss();
                            if (callback != null) {
                                final Message msg = new Message();
                                // The text is read now, so msg.obj is fixed at click time; the
                                // callback itself runs through Threads.RunOnUI.
                                msg.obj = view_edit.getText().toString();
                                Threads.RunOnUI(new Runnable() {
                                    public void run() {
                                        callback.handleMessage(msg);
                                    }
                                });
                            }
                        }
                    });

            builder.setNegativeButton(R.string.answer_cancel,
                    new DialogInterface.OnClickListener() {
                        // Cancel closes without calling the callback.
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Canceled.
                            dialog.dismiss();
                        }
                    });

            // builder.show() creates, shows and returns the AlertDialog in one step.
            return builder.show();
        } catch (Exception e) {
        // Any failure is logged and null is returned.
        ErrorHandler.PrintError(e);}
        return null;
    }

    /**
     * Generates a giant File Explorer dialog
     */
    public static Dialog FileChooser(Context context, Handler.Callback callback )
    {
        // No initial path, so it falls back to LocalFiles.SDCARD_ROOT; there is no extension
        // filter, the New button is hidden, and no title or help text is shown.
        return FileChooser( context, null,  null,  false,  callback, null, null);
    }

    public static Dialog FileChooser(Context context, boolean bEnableNewFile, Handler.Callback callback )
    {
        // Same defaults, with the New button controlled by bEnableNewFile.
        return FileChooser( context, null,  null,  bEnableNewFile,  callback, null, null);
    }

    public static Dialog FileChooser(Context context, boolean bEnableNewFile, int iTitleID, int iHelptextID, Handler.Callback callback )
    {
        // The title and help text ids are resolved through Strings.getString.
        return FileChooser( context, null,  null,  bEnableNewFile,  callback, Strings.getString(iTitleID), Strings.getString(iHelptextID));
    }

    public static Dialog FileChooser(Context context, boolean bEnableNewFile, String szTitle, String szHelptext, Handler.Callback callback )
    {
        // Forwards with no initial path and no extension filter.
        return FileChooser( context, null,  null,  bEnableNewFile,  callback, szTitle, szHelptext );
    }

    public static Dialog FileChooser(final Context context, String szInitialPath, final String szFileExtensionOnly, boolean bEnableNewFile, final Handler.Callback callback, String szTitle, String szHelptext ) {
        try {
            // The keyboard is hidden before the chooser opens.
            Keyboard.HideKeyboard();

            final Dialog this_dialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar);

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            View viewLayout = inflater.inflate(R.layout.dialog_file_chooser, null, false);
            final TextView view_title = viewLayout.findViewById(R.id.dialog_title);
            final TextView view_prompt = viewLayout.findViewById(R.id.dialog_prompt);
            final TextView view_path = viewLayout.findViewById(R.id.dialog_path);
            final View view_progress = viewLayout.findViewById(R.id.dialog_progress);
            final ScrollView view_scroll = viewLayout.findViewById(R.id.dialog_scroll);
            final Button view_new = viewLayout.findViewById(R.id.dialog_new);
            final View view_new_empty = viewLayout.findViewById(R.id.dialog_new_empty);
            final Button view_ok = viewLayout.findViewById(R.id.dialog_ok);
            final Button view_cancel = viewLayout.findViewById(R.id.dialog_cancel);

            // The title row is hidden with GONE when there is no title, so it takes no space.
            if(Strings.isEmptyOrNull(szTitle))
                view_title.setVisibility(View.GONE);
            else
            {
                view_title.setText(szTitle);
                view_title.setVisibility(View.VISIBLE);
            }

            // The help text row follows the same rule.
            if(Strings.isEmptyOrNull(szHelptext))
                view_prompt.setVisibility(View.GONE);
            else
            {
                view_prompt.setText(szHelptext);
                view_prompt.setVisibility(View.VISIBLE);
            }

            view_new.setVisibility(bEnableNewFile ? View.VISIBLE : View.GONE);
            // view_new_empty always mirrors the New button's visibility.
            view_new_empty.setVisibility(view_new.getVisibility());

            // A filter is constructed in order to let dialog show only files with given extention.
            final FilenameFilter filesFilter = Strings.isEmptyOrNull(szFileExtensionOnly) ? null : new FilenameFilter()
            {
                @Override
                public boolean accept(File dir, String file)
                {
                    // The lowercased name is compared with szFileExtensionOnly exactly as given,
                    // so ".txt" matches "NOTES.TXT" but ".TXT" matches nothing, and "txt" without
                    // a dot also matches "mytxt". Directories always pass, so navigation still
                    // works.
                    return file.toLowerCase().endsWith(szFileExtensionOnly) || new File(dir, file).isDirectory();
                }
            };

            File folderInitial = null;
            // An existing file path opens its parent folder. A missing, empty or null path falls
            // back to LocalFiles.SDCARD_ROOT.
            if ( !Strings.isEmptyOrNull(szInitialPath) && new File(szInitialPath).exists() )
            {
                folderInitial = new File(szInitialPath);
                if ( !folderInitial.isDirectory() )
                    folderInitial = folderInitial.getParentFile();
            }
            else
            {
                folderInitial = new File(LocalFiles.SDCARD_ROOT);
            }

            // Single-element arrays hold the current folder and the freshly built list, because
            // the anonymous classes can capture only final locals but must replace these values
            // between scans.
            final File[] folderDir = {folderInitial};
            final LinearLayout[] viewList = new LinearLayout[1];

            // A three-step scan pipeline: [0] shows the path and progress and starts [1] through
            // Threads.RunOnBackground, [1] builds the item views from the folder listing, and [2]
            // swaps them into the scroll view. The slots are filled below, after the listeners
            // that use them; they are read only when a scan runs or a row is clicked.
            final Runnable[] run_scan = new Runnable[3];
            // On click method for simple file, returns the selected File to the callback.
            final View.OnClickListener ocl_file = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Media.visualizeClickEvent(v);
                    final File file = (File) v.getTag(R.string.tag_structure);
                    // Rows without a File tag are ignored.
                    if (file == null) return;
                    // A row named ".." moves up to the parent folder and rescans instead of
                    // returning a result.
                    if (file.getName().equals("..")) {
                        folderDir[0] = folderDir[0].getParentFile();
                        Threads.RunOnUI(run_scan[0]);
                    } else {
                        // Any other file is sent as a File in msg.obj through Threads.RunOnUI, and
                        // the chooser closes.
                        final Message msg = new Message();
                        msg.obj = v.getTag(R.string.tag_structure);
                        if (callback != null) {
                            Threads.RunOnUI(new Runnable() {
                                public void run() {
                                    callback.handleMessage(msg);
                                }
                            });
                        }
                        this_dialog.dismiss();
                    }
                }
            };

            // Folder on click event just receives a new path out of folder name (parent folder included).
            View.OnClickListener ocl_folder = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tag holds the target directory itself, which for the ".." row is the
                    // parent found at scan time, so it becomes the current folder and a rescan
                    // starts.
                    final File file = (File) v.getTag(R.string.tag_structure);
                    folderDir[0] = file;
                    Threads.RunOnUI(run_scan[0]);
                }
            };

            run_scan[0] = new Runnable() { // Show progress bar and state on path.
                @Override
                public void run() {
                    try {
                        view_path.setText(folderDir[0].toString());
                        // The old list is dimmed to 0.2 alpha while the progress view is visible;
                        // run_scan[2] restores full opacity.
                        view_scroll.setAlpha(0.2f);
                        view_progress.setVisibility(View.VISIBLE);
                        Threads.RunOnBackground(run_scan[1]);
                    } catch (Exception e) {
                        ErrorHandler.PrintError(e);
                        this_dialog.dismiss();
                    }
                }
            };

            run_scan[1] = new Runnable() { // Scan files and folders compatible with filter.
                @Override
                public void run() {
                    try {
                        // The new list is built detached and attached only by run_scan[2], so the
                        // visible list is untouched until the scan finishes.
                        viewList[0] = new LinearLayout(context);
                        viewList[0].setOrientation(LinearLayout.VERTICAL);

                        // A ".." row pointing at the parent is added first when the current folder
                        // has an existing parent. At a root, getParentFile is null and no such row
                        // appears.
                        File folder = folderDir[0].getParentFile();
                        if (folder != null && folder.exists()) {
                            TextView view_item = new TextView(context);
                            viewList[0].addView(view_item, Views.newLayoutParams_Match_Wrap());
                            view_item.setTag(R.string.tag_structure, folder);
                            view_item.setText("..");
                            // Important for clickable items, if the item is smaller than click_size...
                            view_item.setMinHeight(Metrics.click_size);
                            view_item.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                            view_item.setCompoundDrawablesWithIntrinsicBounds(R.drawable.folder_up, 0, 0, 0);

                            view_item.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                            view_item.setSingleLine(true);
                            view_item.setMaxLines(1);
                            view_item.setSelected(true);
                            view_item.requestFocus();

                            view_item.setOnClickListener(ocl_folder);
                        }

                        // With a null filter, listFiles returns every entry. It returns null for
                        // an unreadable or non-directory path, which leaves only the ".." row.
                        final File[] files = folderDir[0].listFiles(filesFilter);
                        if (files != null) {
                            // Entries are ordered by LocalFiles.FILE_COMPARATOR before their rows
                            // are created.
                            Arrays.sort(files, LocalFiles.FILE_COMPARATOR);
                            for (File file : files) {
                                // "." entries are skipped.
                                if ( file.getName().equals(".")) continue;
                                TextView view_item = new TextView(context);
                                viewList[0].addView(view_item, Views.newLayoutParams_Match_Wrap());
                                view_item.setTag(R.string.tag_structure, file);
                                view_item.setText(file.getName());
                                view_item.setMinHeight(Metrics.click_size);
                                view_item.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                                view_item.setCompoundDrawablesWithIntrinsicBounds(file.getName().equals("..") ? R.drawable.folder_up : (file.isDirectory() ? R.drawable.folder : R.drawable.file), 0, 0, 0);

                                view_item.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                                view_item.setSingleLine(true);
                                view_item.setMaxLines(1);
                                view_item.setSelected(true);
                                view_item.requestFocus();

                                // Directories navigate and files select.
                                view_item.setOnClickListener(file.isDirectory() ? ocl_folder : ocl_file);
                            }
                        }
                        // When the list is complete, run_scan[2] is handed to Threads.RunOnUI to
                        // show it.
                        Threads.RunOnUI(run_scan[2]);
                    } catch (Exception e) {
                        // Any scan failure is logged and the whole chooser closes.
                        ErrorHandler.PrintError(e);
                        this_dialog.dismiss();
                    }
                }
            };

            run_scan[2] = new Runnable() { // Add all items in scrollview so that the scrollview is filled up.
                @Override
                public void run() {
                    try {
                        // The old list is removed first, because a ScrollView holds only one
                        // direct child.
                        view_scroll.removeAllViews();
                        view_scroll.setAlpha(1f);
                        view_scroll.addView(viewList[0], Views.newLayoutParams_Match_Wrap());
                        view_progress.setVisibility(View.GONE);
                    } catch (Exception e) {
                        ErrorHandler.PrintError(e);
                        this_dialog.dismiss();
                    }
                }
            };

            // Cancel closes the chooser without calling the callback.
            viewLayout.findViewById(R.id.dialog_cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    this_dialog.dismiss();
                }
            });
            view_new.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // New asks for a name through InputDialog and creates an empty file in the
                    // current folder if it does not exist, ignoring any error. It then rescans,
                    // and the chooser stays open.
                    InputDialog(context, context.getString(R.string.file_chooser_new_file), null, null, new Handler.Callback() {
                        public boolean handleMessage(Message msg) {
                            File file = new File(folderDir[0], (String) msg.obj);
                            if (!file.exists()) {
                                try {
                                    new FileOutputStream(file).close();
                                } catch (Exception e) {
                                }
                            }
                            Threads.RunOnUI(run_scan[0]);
                            return true;
                        }
                    });
                }
            });

            // OK only closes the chooser; a result is delivered only by tapping a file row.
            viewLayout.findViewById(R.id.dialog_ok).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    this_dialog.dismiss();
                }
            });
            this_dialog.setContentView(viewLayout);
            // Not cancelable: the back key does not close it, only Cancel, OK or picking a file
            // does.
            this_dialog.setCancelable(false);
            this_dialog.show();

            // The first scan is started after show(), so the dialog appears with its progress view
            // while the folder is listed.
            Threads.RunOnUI(run_scan[0]);

            return this_dialog;
        } catch (Exception e) {
            ErrorHandler.PrintError(e);
        }
        return null;
    }
}
