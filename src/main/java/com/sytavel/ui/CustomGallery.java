/*
 * A Gallery whose fling gesture does nothing: onFling returns false without calling the Gallery
 * implementation, so a quick swipe does not scroll the items.
 */
package com.sytavel.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Gallery;

/**
 * Horizontal fling disabled gallery
 */
public class CustomGallery extends Gallery
{
	public CustomGallery(Context context)
	{
		super(context);
	}

	public CustomGallery(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public CustomGallery(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
	{
		return false;
	}
}
