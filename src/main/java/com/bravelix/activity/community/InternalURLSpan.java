package com.bravelix.activity.community;

import android.text.style.ClickableSpan;
import android.view.View;

/**
 * A clickable stretch of text in the activity feed that hands its click to the listener it is
 * built with.
 */
public class InternalURLSpan extends ClickableSpan {

	private View.OnClickListener listener;

	public InternalURLSpan(View.OnClickListener listener) {
		this.listener = listener;
	}

	@Override
	public void onClick(View widget) {
		listener.onClick(widget);
	}
}
