/*
 * Holds one user script, with its shell content, trigger, priority and output options, and runs
 * it. Execute starts a background thread that records the start and end times and can post a
 * notification. It runs the content either through the root helper or as a temporary executable
 * file, then passes the result to a result screen, a toast, a file and the Events listener, as
 * configured. ExecuteWithProgressDialog adds a dialog whose elapsed time a main-thread timer
 * refreshes every second. CancelExecution interrupts the thread, destroys the process and closes
 * the dialog. The thread, process, dialog and listener are transient, so storing the script or
 * passing it in an intent leaves them out.
 */
package com.galneno.scriptrunner.structures;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;

import com.galneno.controls.activities.Activity;
import com.galneno.controls.dialogs.MessageBox;
import com.galneno.controls.objects.Json;
import com.galneno.controls.statics.Application;
import com.galneno.controls.statics.Dates;
import com.galneno.controls.statics.ErrorHandler;
import com.galneno.controls.statics.LocalFiles;
import com.galneno.controls.statics.Metrics;
import com.galneno.controls.statics.Root;
import com.galneno.controls.statics.Serializer;
import com.galneno.controls.statics.Strings;
import com.galneno.controls.statics.Threads;
import com.galneno.controls.statics.Toasts;
import com.galneno.controls.statics.Views;
import com.galneno.controls.structures.SerializableRunnable;
import com.galneno.scriptrunner.R;
import com.galneno.scriptrunner.activities.ResultActivity;
import com.galneno.scriptrunner.activities.ScriptActivity;
import com.galneno.scriptrunner.statics.ScriptsList;
import com.eclipsesource.json.JsonObject;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.Serializable;

public class Script implements Serializable{
	private static final long serialVersionUID = 4391040853342481415L;

	public static final String TAG = "Script";
	/**
	 * Each trigger index is a position in the triggers array; e.g. TRIGGER_INDEX_CHARGING, 4,
	 * labels as triggers[4].
	 */
	public static final int TRIGGER_INDEX_NONE				= 0;
	public static final int TRIGGER_INDEX_BOOT				= 1;
	public static final int TRIGGER_INDEX_CONNECTED			= 2;
	public static final int TRIGGER_INDEX_DISCONNECTED		= 3;
	public static final int TRIGGER_INDEX_CHARGING			= 4;
	public static final int TRIGGER_INDEX_DISCHARGING		= 5;
	public static final int TRIGGER_INDEX_APP_INSTALLED		= 6;
	public static final int TRIGGER_INDEX_APP_UNINSTALLED	= 7;

	public long id;
	public String title;
	public String description;
	public String content;
	public String result_file_path;
	public int trigger;
	public boolean as_root;
	public boolean show_notification;
	public boolean show_result;
	public boolean show_toast_result;
	public boolean result_in_file;
	/**
	 * Taken from the static counter on each run that posts a notification, so the run cancels only
	 * its own notification.
	 */
	private int notification_id;
	public int priority;
	public long started;
	public long ended;
	public String duration_str;
	public int font;

	/**
	 * Static, so it is shared by all scripts, never serialized, and starts again at 0 in a new
	 * process.
	 */
	private static int notification_count = 0;
	private transient Thread thread;
	private transient Process process;
	private transient Dialog dialog_executing;
	private transient Events events;
	public interface Events{
		void ExecutionFinished(final String result);
	}
	private static final transient Runtime runtime = Runtime.getRuntime();
	/**
	 * Bound to the main looper, so the timer changes the dialog on the UI thread even though
	 * Execute runs on a background thread.
	 */
	private static final transient Handler handler_timer = new Handler(Looper.getMainLooper());
	/**
	 * Reposts itself every second, and stops once the thread is cleared or interrupted, the start
	 * time is unset, or the dialog is gone or hidden.
	 */
	private final SerializableRunnable run_update_timer = new SerializableRunnable(){
		private static final long serialVersionUID = 7657417132438321750L;
		@Override
		public void run(){
			try{
				handler_timer.removeCallbacksAndMessages(this);
				if(thread==null || thread.isInterrupted()) return;
				if(started<=0L || dialog_executing==null || !dialog_executing.isShowing()) return;

				// Writes into duration_str, which the finished run then overwrites with the final
				// duration.
				duration_str = Dates.GetDuration(started,System.currentTimeMillis(),"HH:mm:ss");
				((TextView)dialog_executing.findViewById(R.id.dialog_message)).setText(Strings.getString(R.string.script_execution_message).replace("#DURATION#",Strings.NullToEmpty(duration_str)));
				handler_timer.postDelayed(this,1000L);

			}catch(Exception e){ ErrorHandler.PrintError(e); }
		}
	};

	/**
	 * The labels are read once, when the class loads, so they keep the locale that was active at
	 * that moment.
	 */
	public static final String[] triggers = new String[]{
		Strings.getString(R.string.script_trigger_none),
		Strings.getString(R.string.script_trigger_boot),
		Strings.getString(R.string.script_trigger_connected),
		Strings.getString(R.string.script_trigger_disconnected),
		Strings.getString(R.string.script_trigger_charging),
		Strings.getString(R.string.script_trigger_discharging),
		Strings.getString(R.string.script_trigger_app_installed),
		Strings.getString(R.string.script_trigger_app_uninstalled)
	};

	public static class ViewHolder{
		public View base;
		public TextView title;
		public View trigger;
		public View as_root;
		public View show_notification;
		public View show_result;
		public View show_toast_result;
		public View result_in_file;
		public View execute;
		public View more;
	}



	public Script(){
	}

	/**
	 * Missing keys take whatever defaults the Json helper returns. notification_id, the timing
	 * fields and duration_str are not read, and font is reset to 0.
	 */
	public Script(final JsonObject object){
		id = Json.asLong(object,"id");
		trigger = Json.asInt(object,"trigger");
		priority = Json.asInt(object,"priority");
		title = Json.asString(object,"title");
		description = Json.asString(object,"description");
		content = Json.asString(object,"content");
		result_file_path = Json.asString(object,"result_file_path");
		as_root = Json.asBoolean(object,"as_root");
		show_notification = Json.asBoolean(object,"show_notification");
		show_result = Json.asBoolean(object,"show_result");
		show_toast_result = Json.asBoolean(object,"show_toast_result");
		result_in_file = Json.asBoolean(object,"result_in_file");
		font = 0;
	}



	public Script SetEvents(Events arg_events){
		events = arg_events;
		return this;
	}

	/**
	 * Copies every non-transient field, id and timing included, but not the thread, process,
	 * dialog or listener, so a run in progress stays tied to this object.
	 */
	public Script CopyFrom(Script script){
		id = script.id;
		title = script.title;
		description = script.description;
		content = script.content;
		result_file_path = script.result_file_path;
		trigger = script.trigger;
		as_root = script.as_root;
		show_notification = script.show_notification;
		show_result = script.show_result;
		show_toast_result = script.show_toast_result;
		result_in_file = script.result_in_file;
		notification_id = script.notification_id;
		priority = script.priority;
		started = script.started;
		ended = script.ended;
		duration_str = script.duration_str;
		font = script.font;
		return this;
	}

	public boolean Edit(final Context context){
		try{
			Intent intent=new Intent(context,ScriptActivity.class);
			// The script travels as a serializable extra, so the activity works on a copy and not
			// on this instance.
			intent.putExtra("script",this);
			context.startActivity(intent);
		}catch(Exception e){
			ErrorHandler.PrintError(e);
			return false;
		}

		return true;
	}

	/**
	 * Null and empty strings count as equal here. description, priority and font are not compared.
	 */
	public boolean HasChanges(Script script){
		if(
			!Strings.NullToEmpty(title).equals(Strings.NullToEmpty(script.title)) ||
			!Strings.NullToEmpty(content).equals(Strings.NullToEmpty(script.content)) ||
			!Strings.NullToEmpty(result_file_path).equals(Strings.NullToEmpty(script.result_file_path)) ||
			!(trigger==script.trigger) ||
			!(as_root==script.as_root) ||
			!(show_notification==script.show_notification) ||
			!(show_result==script.show_result) ||
			!(show_toast_result==script.show_toast_result) ||
			!(result_in_file==script.result_in_file)
		) return true;
		return false;
	}

	public void CancelExecution(){
		// Interrupting does not stop blocking stream reads; destroying the process is what ends a
		// run inside ExecuteAsUser.
		if(thread!=null && !thread.isInterrupted()) try{ thread.interrupt(); }catch(Exception e){}
		if(process!=null) try{ process.destroy(); }catch(Exception e){}
		if(dialog_executing!=null) try{ dialog_executing.dismiss(); }catch(Exception e){}
		// With thread cleared, the timer runnable stops on its next tick.
		thread = null;
		dialog_executing = null;
	}

	public void Execute(){

		// cancel any running execution
		if(thread!=null && !thread.isInterrupted()) try{ thread.interrupt(); }catch(Exception e){}


		// define thread
		final Thread[] threads = new Thread[1];
		// The lambda reaches its own thread through the one-element array, because a lambda cannot
		// read a local variable that is still being assigned.
		threads[0] = new Thread(()->{

			started = System.currentTimeMillis();
			ended = 0L;
			// The first timer tick comes one second after the start, and it only updates anything
			// while a dialog is showing.
			handler_timer.postDelayed(run_update_timer,1000L);


			// try to get NotificationManager
			NotificationManager nm = null;
			try{ nm = (NotificationManager)Application.context.getSystemService(Context.NOTIFICATION_SERVICE); }catch(Exception e){ ErrorHandler.PrintError(e); }
			// This runs on every execution; on API 26 and above, creating a channel with an
			// existing id is accepted by the system.
			if(Build.VERSION.SDK_INT>=26){
				NotificationChannel channel = new NotificationChannel(Script.TAG,Script.TAG,NotificationManager.IMPORTANCE_HIGH);
				((NotificationManager)Application.context.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
			}


			// create execution notification
			if(show_notification && nm!=null) try{
				// e.g. the third run in this process to post a notification gets id 3.
				notification_count++;
				notification_id = notification_count;
				NotificationCompat.Builder builder;
				if(Build.VERSION.SDK_INT>=26) builder = new NotificationCompat.Builder(Application.context,Application.context.getPackageName());
				else builder = new NotificationCompat.Builder(Application.context,Strings.getString(R.string.app_name));
				// setChannelId replaces the id given to the builder with the channel created
				// above; the indeterminate progress bar shows while the script runs.
				builder.setChannelId(Script.TAG)
					.setSmallIcon(R.drawable.notification_icon)
					.setLargeIcon(BitmapFactory.decodeResource(Application.context.getResources(),R.drawable.ic_launcher_web))
					.setContentTitle(Html.fromHtml(title))
					.setContentText(Strings.getString(R.string.script_executing).replace("#SCRIPT#",title))
					.setTicker(Strings.getString(R.string.app_name))
					.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
					.setProgress(0,0,true)
					.setAutoCancel(true);
				nm.notify(notification_id,builder.build());
			}catch(Exception e){ ErrorHandler.PrintError(e);	}



			// execute script
			String result;
			try{
				// A null result becomes an empty string, so the outputs below never get null.
				result = Strings.NullToEmpty(as_root ? ExecuteAsRoot() : ExecuteAsUser());
				ended = System.currentTimeMillis();
				duration_str = Dates.GetDuration(started,ended,"HH:mm:ss");
				// A cancelled run shows no result, writes no file and skips the listener; it only
				// cancels its notification. The interrupt flag can still be seen here because
				// ExecuteAsUser sets it again after catching InterruptedException.
				if(threads[0].isInterrupted()){
					threads[0] = null;
					try{ nm.cancel(notification_id); }catch(Exception e){ ErrorHandler.PrintError(e); }
					return;
				}
				if(show_result) ShowResult(result);
				if(show_toast_result) ShowToastResult(result);
				if(result_in_file && !Strings.isEmptyOrNull(result_file_path)) SaveResultToFile(result);
			}catch(Exception e){
				// A thrown error becomes a result message and goes to the same outputs as a normal
				// result.
				result = Strings.getString(R.string.script_error).replace("#SCRIPT#",title).replace("#ERROR#",ErrorHandler.PrintError(e));
				if(show_result) ShowResult(result);
				if(show_toast_result) ShowToastResult(result);
				if(result_in_file && !Strings.isEmptyOrNull(result_file_path)) SaveResultToFile(result);
			}

			// close notification
			if(show_notification && nm!=null) try{ nm.cancel(notification_id); }catch(Exception e){ ErrorHandler.PrintError(e); }
			// The listener is called on this background thread, not on the UI thread.
			if(events!=null) events.ExecutionFinished(result);


			// dismiss dialog
			if(dialog_executing!=null) try{ dialog_executing.dismiss(); }catch(Exception e){}
			dialog_executing = null;

			// cancel script thread
			threads[0] = null;
			thread = null;
		});
		// The field is set before the thread starts, so CancelExecution can reach it from the
		// first moment.
		thread = threads[0];
		Threads.RunOnBackground(thread);
	}

	public void ExecuteWithProgressDialog(final Context context){
		// Closes any earlier dialog first; with a null context, the script neither shows a dialog
		// nor runs.
		if(dialog_executing!=null) try{ dialog_executing.dismiss(); }catch(Exception e){}
		if(context==null) return;

		try{
			dialog_executing = new Dialog(context,android.R.style.Theme_Translucent_NoTitleBar);
			View view = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_execution,null,false);
			((TextView)view.findViewById(R.id.dialog_title)).setText(Strings.getString(R.string.script_execution_title).replace("#SCRIPT#",Strings.NullToEmpty(title)));
			((TextView)view.findViewById(R.id.dialog_message)).setText(Strings.getString(R.string.script_execution_message).replace("#DURATION#","..."));
			view.findViewById(R.id.dialog_cancel).setOnClickListener((v)->CancelExecution());
			// The box takes 70% of the smaller screen dimension; e.g. 720 gives 504.
			Views.setWidth(view.findViewById(R.id.dialog_box),Metrics.screenMinDimension*0.7f);
			dialog_executing.setContentView(view);
			// The back key cannot close it, so from the dialog the cancel button, which calls
			// CancelExecution, is the way to stop the run.
			dialog_executing.setCancelable(false);
			dialog_executing.show();
		}catch(Exception e){ ErrorHandler.PrintError(e); }

		// The run starts even if building the dialog threw.
		Execute();
	}

	private void ShowToastResult(String result){
		// An empty result shows a fixed message; otherwise each <br> in the HtmlSafe text becomes
		// a newline.
		Toasts.Show(Strings.isEmptyOrNull(result) ? Strings.getString(R.string.script_result_empty) : Strings.HtmlSafe(result).replace("<br>","\n"));
	}

	private void ShowResult(String result){
		if(!show_result) return;
		try{
			// create intent for showing result
			Intent intent = new Intent(Application.context,ResultActivity.class);
			// The script is sent as a string built by the same Serializer that ScriptsList uses
			// for storage.
			intent.putExtra("script",Serializer.ObjectToString(this));
			intent.putExtra("result",result);
			intent.putExtra("font",font);
			intent.putExtra("times",Strings.getString(R.string.script_times)
				.replace("#STARTED#",""+Dates.MillisecondsToString(started))
				.replace("#ENDED#",""+Dates.MillisecondsToString(ended))
				.replace("#DURATION#",""+Strings.NullToEmpty(duration_str)));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			// generate new intent
			PendingIntent pending_intent = PendingIntent.getActivity(Application.context,0,intent,intent.getFlags());

			// get alarm manager and set alarm to show the result
			AlarmManager am = ((AlarmManager)Application.context.getSystemService(Context.ALARM_SERVICE));
			// The activity opens through an RTC alarm 100 ms ahead instead of a direct
			// startActivity from this background thread. An RTC alarm does not wake the device, so
			// on a sleeping device it is delivered at the next wake.
			if(am!=null) am.set(AlarmManager.RTC,System.currentTimeMillis()+100,pending_intent);
		}catch(Exception e){ ErrorHandler.PrintError(e); }
	}

	private void SaveResultToFile(String result){
		if(!result_in_file || Strings.isEmptyOrNull(result_file_path)) return;
		try{ LocalFiles.WriteStringToFile(new File(result_file_path),result); }catch(Exception e){ ErrorHandler.PrintError(e); }
	}

	private String ExecuteAsRoot(){
		try{
			// Root.Shell receives the whole content. When it throws, the exception is returned as
			// the result text, using its cause when there is one.
			return Root.Shell(content);
		}catch(Exception e){
			return e.getCause()!=null ? e.getCause().toString() : ErrorHandler.PrintError(e);
		}
	}

	private String ExecuteAsUser(){

		// get temp file
		File file = new File(LocalFiles.FilesDirectory+id);

		try{
			// Empty or null content returns an empty result without creating a file or a process.
			if(Strings.isEmptyOrNull(content)) return "";

			// write content to file
			LocalFiles.WriteStringToFile(file,content+(!content.endsWith("\n") ? "\n" : ""));

			// set execute permission of the file
			runtime.exec("chmod 755 "+file).waitFor();

			// get process to execute script
			process = runtime.exec(file.toString());
			// Besides the file being run, each content line is also written to the process's
			// standard input, followed by exit. Write failures are ignored, e.g. when the process
			// has already closed its input.
			DataOutputStream os = new DataOutputStream(process.getOutputStream());
			try{
				for(String item : content.split("\n")) os.writeBytes(item+"\n");
				os.writeBytes("exit\n");
				os.flush();
				os.close();
			}catch(Exception e){}

			// read output
			BufferedReader output_reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			// Standard error is drained on a second thread, so a process that fills its error pipe
			// cannot block while this thread reads standard output.
			BufferedReader errors_reader = new BufferedReader(new InputStreamReader(process.getErrorStream()));
			String line; StringBuilder output = new StringBuilder();
			StringBuilder errors = new StringBuilder();
			Thread errors_thread = new Thread(()->{
				try{ String error; while((error=errors_reader.readLine())!=null) errors.append(error+"\n"); }catch(Exception e){ ErrorHandler.PrintError(e); }
			});
			errors_thread.start();
			while((line=output_reader.readLine())!=null) output.append(line+"\n");
			// Joining before the append puts all error lines after all output lines; e.g. output
			// "a" and error "b" give "a\nb\n".
			errors_thread.join();
			output.append(errors);
			// Waiting only after both streams have ended keeps a process stuck on a full pipe from
			// stalling this wait.
			process.waitFor();

			if(!Strings.isEmptyOrNull(output.toString())) Log.e("EXECUTION OUTPUT",output.toString());
			try{ process.destroy(); }catch(Exception e){}
			// The temporary file is removed on both the normal and the failing path.
			file.delete();
			return output.toString();

		}catch(Exception e){
			// a cancelled run stops its process and stays marked as cancelled
			if(process!=null) process.destroy();
			if(e instanceof InterruptedException) Thread.currentThread().interrupt();
			file.delete();
			return e.getCause()!=null ? e.getCause().toString() : ErrorHandler.PrintError(e);
		}

	}

	/**
	 * Only the yes button removes this script through ScriptsList and then runs onAfterDelete on
	 * the UI thread. The context is cast to the library's Activity; a failed cast is only logged.
	 */
	public void ConfirmDelete(final Context context,final Runnable onAfterDelete){
		try{
			new MessageBox((Activity)context,context.getString(R.string.main_script_title),null,null).SetMessageHtml(context.getString(R.string.main_script_delete).replace("#SCRIPT#",Strings.NullToEmpty(title)))
				.SetNegativeButton(Strings.getString(R.string.answer_no),null)
				.SetPositiveButton(Strings.getString(R.string.answer_yes),()->{
					ScriptsList.RemoveScript(this);
					if(onAfterDelete!=null) Threads.RunOnUI(onAfterDelete);
				});
		}catch(Exception e){
			ErrorHandler.PrintError(e);
		}
	}
}
