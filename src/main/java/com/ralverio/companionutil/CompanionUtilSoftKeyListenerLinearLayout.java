/*
 * Tells one listener each new height of this layout, but only after the first layout pass has set
 * a size.
 */
package com.ralverio.companionutil;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A LinearLayout that tells its listener its height whenever the soft keyboard changes it.
 */
public class CompanionUtilSoftKeyListenerLinearLayout extends LinearLayout {

	public interface OnSoftKeyShownListener {
		void onSoftKeyShown(int height);
	}

	private OnSoftKeyShownListener mListener;

	public CompanionUtilSoftKeyListenerLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setListener(OnSoftKeyShownListener listener) {
		mListener = listener;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// oldh is 0 when the layout is first sized, so that sizing is not reported, and a change
		// to the width alone is skipped too; for example, a height going from 1200 to 700 reports
		// 700.
		if (mListener != null && oldh != 0 && h != oldh) {
			mListener.onSoftKeyShown(h);
		}
	}
}
