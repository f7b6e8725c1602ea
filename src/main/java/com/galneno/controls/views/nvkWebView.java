/*
 * WebView that reads two XML attributes, can be made transparent, swaps its page for an empty one
 * on pause and loads the saved URL again on resume. It copies okhttp3 cookies into the
 * process-wide CookieManager, clears cookies, and offers chainable switches for JavaScript, DOM
 * storage, long press and console logging. When an Events listener is set, input goes through a
 * plain BaseInputConnection, and each key-up is reported after the WebView has handled it.
 */
package com.galneno.controls.views;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.galneno.controls.R;
import com.galneno.controls.statics.Application;
import com.galneno.controls.statics.ErrorHandler;
import com.galneno.controls.statics.Views;

import java.util.List;
import java.util.Map;

public class nvkWebView extends WebView
{
    private Events events;
    public boolean isTransparent = false;
    public boolean alwaysClearCache = false;
    /**
     * Posted to the message queue after each configuration change.
     */
    public Runnable runOnConfigurationChange = null;
    /**
     * Saved by onPause and loaded by each later onResume; it is never cleared.
     */
    private String beforePauseUrl = null;

    /**
     * Skips initializeProperties, so no attributes are read and DOM storage is not switched on
     * here.
     */
    public nvkWebView(Context context)
    {
        super(context);
    }

    public nvkWebView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        initializeProperties(context, attrs);
    }

    public nvkWebView(Context context, AttributeSet attrs, int defStyleAttribute)
    {
        super(context, attrs, defStyleAttribute);

        initializeProperties(context, attrs);
    }

    private void initializeProperties(Context context, AttributeSet attrs)
    {
        // Each attribute defaults to the current field value, false, when absent; the TypedArray
        // is recycled before any other work.
        TypedArray array = context.obtainStyledAttributes(attrs, com.galneno.controls.R.styleable.nvkWebView);

        isTransparent = array.getBoolean(R.styleable.nvkWebView_isTransparent, isTransparent);
        alwaysClearCache = array.getBoolean(R.styleable.nvkWebView_alwaysClearCache, alwaysClearCache);

        array.recycle();

        if (isTransparent)
        {
        // Transparency uses a software layer on HONEYCOMB and later; the background is then
        // removed and given a colour chosen by platform version.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB)
            setLayerType(View.LAYER_TYPE_SOFTWARE,null);

        Views.setBackground(this, null);
        setBackgroundColor(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? 0x01000000 : 0);
        }

        if (alwaysClearCache)
        {
        ClearCache(context);
        }

        // enable web storage by default

        EnableWebStorage();

        // A CookieSyncManager instance is created and synced; any failure is ignored.
        try{CookieSyncManager.createInstance(getContext()).sync();}catch (Exception e){}
    }

    public void SetEvents(Events value)
        {
        this.events = value;
        }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
    }

    public void ClearCache()
    {
    ClearCache(Application.context);
    }

    /**
     * Clears history and form data, each in its own try so that one failure does not skip the
     * other; clearCache is never called.
     */
    public void ClearCache(Context context)
    {
    try{clearHistory();}catch (Exception e) {}
    try{clearFormData();}catch (Exception e) {}
    }

    @Override
    public void onPause()
        {
        // Read before pausing; if getUrl gives null, onResume loads nothing and the empty page
        // remains.
        beforePauseUrl = this.getUrl();

        super.onPause();

        // The displayed page is swapped for an empty document after the base pause.
        loadDataWithBaseURL(null, "<html><body></body></html>","text/html", "utf-8", null);
        }

    @Override
    public void onResume()
        {
        super.onResume();

        // Cookies are synced both before and after the saved URL is loaded; failures are ignored.
        try{CookieSyncManager.createInstance(getContext()).sync();}catch (Exception e){}

        if (beforePauseUrl!=null)
            {
            loadUrl(beforePauseUrl);
            }

        try{CookieSyncManager.createInstance(getContext()).sync();}catch (Exception e){}
        }

    @Override
    protected void onConfigurationChanged(Configuration newConfig)
        {
        super.onConfigurationChanged(newConfig);

        if (runOnConfigurationChange!=null)
            {
            try
                {
                // A delay of 0 still queues the runnable, so it runs only after this callback and
                // the base handling have returned.
                postDelayed(runOnConfigurationChange, 0);
                }
            catch (Exception e)
                {

                }
            }
        }

    /**
     * Only turns transparency on: passing false stores the flag but keeps the current layer type
     * and background. Unlike initializeProperties, the colour is 0 on every version.
     */
    public void setTransparent(boolean transparent)
    {
    isTransparent = transparent;

    if (isTransparent)
    {
    if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB)
        setLayerType(View.LAYER_TYPE_SOFTWARE,null);

    Views.setBackground(this, null);
    setBackgroundColor(0);
    }
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs)
        {
        if (events == null)
            {
            return super.onCreateInputConnection(outAttrs);
            }
        else
            {
            // While a listener is set, a plain BaseInputConnection with fullEditor false replaces
            // the WebView's own connection.
            return new BaseInputConnection( this, false );
            }
        }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
        {
        if (events == null)
            {
            return super.dispatchKeyEvent(event);
            }
        else
            {
            // The WebView handles the key first; the listener sees only ACTION_UP and cannot
            // change the returned result.
            boolean result = super.dispatchKeyEvent(event);

            if (event.getAction() == KeyEvent.ACTION_UP)
                {
                events.KeyUp(event,event.getKeyCode());
                }

            return result;
            }
        }

    public interface Events
        {
        public void KeyUp(KeyEvent event, int keyCode);
        }

    public void SetCookiesFromRemote()
    {
    // Passes whatever Remote.GetAllCookies returns to the matching SetCookies overload.
    SetCookies(com.galneno.controls.objects.Remote.GetAllCookies());
    }
    
    public void SetCookies(List<okhttp3.Cookie> cookies)
        {
        try
            {
            StringBuilder log = new StringBuilder();
            String s;
            CookieManager manager;

            log.append("Setting cookies:\n");

            manager = CookieManager.getInstance();

            // Below API 21 a CookieSyncManager instance has to exist before CookieManager is used.
            if (Build.VERSION.SDK_INT < 21)
                CookieSyncManager.createInstance(this.getContext());

            manager.setAcceptCookie(true);

            for (okhttp3.Cookie cookie : cookies)
                {
                // Example: name a, value 1, domain host, path /, secure only, gives "a=1;
                // domain=host; path=/; secure".
                s = cookie.name() + "=" + cookie.value() + "; "
                        + "domain=" + cookie.domain() + "; "
                        + "path=" + cookie.path()
                        + (cookie.secure() ? "; secure" : "")
                        + (cookie.httpOnly() ? "; httponly" : "");

                // cookie values are left out of the log
                log.append(cookie.name() + "=***; domain=" + cookie.domain() + "; path=" + cookie.path());
                log.append("\n");

               // The bare domain is the URL argument; an exception on any cookie is caught below
               // and ends the loop, and the cookies set before it stay set.
               manager.setCookie(cookie.domain(), s);
                }

            // The log is written at error level, and only in debug mode.
            if (Application.isDebugMode())
                Log.e("WEB_VIEW",log.toString());
            }
        catch (Exception e)
            {
            ErrorHandler.PrintError(e);
            }
        }
    
    public void SetCookies(Map<String,okhttp3.Cookie> cookies)
        {
        try
            {
            StringBuilder log = new StringBuilder();
            String s;
            CookieManager manager;
            okhttp3.Cookie cookie;

            log.append("Setting cookies:\n");

            manager = CookieManager.getInstance();

            if (Build.VERSION.SDK_INT < 21)
                CookieSyncManager.createInstance(this.getContext());

            manager.setAcceptCookie(true);

            // Keys serve only for lookup; a null value throws inside the try and ends the loop.
            for (String key : cookies.keySet())
                {
                cookie = cookies.get(key);

                s = cookie.name() + "=" + cookie.value() + "; "
                    + "domain=" + cookie.domain() + "; "
                    + "path=" + cookie.path()
                    + (cookie.secure() ? "; secure" : "")
                    + (cookie.httpOnly() ? "; httponly" : "");

                // cookie values are left out of the log
                log.append(cookie.name() + "=***; domain=" + cookie.domain() + "; path=" + cookie.path());
                log.append("\n");

                manager.setCookie(cookie.domain(), s);
                }

            if (Application.isDebugMode())
                Log.e("WEB_VIEW",log.toString());
            }
        catch (Exception e)
            {
            ErrorHandler.PrintError(e);
            }
        }

    /**
     * Reads the process-wide CookieManager, so cookies set by any WebView or by SetCookies show up
     * here.
     */
    public String GetCookies(String url)
        {
        CookieManager manager = CookieManager.getInstance();

        return manager.getCookie(url);
        }

    public void ClearContents()
    {
    // Swaps in an empty document; errors are reported, not thrown.
    try{loadDataWithBaseURL(null, "<html></html>","text/html", "utf-8", null);} catch (Exception e){ErrorHandler.PrintError(e);}
    }

    public nvkWebView DisableCopyPaste()
    {
    // Returning true consumes every long press, so the WebView's own long-press handling does not
    // run.
    this.setOnLongClickListener(new OnLongClickListener()
        {
        @Override
        public boolean onLongClick(View p1)
            {
            return true;
            }
        });

        this.setLongClickable(false);
        this.setHapticFeedbackEnabled(false);

        return this;
    }

    public nvkWebView EnableJavascript()
        {
        this.getSettings().setJavaScriptEnabled(true);

        return this;
        }

    public nvkWebView DisableJavascript()
        {
        this.getSettings().setJavaScriptEnabled(false);

        return this;
        }

    public nvkWebView EnableWebStorage()
    {
        this.getSettings().setDomStorageEnabled(true);

        return this;
    }

    public nvkWebView DisableWebStorage()
    {
        this.getSettings().setDomStorageEnabled(false);

        return this;
    }

    public nvkWebView ConsoleToLog()
        {
        // Replaces any WebChromeClient set earlier; each console message is logged at error level
        // and reported as handled.
        this.setWebChromeClient(new WebChromeClient()
            {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage)
                {
                Log.e ("nvkWebView",consoleMessage.message());

                return true;
                }
            });
        
        return this;
        }

    /**
     * Clears cookies for the whole process, not only those of this view.
     */
    public void ClearCookies()
    {
    try
        {
        // API 22 and up calls removeAllCookies with no callback and then flush; older versions go
        // through CookieSyncManager with start, remove, stop and sync.
        if (Build.VERSION.SDK_INT >= 22)
            {
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().flush();
            }
        else
            {
            CookieSyncManager yourCookieSyncManager = CookieSyncManager.createInstance(this.getContext());

            yourCookieSyncManager.startSync();
            CookieManager yourCookieManager = CookieManager.getInstance();

            yourCookieManager.removeAllCookie();
            yourCookieManager.removeSessionCookie();

            yourCookieSyncManager.stopSync();

            yourCookieSyncManager.sync();
            }
        }
    catch (Exception e)
        {
        ErrorHandler.PrintError(e);
        }
    }
}
