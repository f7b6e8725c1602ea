/*
 * Builds a full-screen translucent dialog from a layout with a title, a scrollable message, an
 * optional content area and up to three buttons, and asks for it to be shown from the constructor.
 * The constructor inflates and sizes the view and wires default button handlers. The chained
 * setters then relabel, restyle or rewire parts of that same view and return the box so calls can
 * follow each other. Most view changes are posted through Threads.RunOnUI. Dismiss closes the
 * dialog and drops both references, after which the setters leave the box unchanged.
 */
package com.galneno.controls.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galneno.controls.R;
import com.galneno.controls.statics.ErrorHandler;
import com.galneno.controls.statics.Metrics;
import com.galneno.controls.statics.Strings;
import com.galneno.controls.statics.Threads;
import com.galneno.controls.statics.Views;
import com.galneno.controls.views.TextViewUtils;
import com.galneno.controls.views.nvkScrollView;

public class MessageBox {

    /**
     * Padding shared by all boxes; the constructor applies it to each new box when it is above
     * zero, so a change affects only boxes built later.
     */
    private static int global_padding = 0;
    /**
     * Null when the constructor got no activity, or after Dismiss has run.
     */
    public Dialog dialogThis;
    public View dialogView;
    /**
     * Read once in the constructor; HideNegativeButton sets it false and also hides the button
     * itself.
     */
    private boolean negative_visible = true;

    /**
     * A null confirm still gives a confirm button, but one that only dismisses.
     */
    public MessageBox(Activity activity, String title, String message, final Runnable confirm){
        // With no activity nothing is built, and both fields stay null.
        if (null == activity)
            return;

        // Any failure while building is printed and swallowed, so the caller may get a box whose
        // fields are only partly set.
        try {
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            dialogThis = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
            // Inflated with no parent; it becomes the dialog's content view further down.
            dialogView = inflater.inflate(R.layout.cmn_dialog_message_box, null, false);

            View baseBox = dialogView.findViewById(R.id.view_base_box);
            nvkScrollView scrollView = dialogView.findViewById(R.id.messagedialog_scroll1);
            TextView titleText = dialogView.findViewById(R.id.messagedialog_title);
            titleText.setText(title);

            TextView messageText = dialogView.findViewById(R.id.messagedialog_message);
            messageText.setText(message);
            messageText.setMovementMethod(new ScrollingMovementMethod());

            // Cancel button
            dialogView.findViewById(R.id.messagedialog_cancel).setOnClickListener(v -> dialogThis.dismiss());

            // Confirm button
            dialogView.findViewById(R.id.messagedialog_confirm).setOnClickListener(v -> {
                dialogThis.dismiss();
                if (null != confirm)
                    Threads.RunOnUI(confirm);
            });

            if (!negative_visible)
                dialogView.findViewById(R.id.messagedialog_cancel).setVisibility(View.GONE);

            // The root view fills the screen, and the inner box is sized from the smaller screen
            // side so it fits in either orientation. Example: on a 1080x1920 screen the box is 864
            // wide and the scroll area is at most 756 tall.
            Views.SetDimensions(dialogView, Metrics.screenWidth, Metrics.screenHeight);

            Views.SetWidth(baseBox, Metrics.screenMinDimension * 0.8f);
            scrollView.max_height = (int)(Metrics.screenMinDimension * 0.7f);

            if (global_padding > 0)
                SetPadding(global_padding);

            // Show box
            dialogThis.setContentView(dialogView);
            // Not cancelable by default; SetCancelable can change this.
            dialogThis.setCancelable(false);

            // The show request is made here, so calling Show() is not required to display a new
            // box.
            Threads.RunOnUI(() -> {
                dialogThis.show();
            });

        } catch (Exception ex) {
            ErrorHandler.PrintError(ex);
        }
    }

    /**
     * Shows again a dialog closed by a button click; does nothing once Dismiss has cleared it.
     */
    public MessageBox Show() {
        if (dialogThis != null) {
            Threads.RunOnUI(() -> {
                dialogThis.show();
            });
        }

        return this;
    }

    public MessageBox HideNegativeButton() {
        negative_visible = false;

        if (null != dialogView)
            dialogView.findViewById(R.id.messagedialog_cancel).setVisibility(View.GONE);

        return this;
    }

    /**
     * Applies one size to the title, the message and all three buttons, including hidden ones.
     */
    public MessageBox SetFontSizes(Metrics.TextSize textSize) {
        if (null != dialogView)
            Threads.RunOnUI(() -> {
                TextViewUtils.SetFontSize(dialogView.findViewById(R.id.messagedialog_title), textSize);
                TextViewUtils.SetFontSize(dialogView.findViewById(R.id.messagedialog_message), textSize);
                TextViewUtils.SetFontSize(dialogView.findViewById(R.id.messagedialog_cancel), textSize);
                TextViewUtils.SetFontSize(dialogView.findViewById(R.id.messagedialog_button_middle), textSize);
                TextViewUtils.SetFontSize(dialogView.findViewById(R.id.messagedialog_confirm), textSize);
            });

        return this;
    }

    public MessageBox HidePositiveButton() {
        if (null != dialogView)
            dialogView.findViewById(R.id.messagedialog_confirm).setVisibility(View.GONE);

        return this;
    }

    public MessageBox SetView(View view) {
        return SetView(view, null);
    }

    public MessageBox SetView(View view, ViewGroup.LayoutParams layoutParams) {
        // Needs the content container in the layout; without it the view is ignored.
        if (view == null || dialogView == null || dialogView.findViewById(R.id.messagedialog_contentview) == null)
            return this;

        final ViewGroup contentView = dialogView.findViewById(R.id.messagedialog_contentview);
        if (contentView == null)
            return this;

        // Adds to whatever the container already holds, so repeated calls stack views.
        Threads.RunOnUI(() ->{
            if (layoutParams != null)
                contentView.addView(view, layoutParams);
            else
                contentView.addView(view);
        });

        return this;
    }

    public MessageBox SetCancelable(boolean cancelable) {
        if (null != dialogThis)
            dialogThis.setCancelable(cancelable);

        return this;
    }

    public MessageBox SetNegativeButton(String text, final Runnable clicked) {
        return SetNegativeButton(text, clicked, true);
    }

    /**
     * Makes the button visible again, even after HideNegativeButton. With dismiss false the box
     * stays open while clicked runs; with clicked null the new handler only dismisses, whatever
     * dismiss says.
     */
    public MessageBox SetNegativeButton(String text, final Runnable clicked, final boolean dismiss) {
        if (null == dialogView)
            return this;

        final TextView cancel_button = dialogView.findViewById(R.id.messagedialog_cancel);
        if (cancel_button == null)
            return this;

        Threads.RunOnUI(() -> {
            cancel_button.setVisibility(View.VISIBLE);
            cancel_button.setText(text);

            if (clicked != null)
                cancel_button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (dismiss)
                            dialogThis.dismiss();

                        Threads.RunOnUI(clicked);
                    }
                });
            else
                cancel_button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialogThis.dismiss();
                    }
                });
        });

        return this;
    }

    public MessageBox SetPositiveButton(String text, final Runnable clicked) {
        return SetPositiveButton(text, clicked, true);
    }

    /**
     * Same rules as SetNegativeButton, but for the confirm button; it replaces the constructor's
     * handler, so the confirm runnable passed there no longer runs.
     */
    public MessageBox SetPositiveButton(String text, final Runnable clicked, final boolean dismiss) {
        if (null == dialogView)
            return this;

        final TextView confirm_button = dialogView.findViewById(R.id.messagedialog_confirm);
        if (confirm_button == null)
            return this;

        Threads.RunOnUI(() -> {
            confirm_button.setVisibility(View.VISIBLE);
            confirm_button.setText(text);

            if (clicked != null)
                confirm_button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (dismiss)
                            dialogThis.dismiss();

                        Threads.RunOnUI(clicked);
                    }
                });
            else
                confirm_button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialogThis.dismiss();
                    }
                });
        });

        return this;
    }

    public MessageBox SetMiddleButton(String text, final Runnable clicked) {
        return SetMiddleButton(text, clicked, true);
    }

    /**
     * Shows the middle button and applies the same click rules as the other two buttons.
     */
    public MessageBox SetMiddleButton(String text, final Runnable clicked, final boolean dismiss) {
        if (null == dialogView)
            return this;

        final TextView middle_button = dialogView.findViewById(R.id.messagedialog_button_middle);
        if (middle_button == null)
            return this;

        Threads.RunOnUI(() -> {
            middle_button.setVisibility(View.VISIBLE);
            middle_button.setText(text);

            if (clicked != null)
                middle_button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (dismiss)
                            dialogThis.dismiss();

                        Threads.RunOnUI(clicked);
                    }
                });
            else
                middle_button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialogThis.dismiss();
                    }
                });
         });

        return this;
    }

    /**
     * Sets the text on the caller's thread; any failure, such as a view already cleared by
     * Dismiss, is ignored.
     */
    public MessageBox SetTitle(final String title) {
        try {
            TextView titleText = dialogView.findViewById(R.id.messagedialog_title);
            titleText.setText(title);
        } catch (Exception ex) {
        }

        return this;
    }

    public MessageBox SetMessage(final String message) {
        try {
            TextView messageText = dialogView.findViewById(R.id.messagedialog_message);
            messageText.setText(message);
        } catch (Exception ex) {
        }

        return this;
    }

    /**
     * The message is converted by Strings.Html before it is shown.
     */
    public MessageBox SetMessageHtml(final String message) {
        try {
            TextView messageText = dialogView.findViewById(R.id.messagedialog_message);
            messageText.setText(Strings.Html(message));
        } catch (Exception ex) {
        }

        return this;
    }

    /**
     * Pads the inner box and does not return the box for chaining; the constructor uses it to
     * apply the global padding.
     */
    public void SetPadding(int padding) {
        try {
            final View base_view = dialogView.findViewById(R.id.view_base_box);
            Views.setPadding(base_view, padding);
        } catch (Exception e) { }
    }

    public MessageBox Dismiss() {
        // Both fields are cleared inside the posted runnable even when the dialog was not showing,
        // so later calls find null and do nothing.
        Threads.RunOnUI(() -> {
            if (dialogThis != null && dialogThis.isShowing()) {
                try {
                    dialogThis.dismiss();
                } catch (Exception e) { }
            }

            dialogThis = null;
            dialogView = null;
        });

        return this;
    }


    /**
     * Affects only boxes built after the call; zero or a negative value turns it off.
     */
    public static void SetGlobalPadding(int padding)
    {
        global_padding = padding;
    }
}
