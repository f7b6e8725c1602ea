/*
 * Base fragment that carries navigation and breadcrumb data in public fields, mirrored into one
 * BackStackItem, and gives subclasses hooks for their setup and teardown. Arguments reach
 * SetInitialArguments on attach, and again at view creation if UNIQUE_TAG is still null.
 * StoreAndDestroy runs before the view is torn down, and OnFinish force-destroys custom views in
 * the current view tree. Both SetBackstack overloads keep the fields and back_stack_item in step.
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

public class Fragment extends androidx.fragment.app.Fragment {
    public String NAVIGATOR_TAG;
    public String BREADCRUMB_TITLE;
    public String BREADCRUMB_LINK;
    public boolean BREADCRUMB_IS_ROOT;
    public String DEEP_LINK_APP;
    public String DEEP_LINK_SCHEME;
    public String DEEP_LINK_URL;
    public String UNIQUE_TAG;
    public boolean DONT_UPDATE_CURRENT_FRAGMENT;
    /**
     * Never replaced, only updated field by field, so this one object stays attached to the
     * fragment for its lifetime.
     */
    public final BackStackItem back_stack_item = new BackStackItem();

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        SetInitialArguments(getArguments());
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // A null UNIQUE_TAG means no SetBackstack call has set it yet, so subclass overrides of
        // SetInitialArguments may run twice and must tolerate that.
        if(UNIQUE_TAG == null)
            SetInitialArguments(getArguments());

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * Empty hook for subclasses; the bundle passed in may be null when no arguments were set.
     */
    public void SetInitialArguments(final Bundle arguments) {

    }

    @Override
    public void onDestroyView() {
        // Runs before super so subclasses can still read their views while storing state.
        StoreAndDestroy();
        super.onDestroyView();
    }

    public void StoreAndDestroy() {

    }

    public void OnFinish() {
        try {
            final ViewGroup view = (ViewGroup)getView();
            // getView is null before the view is created or after it is destroyed, so there is
            // nothing to finalize.
            if(view == null)
                return;
            FinalizeViews(view);
        } catch (Exception e) {
            ErrorHandler.PrintError(e);
        }
    }

    // Walks the view tree and force-destroys every CommonViewInterface view, children first
    private static void FinalizeViews(final View view) {
        try {
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    FinalizeViews(((ViewGroup) view).getChildAt(i));
                }
            }
            if (view instanceof CommonViewInterface)
                ((CommonViewInterface) view).ForceDestroy();
        } catch (Exception e) {
            ErrorHandler.PrintError(e);
        }
    }

    public void SetBackstack(final String _NAVIGATOR_TAG, final String _BREADCRUMB_TITLE, final String _BREADCRUMB_LINK, final boolean _BREADCRUMB_IS_ROOT) {
        // While isSubfragment() is true the call changes nothing.
        if(isSubfragment())
            return;

        NAVIGATOR_TAG = _NAVIGATOR_TAG;
        BREADCRUMB_TITLE = _BREADCRUMB_TITLE;
        BREADCRUMB_LINK = _BREADCRUMB_LINK;
        BREADCRUMB_IS_ROOT = _BREADCRUMB_IS_ROOT;
        // UNIQUE_TAG always equals the breadcrumb link, so back_stack_item.link gets the same
        // value.
        UNIQUE_TAG = BREADCRUMB_LINK;

        back_stack_item.tag = NAVIGATOR_TAG;
        back_stack_item.title = BREADCRUMB_TITLE;
        back_stack_item.link = UNIQUE_TAG;
        back_stack_item.is_root = BREADCRUMB_IS_ROOT;
    }

    public void SetBackstack(final BackStackItem backStackItem) {
        if(isSubfragment())
            return;

        // Values are copied, so later changes to the passed item do not reach this fragment.
        this.back_stack_item.tag = backStackItem.tag;
        this.back_stack_item.title = backStackItem.title;
        this.back_stack_item.link = backStackItem.link;
        this.back_stack_item.is_root = backStackItem.is_root;

        NAVIGATOR_TAG = backStackItem.tag;
        BREADCRUMB_TITLE = backStackItem.title;
        BREADCRUMB_LINK = backStackItem.link;
        BREADCRUMB_IS_ROOT = backStackItem.is_root;
        UNIQUE_TAG = BREADCRUMB_LINK;
    }

    public boolean isSubfragment() {
        return Views.isInSubfragment(getView());
    }
}
