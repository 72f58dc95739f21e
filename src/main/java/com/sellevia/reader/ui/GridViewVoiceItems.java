package com.sellevia.reader.ui;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.GridView;

import unnamed.SelectionListener;

/**
 * GridView whose selection follows focus instead of being kept between focus changes.
 */
public class GridViewVoiceItems extends GridView{
	
	/**
	 * Constructor
	 * @param context The context
	 */
	public GridViewVoiceItems(Context context) {
		super(context);
	}

	/**
	 * Constructor
	 * @param context The context
	 * @param attrs The attribute set
	 */
	public GridViewVoiceItems(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * Constructor
	 * @param context The context
	 * @param attrs The attribute set
	 * @param defStyle The style
	 */
	public GridViewVoiceItems(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}


	private SelectionListener listener;
	
	/**
	 * @see android.view.View#onFocusChanged(boolean, int, android.graphics.Rect)
	 */
	@Override
	protected void onFocusChanged(boolean gainFocus, int direction,
			Rect previouslyFocusedRect) {
		super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
		// Focus loss sets the selection to -1 and focus gain always resets it to the first item,
		// so no earlier position survives losing and regaining focus.
		if(!gainFocus){
			setSelection(-1);
		}else{
			setSelection(0);
		}
	}

	/**
	 * @param listener The listener
	 */
	public void setListener(SelectionListener listener) {
		this.listener = listener;
	}
}
