package com.sellevia.reader.ui;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.GridView;

import unnamed.ReaderSettings;
import unnamed.SelectionListener;

/**
 * GridView that restores the saved reading background selection when it gains focus
 */
public class GridViewS extends GridView {
	
	/**
	 * Constructor
	 * @param context The context
	 */
	public GridViewS(Context context) {
		super(context);
	}

	/**
	 * Constructor
	 * @param context The context
	 * @param attrs The attribute set
	 */
	public GridViewS(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * Constructor
	 * @param context The context
	 * @param attrs The attribute set
	 * @param defStyle The style
	 */
	public GridViewS(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Listener notified of the selection made when the grid gains focus
	 */
	private SelectionListener listener;
	
	/**
	 * @see android.view.View#onFocusChanged(boolean, int, android.graphics.Rect)
	 */
	@Override
	protected void onFocusChanged(boolean gainFocus, int direction,
			Rect previouslyFocusedRect) {
		super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
		// Only a focus gain restores the selection; losing focus leaves the grid's current
		// selection untouched.
		if (gainFocus) {
			// Without a listener nothing is restored, and the grid keeps whatever selection it
			// had.
			if (null != listener) {
				int index = ReaderSettings.getInstance()
						.getReadBackgroundIndex();
				// The grid moves to the saved index before the listener is told, so the listener
				// sees the grid already on that item.
				setSelection(index);
				listener.onSelected(index);
			}
		}
	}

	/**
	 * @param listener The listener
	 */
	public void setListener(SelectionListener listener) {
		this.listener = listener;
	}
}
