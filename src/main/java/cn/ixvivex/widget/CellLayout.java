/*
 * A FrameLayout with no behaviour of its own, so each child is laid out by FrameLayout's rules
 * within one screen.
 */
package cn.ixvivex.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * One screen of a Workspace; its children fill the screen.
 */
public class CellLayout extends FrameLayout {

	public CellLayout(Context context) {
		super(context);
	}

	public CellLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
