/*
 * Base class for dialog fragments that carry navigation, breadcrumb and deep-link fields.
 * Subclasses fill those fields by overriding SetInitialArguments, which runs on attach and again
 * in onCreateView while UNIQUE_TAG is still null. StoreAndDestroy runs before the view is torn
 * down. OnFinish walks the view tree and calls ForceDestroy on every view implementing
 * CommonViewInterface. The SetBackstack overloads keep back_stack_item and the breadcrumb fields
 * in step, with UNIQUE_TAG always equal to the link, and do nothing inside a subfragment.
 */
package com.galneno.controls.objects;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galneno.controls.interfaces.CommonViewInterface;
import com.galneno.controls.statics.ErrorHandler;
import com.galneno.controls.statics.Views;

@SuppressWarnings({"WeakerAccess", "unused"})
public class DialogFragment extends androidx.fragment.app.DialogFragment
{
	public String NAVIGATOR_TAG, UNIQUE_TAG;
	public String BREADCRUMB_TITLE, BREADCRUMB_LINK;
	public boolean BREADCRUMB_IS_ROOT, DONT_UPDATE_CURRENT_FRAGMENT;
	public String DEEP_LINK_URL, DEEP_LINK_SCHEME, DEEP_LINK_APP;

	public final BackStackItem back_stack_item = new BackStackItem();

	// LIFECYCLE

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		this.SetInitialArguments(getArguments());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// The hook is retried here while UNIQUE_TAG is unset. With the empty base version it stays
		// null, so this runs on every onCreateView.
		if (this.UNIQUE_TAG == null)
			this.SetInitialArguments(getArguments());

		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onDestroyView()
	{
		// StoreAndDestroy runs before the base teardown, while getView() still returns the view.
		this.StoreAndDestroy();
		super.onDestroyView();
	}

	// PUBLIC METHODS

	public void SetInitialArguments(Bundle initialArguments)
	{
	}

	public void StoreAndDestroy()
	{
	}

	public void OnFinish()
	{
		try
		{
			ViewGroup the_view = (ViewGroup) getView();
			if (the_view == null)
				return;

			FinalizeViews(the_view);
		}
		catch (Exception ex)
		{
			ErrorHandler.PrintError(ex);
		}
	}

	private static void FinalizeViews(View view)
	{
		try
		{
			// Children are finalized before their parent, depth first. An error in one subtree is
			// reported there and does not stop its siblings.
			if (view instanceof ViewGroup)
				for (int i = 0; i < ((ViewGroup) view).getChildCount(); ++i)
				{
					View child = ((ViewGroup) view).getChildAt(i);
					FinalizeViews(child);
				}

			if (view instanceof CommonViewInterface)
				((CommonViewInterface) view).ForceDestroy();
		}
		catch (Exception ex)
		{
			ErrorHandler.PrintError(ex);
		}
	}

	// BACK STACK

	public void SetBackstack(String tag, String title, String link, boolean is_root)
	{
		// Inside a subfragment nothing changes, so the enclosing fragment's breadcrumb fields stay
		// in place.
		if (this.isSubfragment())
			return;

		this.NAVIGATOR_TAG = tag;
		this.BREADCRUMB_TITLE = title;
		this.BREADCRUMB_LINK = link;
		this.BREADCRUMB_IS_ROOT = is_root;
		// The unique tag is the breadcrumb link, so two fragments with the same link share a
		// UNIQUE_TAG.
		this.UNIQUE_TAG = this.BREADCRUMB_LINK;

		this.back_stack_item.tag = this.NAVIGATOR_TAG;
		this.back_stack_item.title = this.BREADCRUMB_TITLE;
		this.back_stack_item.link = this.UNIQUE_TAG;
		this.back_stack_item.is_root = this.BREADCRUMB_IS_ROOT;
	}

	public void SetBackstack(BackStackItem item)
	{
		// item must not be null; its fields are read with no check or catch.
		if (this.isSubfragment())
			return;

		this.back_stack_item.tag = item.tag;
		this.back_stack_item.title = item.title;
		this.back_stack_item.link = item.link;
		this.back_stack_item.is_root = item.is_root;

		this.NAVIGATOR_TAG = item.tag;
		this.BREADCRUMB_TITLE = item.title;
		this.BREADCRUMB_LINK = item.link;
		this.BREADCRUMB_IS_ROOT = item.is_root;
		this.UNIQUE_TAG = this.BREADCRUMB_LINK;
	}

	public boolean isSubfragment()
	{
		return Views.isInSubfragment(this.getView());
	}
}
