/*
 * Builds a full-screen dialog from the cmn_dialog_message layout, with an HTML title and message,
 * an optional close button, and up to three buttons (negative, neutral, positive), each with text,
 * an icon, an action and a dismiss flag. Every constructor runs Initialize, which inflates the
 * layout, sets the side margins and wires the close button to cancel(). The setters only store
 * values in fields and return this for chaining. Refresh hands a Runnable to Threads.RunOnUI that
 * binds all views from those fields and calls show() the first time. Setters therefore take effect
 * only on the next Refresh. When a button is tapped, the dialog is dismissed first and that
 * button's action runs after it.
 */
package com.galneno.controls.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.galneno.controls.R;
import com.galneno.controls.statics.Application;
import com.galneno.controls.statics.ErrorHandler;
import com.galneno.controls.statics.Metrics;
import com.galneno.controls.statics.Strings;
import com.galneno.controls.statics.Threads;
import com.galneno.controls.statics.Views;

public class MessageDialog extends Dialog
{
	/**
	 * Title, message and button texts are passed through Strings.Html when bound; a null or empty
	 * title also hides the title view.
	 */
	private String title, message;
	private String negative_text, neutral_text, positive_text;
	/**
	 * Drawable resource ids for the button icons; 0 hides the icon view.
	 */
	private int negative_icon, neutral_icon, positive_icon;
	private Runnable positive_action, negative_action, neutral_action;
	/**
	 * All three default to true, so a button closes the dialog unless a setter passes false.
	 */
	private boolean positive_dismiss = true, neutral_dismiss = true, negative_dismiss = true;
	/**
	 * Defaults to false. It controls only the close button and the title padding in Refresh.
	 */
	private boolean is_cancelable;

	public MessageDialog(Context context)
	{
		// The translucent no-title theme is the default for every constructor except the theme and
		// cancelable ones.
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
		Initialize(context);
	}

	// MARK: CONSTRUCTORS

	public MessageDialog(Context context, int theme)
	{
		super(context, theme);
		Initialize(context);
	}

	public MessageDialog(Context context, String title, String message)
	{
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
		Initialize(context);

		this.SetTitle(title).SetMessage(message);
	}

	public MessageDialog(Context context, String title, String message, Runnable positive_action)
	{
		super(context, android.R.style.Theme_Translucent_NoTitleBar);

		// Only the action is stored here, with no positive text. Refresh hides a button whose text
		// is empty, so this action cannot be reached until SetPositiveButton supplies text.
		this.positive_action = positive_action;
		Initialize(context);

		this.SetTitle(title).SetMessage(message);
	}

	protected MessageDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancel_listener)
	{
		// The cancelable flag reaches only the base Dialog. is_cancelable stays false, so the
		// close button stays hidden unless SetCancelable(true) is called.
		super(context, cancelable, cancel_listener);
		Initialize(context);
	}

	// MARK: PUBLIC METHODS

	private void Initialize(Context context)
	{
		try
		{
			// The no-title feature must be requested before setContentView, because Android
			// rejects window feature requests once content has been added.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.cmn_dialog_message);

			final View frame_layout = findViewById(R.id.dialog_box);
			final View close_button = findViewById(R.id.dialog_close);

			// The same margin goes on each side: 5% of the smaller screen dimension when the width
			// is at most 320dp, else 15%. For example, a minimum dimension of 1080 at 411dp gives
			// 162 per side; at 320dp it gives 54.
			final int MARGIN = (int) (Metrics.screenMinDimension * ((Metrics.screenWidthDp <= 320 ? 0.05f : 0.15f)));
			Views.setMargin(frame_layout, MARGIN, 0, MARGIN, 0);

			close_button.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					try
					{
						// cancel() goes through the Dialog cancel path, so an OnCancelListener
						// fires. Button taps use dismiss() instead.
						MessageDialog.this.cancel();
					}
					catch (Exception ignored)
					{
					}
				}
			});
		}
		catch (Exception ex)
		{
			// A failure here is only reported, so Refresh may later find views missing and report
			// its own error.
			ErrorHandler.PrintError(ex);
		}
	}

	public void Refresh()
	{
		// All binding happens inside this Runnable, and any exception is caught and reported. A
		// failed Refresh leaves the dialog as it was.
		Threads.RunOnUI(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					View frame_layout = MessageDialog.this.findViewById(R.id.dialog_box);
					View close_button = MessageDialog.this.findViewById(R.id.dialog_close);
					TextView title_view = MessageDialog.this.findViewById(R.id.dialog_title);
					TextView message_view = MessageDialog.this.findViewById(R.id.dialog_message);

					View negative_button_view = MessageDialog.this.findViewById(R.id.dialog_button_negative);
					View neutral_button_view = MessageDialog.this.findViewById(R.id.dialog_button_neutral);
					View positive_button_view = MessageDialog.this.findViewById(R.id.dialog_button_positive);

					TextView negative_text_view = MessageDialog.this.findViewById(R.id.dialog_button_negative_text);
					TextView neutral_text_view = MessageDialog.this.findViewById(R.id.dialog_button_neutral_text);
					TextView positive_text_view = MessageDialog.this.findViewById(R.id.dialog_button_positive_text);

					ImageView negative_icon_view = MessageDialog.this.findViewById(R.id.dialog_button_negative_icon);
					ImageView neutral_icon_view = MessageDialog.this.findViewById(R.id.dialog_button_neutral_icon);
					ImageView positive_icon_view = MessageDialog.this.findViewById(R.id.dialog_button_positive_icon);

					View negative_space = MessageDialog.this.findViewById(R.id.dialog_space_after_negative);
					View neutral_space = MessageDialog.this.findViewById(R.id.dialog_space_after_neutral);

					// When the close button shows, the title gets this padding on both left and
					// right, so the title stays centered and clear of the button.
					final int IMAGE_CLICK_SIZE = (int) Application.context.getResources().getDimension(R.dimen.image_click_size);
					// Buttons use dismiss(), not cancel(), so they never trigger the cancel
					// listener.
					final Runnable DISMISS = new Runnable()
					{
						@Override
						public void run()
						{
							MessageDialog.this.dismiss();
						}
					};

					close_button.setVisibility(MessageDialog.this.is_cancelable ? View.VISIBLE : View.GONE);

					title_view.setText(Strings.isEmptyOrNull(MessageDialog.this.title) ? null : Strings.Html(MessageDialog.this.title));
					title_view.setVisibility(Strings.isEmptyOrNull(MessageDialog.this.title) ? View.GONE : View.VISIBLE);
					title_view.setPadding(MessageDialog.this.is_cancelable ? IMAGE_CLICK_SIZE : 0, 0, MessageDialog.this.is_cancelable ? IMAGE_CLICK_SIZE : 0, 0);
					// Unlike the title, the message view is never hidden; an empty message just
					// leaves it with no text.
					message_view.setText(Strings.isEmptyOrNull(MessageDialog.this.message) ? null : Strings.Html(MessageDialog.this.message));

					negative_button_view.setVisibility(Strings.isEmptyOrNull(MessageDialog.this.negative_text) ? View.GONE : View.VISIBLE);
					negative_text_view.setText(Strings.isEmptyOrNull(MessageDialog.this.negative_text) ? null : Strings.Html(MessageDialog.this.negative_text));
					// With no action and dismiss turned off, the listener is removed, so a visible
					// button does nothing when tapped. Otherwise the dialog is dismissed before
					// the action runs, so the action can open another dialog.
					negative_button_view.setOnClickListener(MessageDialog.this.negative_action == null && !MessageDialog.this.negative_dismiss ? null : new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							if (MessageDialog.this.negative_dismiss)
								DISMISS.run();

							if (MessageDialog.this.negative_action != null)
								MessageDialog.this.negative_action.run();
						}
					});
					negative_icon_view.setImageResource(MessageDialog.this.negative_icon);
					// Icon id 0 means no icon; any other id is shown.
					negative_icon_view.setVisibility(MessageDialog.this.negative_icon == 0 ? View.GONE : View.VISIBLE);

					neutral_button_view.setVisibility(Strings.isEmptyOrNull(MessageDialog.this.neutral_text) ? View.GONE : View.VISIBLE);
					neutral_text_view.setText(Strings.isEmptyOrNull(MessageDialog.this.neutral_text) ? null : Strings.Html(MessageDialog.this.neutral_text));
					neutral_button_view.setOnClickListener(MessageDialog.this.neutral_action == null && !MessageDialog.this.neutral_dismiss ? null : new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							if (MessageDialog.this.neutral_dismiss)
								DISMISS.run();

							if (MessageDialog.this.neutral_action != null)
								MessageDialog.this.neutral_action.run();
						}
					});
					neutral_icon_view.setImageResource(MessageDialog.this.neutral_icon);
					neutral_icon_view.setVisibility(MessageDialog.this.neutral_icon == 0 ? View.GONE : View.VISIBLE);

					positive_button_view.setVisibility(Strings.isEmptyOrNull(MessageDialog.this.positive_text) ? View.GONE : View.VISIBLE);
					positive_text_view.setText(Strings.isEmptyOrNull(MessageDialog.this.positive_text) ? null : Strings.Html(MessageDialog.this.positive_text));
					positive_button_view.setOnClickListener(MessageDialog.this.positive_action == null && !MessageDialog.this.positive_dismiss ? null : new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							if (MessageDialog.this.positive_dismiss)
								DISMISS.run();

							if (MessageDialog.this.positive_action != null)
								MessageDialog.this.positive_action.run();
						}
					});
					positive_icon_view.setImageResource(MessageDialog.this.positive_icon);
					positive_icon_view.setVisibility(MessageDialog.this.positive_icon == 0 ? View.GONE : View.VISIBLE);

					// Each spacer copies the visibility of the button before it, so a hidden
					// button leaves no stray gap.
					negative_space.setVisibility(negative_button_view.getVisibility());
					neutral_space.setVisibility(neutral_button_view.getVisibility());

					// show() runs only the first time. Later Refresh calls just rebind the views
					// of the dialog already on screen.
					if (!isShowing())
					{
						show();
						Window window = getWindow();

						if (window != null)
						{
							// The window size is set from Metrics after show(), so the translucent
							// layer covers the whole screen.
							window.getAttributes().width = Metrics.screenWidth;
							window.getAttributes().height = Metrics.screenHeight;
						}
					}
				}
				catch (Exception ex)
				{
					ErrorHandler.PrintError(ex);
				}
			}
		});
	}

	// MARK: SETTERS

	public MessageDialog SetTitle(int string_id)
	{
		// Resolves the string resource through Strings.getString and then stores it like a plain
		// title.
		return SetTitle(Strings.getString(string_id));
	}

	public MessageDialog SetTitle(String title)
	{
		this.title = title;
		return this;
	}

	public MessageDialog SetMessage(int string_id)
	{
		// Resolves the string resource through Strings.getString and then stores it like a plain
		// message.
		return SetMessage(Strings.getString(string_id));
	}

	public MessageDialog SetMessage(String message)
	{
		this.message = message;
		return this;
	}

	public MessageDialog SetNegativeButton(String text)
	{
		// The shorter overloads keep this button's current icon, action and dismiss flag. For
		// example, SetNegativeButton("No") after SetNegativeButton("Cancel", icon, act, false)
		// keeps icon, act and false.
		return this.SetNegativeButton(text, this.negative_icon, this.negative_action, this.negative_dismiss);
	}

	public MessageDialog SetNegativeButton(String text, Runnable action)
	{
		return this.SetNegativeButton(text, this.negative_icon, action, this.negative_dismiss);
	}

	public MessageDialog SetNegativeButton(String text, int icon)
	{
		return this.SetNegativeButton(text, icon, this.negative_action, this.negative_dismiss);
	}

	public MessageDialog SetNegativeButton(String text, int icon, Runnable action)
	{
		return this.SetNegativeButton(text, icon, action, this.negative_dismiss);
	}

	/**
	 * A null or empty text hides the button at the next Refresh, even if an action is set.
	 */
	public MessageDialog SetNegativeButton(String text, int icon, Runnable action, boolean dismiss)
	{
		this.negative_text = text;
		this.negative_icon = icon;
		this.negative_action = action;
		this.negative_dismiss = dismiss;
		return this;
	}

	public MessageDialog SetNeutralButton(String text)
	{
		// Same rules as the negative overloads: values that are not passed keep their current
		// settings.
		return this.SetNeutralButton(text, this.neutral_icon, this.neutral_action, this.neutral_dismiss);
	}

	public MessageDialog SetNeutralButton(String text, Runnable action)
	{
		return this.SetNeutralButton(text, this.neutral_icon, action, this.neutral_dismiss);
	}

	public MessageDialog SetNeutralButton(String text, int icon)
	{
		return this.SetNeutralButton(text, icon, this.neutral_action, this.neutral_dismiss);
	}

	public MessageDialog SetNeutralButton(String text, int icon, Runnable action)
	{
		return this.SetNeutralButton(text, icon, action, this.neutral_dismiss);
	}

	/**
	 * Full neutral setter; empty text hides the button, and dismiss=false keeps the dialog open
	 * after a tap.
	 */
	public MessageDialog SetNeutralButton(String text, int icon, Runnable action, boolean dismiss)
	{
		this.neutral_text = text;
		this.neutral_icon = icon;
		this.neutral_action = action;
		this.neutral_dismiss = dismiss;
		return this;
	}

	public MessageDialog SetPositiveButton(String text)
	{
		// Same rules as the negative overloads: values that are not passed keep their current
		// settings.
		return this.SetPositiveButton(text, this.positive_icon, this.positive_action, this.positive_dismiss);
	}

	public MessageDialog SetPositiveButton(String text, Runnable action)
	{
		return this.SetPositiveButton(text, this.positive_icon, action, this.positive_dismiss);
	}

	public MessageDialog SetPositiveButton(String text, int icon)
	{
		return this.SetPositiveButton(text, icon, this.positive_action, this.positive_dismiss);
	}

	public MessageDialog SetPositiveButton(String text, int icon, Runnable action)
	{
		return this.SetPositiveButton(text, icon, action, this.positive_dismiss);
	}

	/**
	 * Full positive setter. It replaces an action given to the four-argument constructor.
	 */
	public MessageDialog SetPositiveButton(String text, int icon, Runnable action, boolean dismiss)
	{
		this.positive_text = text;
		this.positive_icon = icon;
		this.positive_action = action;
		this.positive_dismiss = dismiss;
		return this;
	}

	public MessageDialog SetCancelable(boolean is_cancelable)
	{
		// Only the field is set; the base Dialog's own setCancelable is not called.
		this.is_cancelable = is_cancelable;
		return this;
	}
}
