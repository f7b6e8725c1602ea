/*
 * Plain holder for a navigation entry (tag, title, link, root flag). DialogFragment copies it to
 * and from its own breadcrumb fields.
 */
package com.galneno.controls.objects;

import com.galneno.controls.statics.Strings;

public class BackStackItem
{
	public String tag, title, link;
	public boolean is_root;

	public BackStackItem()
	{
	}

	public BackStackItem(String tag, String title, String link, boolean is_root)
	{
		this.tag = tag;
		this.title = title;
		this.link = link;
		this.is_root = is_root;
	}

	public boolean isValid()
	{
		// Valid only if tag, title and link are all non-empty; is_root is not checked.
		return !Strings.isEmptyOrNull(this.tag) && !Strings.isEmptyOrNull(this.title) && !Strings.isEmptyOrNull(this.link);
	}
}
