/*
 * On creation, stores itself as the shared context and initializes the controls library's
 * Application helper. It records the version as versionName and versionCode joined by a dot, then
 * sets the library's Remote connection settings: timeouts, retry wait, a single retry, a limit of
 * 30 threads, session cookies, and no blanket acceptance of SSL certificates.
 */
package com.galneno.scriptrunner.structures;

import android.content.Context;

import com.galneno.controls.statics.Application;
import com.galneno.controls.statics.LocalFiles;

public class ApplicationClass extends Application{

	public static String APPLICATION_VERSION;
	public static boolean DEBUG_MODE;
	public static Context context;


	@Override
	public void onCreate(){
		super.onCreate();
		context = this;
		Application.Initialize(this,DEBUG_MODE);


		// Any failure is ignored, and APPLICATION_VERSION then stays null.
		try{ APPLICATION_VERSION = this.getPackageManager().getPackageInfo(this.getPackageName(),0).versionName+"."+String.valueOf(this.getPackageManager().getPackageInfo(this.getPackageName(),0).versionCode); }catch(Exception e){}
		com.galneno.controls.objects.Remote.FIRST_CONNECTION_TIMEOUT = 3000;
		com.galneno.controls.objects.Remote.CONNECTION_TIMEOUT = 20000;
		com.galneno.controls.objects.Remote.WAIT_FOR_RETRY = 1000L;
		com.galneno.controls.objects.Remote.MAX_RETRIES = 1;
		com.galneno.controls.objects.Remote.setMaxThreads(30);
		com.galneno.controls.objects.Remote.UseSessionCookies = true;
		com.galneno.controls.objects.Remote.accept_all_ssl_certificates = false;
	}

	public static void ExitApplication(){
		// Clears the local file cache by size before asking the library to exit.
		LocalFiles.ClearCacheBySize(0);
		Application.Exit(0L);
	}

}
