/*
 * Turns exceptions into log text and posts error reports to a configurable endpoint. ErrorString
 * and getMethodStack build the text, PrintError logs it with Log.e, and the PostError overloads
 * fill in defaults (no wait, no file data, no extra args) before the four-argument version logs,
 * builds request parameters and sends them through Remote. Posting does nothing while ERROR_URL is
 * empty. Stack text keeps only frames whose class name contains the package name from
 * Application.context, unless none do.
 */
package com.galneno.controls.statics;

import android.os.Build;
import android.util.Log;

import com.galneno.controls.objects.Remote;

import java.util.Map;

public class ErrorHandler {
	public static final String TAG = "ERROR_HANDLER";
	/**
	 * Empty disables both posting methods. It must be set before PostError or
	 * PostApplicationUnhandledError can send anything.
	 */
	public static String ERROR_URL = "";

    /*
        To report crashes, set a default uncaught exception handler in the main activity
        that calls ErrorHandler.PostApplicationUnhandledError(e, null).
     */
	public static String ErrorString(final Exception e) {
		// Produces four labelled parts: class, cause, message and toString. The class line ends
		// with a newline only when a name is present.
		if(e == null) return "";
		
		String error = "";
		
		error += "Class: " +
                (e.getClass() == null ? "" : e.getClass().getName()==null ? "" : (e.getClass().getName()+"\n"));
		error += "Cause: " + (e.getCause()==null ? "" : e.getCause().toString()) + "\n";
		error += "Message: " + (e.getMessage()==null ? "" : e.getMessage()) +"\n" ;
		error += "toString: " + e.toString();
		
		return error;
	}
	
	public static String ErrorString(final Throwable e) {
		if(e == null) return "";
		
		String error = "";
		
		error += "Class: " +
                (e.getClass() == null ? "" : e.getClass().getName()==null ? "" : (e.getClass().getName()+"\n"));
		error += "Cause: " + (e.getCause()==null ? "" : e.getCause().toString()) + "\n";
		error += "Message: " + (e.getMessage()==null ? "" : e.getMessage()) +"\n" ;
		error += "toString: " + e.toString();
		
		return error;
	}
	
	public static String[] getMethodStack(final Exception e) {
		return getMethodStack(e,false);
	}

	public static String[] getMethodStack(final Exception e, final boolean printEverything) {
		String stack = "";
		String stackFlat = "";
		final String packageName = Application.context.getPackageName();
		
		final StringBuilder stackSb = new StringBuilder();
		
		// Walks from the outermost frame inward, so stackFlat ends holding the innermost matching
		// frame. stack lists every matching frame as "Class.method (File:line)", and an exception
		// while reading a frame stops the walk. When called with printEverything true, the empty
		// check below cannot recurse again.
		for(int i=e.getStackTrace().length-1 ; i >= 0 ; i--) {
			final StackTraceElement ste = e.getStackTrace()[i];
			try {
				if(printEverything || ste.getClassName().contains(packageName)) {
					stackSb.append("\n -> ");
					stackSb.append(ste.getClassName() + "." + ste.getMethodName());
					stackSb.append(" (" + Strings.NullToEmpty(ste.getFileName())+":"+Integer.toString(ste.getLineNumber()) + ")");

					stackFlat = ste.getClassName() + "." + ste.getMethodName() + " (" + Strings.NullToEmpty(ste.getFileName()) + ":" + Integer.toString(ste.getLineNumber()) + ")";
				}
				
			}catch(final Exception e1) {break;}
		}
		
		// nothing from the app's own package, so fall back to the full stack
		if(!printEverything && stackSb.toString().equals("")) {
			return getMethodStack(e, true);
		}
		
		// Element 0 is the multi-line stack followed by the exception's toString; element 1 is the
		// single innermost frame.
		stackSb.append("\n" + e.toString()); 
		
		stack = stackSb.toString();

        return new String[] {stack,stackFlat};
	}
	
	public static String PrintError(final Exception e) {
		String error;
        try {
            error = "##### ERROR HANDLER - START #####" + getMethodStack(e)[0] + "\n" + ErrorString(e) + "\n##### ERROR HANDLER - END #####";
        }catch (final Exception ex) {
            // If building the stack text throws, for example when Application.context is not
            // ready, the log still gets ErrorString without the stack.
            error = "Unable to find method" + "\n" + ErrorString(e);
        }

		Log.e(TAG, error);
		
		return error;
	} 
	
	public static void PostError(final Exception e) {
		PostError(e,null);
	}
	
	public static void PostError(final Exception e, String assets_file_data) {
		PostError(e,false,assets_file_data);
	}

	public static void PostError(final Exception e, boolean wait) {
		PostError(e,wait,null);
	}

	public static void PostError(final Exception e, boolean wait, String assets_file_data) {
		PostError(e,wait,assets_file_data,null);
	}

	public static void PostError(final Exception e, boolean wait, String assets_file_data, Map<String, String> args) {
		// Returns early, logging a note, when ERROR_URL is empty or e is null; otherwise the error
		// is always logged locally before sending.
		if(Strings.isEmptyOrNull(ERROR_URL)) {
			Log.e(TAG, "No ERROR_URL is set.");
			return;
		}
		
		if(e == null) {
			Log.e(TAG, "No Exception e is set.");
			return;
		}

        PrintError(e);

        try {
            String[] methodStack = getMethodStack(e);

            String stack = methodStack[0];
            String error_sub = methodStack[1];

            Network.AllowNetworkOnMainThread();

            // A non-empty map passed by the caller is written into directly, so the entries added
            // below remain in the caller's map.
            if (args==null || args.size()==0)
                args = Remote.GetDefaultNameValuePairs();

            args.put("device", android.os.Build.DEVICE + " " + android.os.Build.MODEL + " " + android.os.Build.PRODUCT);
            args.put("error_sub", error_sub);
            args.put("error_message", e.toString());
            args.put("stack", stack);
            if (!Strings.isEmptyOrNull(assets_file_data))
                args.put("file_data", Strings.ReplaceTagsWithEntities(assets_file_data));

            // wait true sends with Remote.GetRemoteData; false starts
            // Remote.GetServerResponse_Async with no completion callback. Any failure while
            // building or sending is only logged.
            if (wait) {
                Remote.GetRemoteData(ERROR_URL, args);
            } else {
                final Remote remote = new Remote();
                remote.GetServerResponse_Async(ERROR_URL, args, (Runnable) null);
            }
        }catch (final Exception ex) {
            PrintError(ex);
        }
	}

    /**
     * Walks from the innermost frame, so error_sub is the first app-package frame found. This path
     * always sends synchronously, adds the SDK version, and does not call PrintError on the
     * original error.
     */
    public static void PostApplicationUnhandledError(final Throwable e, Map<String, String> args) {
        if(Strings.isEmptyOrNull(ERROR_URL)) {
            Log.e(TAG, "No ERROR_URL is set.");
            return;
        }

        try {
            final StringBuilder sb = new StringBuilder();

            String error_sub = "";
            final String packageName = Application.context.getPackageName();
            StackTraceElement[] stackTrace = e.getStackTrace();
            for(int i=0 ; i<stackTrace.length ; i++) {
                if(stackTrace[i] != null && stackTrace[i].getClassName().contains(packageName)) {
                    sb.append("\n -> ");
                    sb.append(stackTrace[i].getClassName() + "." + stackTrace[i].getMethodName());
                    sb.append(" line: " + stackTrace[i].getLineNumber());

                    if (error_sub.equals("")) error_sub = stackTrace[i].getClassName() + "." + stackTrace[i].getMethodName() + " line: " + stackTrace[i].getLineNumber();
                }
            }

            String stack = sb.toString();

            if (args==null || args.size()==0)
                args = Remote.GetDefaultNameValuePairs();

            args.put("os_version", String.valueOf(android.os.Build.VERSION.SDK_INT));
            args.put("device", android.os.Build.DEVICE + " " + android.os.Build.MODEL + " " + android.os.Build.PRODUCT);
            args.put("error_sub", error_sub);
            args.put("error_message", e.toString());
            args.put("stack", stack);

            Network.AllowNetworkOnMainThread();

            Remote.GetRemoteData(ERROR_URL, args);

            Log.e(TAG, "Log sent");
        }catch (final Exception ex) {
            PrintError(ex);
        }
    }

}
