/*
 * Views implementing ForceDestroy have it called by DialogFragment.FinalizeViews.
 */
package com.galneno.controls.interfaces;

public interface CommonViewInterface
{
	void ForceDestroy();
}
