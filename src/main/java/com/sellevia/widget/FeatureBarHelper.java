package com.sellevia.widget;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.InputDevice;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import com.sellevia.reader.R;
import unnamed.SystemPropertiesReader;

/**
 * Feature bar helper class.
 * Shows the left, center and right soft key options either as icons or as text,
 * and injects the matching key events into the host activity when an option is clicked.
 */
public class FeatureBarHelper extends RelativeLayout {

	/**
	 * The feature bar container
	 */
	private ViewGroup featureBar;
	
	/**
	 * The left option view
	 */
	private TextView leftView;
	
	/**
	 * The center option view
	 */
	private TextView centerView;
	
	/**
	 * The right option view
	 */
	private TextView rightView;

	/**
	 * Icons enabled flag
	 */
	private boolean iconsEnabled = true;
	
	/**
	 * The context
	 */
	private WeakReference<Context> contextRef;
	
	/**
	 * The host activity
	 */
	private WeakReference<Activity> activityRef;
	
	/**
	 * The left option icon
	 */
	private Drawable leftIcon;
	
	/**
	 * The center option icon
	 */
	private Drawable centerIcon;
	
	/**
	 * The right option icon
	 */
	private Drawable rightIcon;
	
	/**
	 * The left option text
	 */
	private String leftText;
	
	/**
	 * The center option text
	 */
	private String centerText;
	
	/**
	 * The right option text
	 */
	private String rightText;
	
	/**
	 * Constructor
	 * @param context The context
	 */
	public FeatureBarHelper(Context context) {
		super(context);
		// Held weakly so this view does not keep the context alive; every later use checks whether
		// it has been cleared.
		contextRef = new WeakReference<Context>(context);
	}
	
	/**
	 * Constructor
	 * @param context The context
	 * @param attrs The attribute set
	 */
	public FeatureBarHelper(Context context, AttributeSet attrs) {
		super(context, attrs);
		contextRef = new WeakReference<Context>(context);
	}

	/**
	 * Set the host activity
	 * @param activity The activity to set
	 */
	public void setActivity(Activity activity) {
		// Without this call sendKey does nothing, because it needs a live activity window to
		// inject keys into.
		activityRef = new WeakReference<Activity>(activity);
	}
	
	/**
	 * @see android.view.View#onFinishInflate()
	 */
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		// Retrieve the system property
		getSystemProperty();

		// Find the feature bar
		featureBar = (ViewGroup)findViewById(R.id.feature_bar);
		
		// Find the left option
		leftView = (TextView)featureBar.findViewById(R.id.feature_bar_left);
		
		// Find the center option
		centerView = (TextView)featureBar.findViewById(R.id.feature_bar_center);
		
		// Find the right option
		rightView = (TextView)featureBar.findViewById(R.id.feature_bar_right);
		
		// Enable the left option clickable
		leftView.setClickable(true);
        // Each option click becomes a key press: left sends MENU, center DPAD_CENTER and right
        // BACK, so the activity handles them as it would the physical soft keys.
        leftView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				sendKey(KeyEvent.KEYCODE_MENU);
			}
		});
        
        // Enable the center option clickable
        centerView.setClickable(true);
        centerView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				sendKey(KeyEvent.KEYCODE_DPAD_CENTER);
			}
		});
        
        // Enable the right option clickable
        rightView.setClickable(true);
        rightView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				sendKey(KeyEvent.KEYCODE_BACK);
			}
		});
        
        // Set the default option icons and text
        leftIcon = getResources().getDrawable(R.drawable.featurebar_option);
        centerIcon = getResources().getDrawable(R.drawable.featurebar_select);
        rightIcon = getResources().getDrawable(R.drawable.featurebar_back);

        // Defaults are loaded for both modes so a later mode change can show either icons or text.
        leftText = getResources().getString(R.string.default_feature_bar_options);
        centerText = getResources().getString(R.string.default_feature_bar_center);
        rightText = getResources().getString(R.string.default_feature_bar_back);
        
        // These run last because they need the mode read at the top of this method and the default
        // icons and text loaded above.
        updateLeft();
        updateCenter();
        updateRight();
	}
	
	/**
	 * @see android.view.View#onAttachedToWindow()
	 */
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// The receiver exists only while attached, so mode change broadcasts reach the bar only
		// while it is in a window.
		registerReceiver();
	}
	
	/**
	 * @see android.view.View#onDetachedFromWindow()
	 */
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		unregisterReceiver();
	}

	/**
	 * Get the anchor view
	 * @return The left option view
	 */
	public View getAnchor() {
		return leftView;
	}
	
	/**
	 * Clear the left option
	 */
	public void clearLeft() {
		// Only the view is cleared; leftText and leftIcon are kept, so the next mode change
		// broadcast brings them back.
		leftView.setText("");
		leftView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
	}
	
	/**
	 * Update the left option icons and text 
	 */
	private void updateLeft() {
		// Icon mode and text mode are exclusive: the view shows either the drawable with empty
		// text, or the text with no drawable.
		if (iconsEnabled) {
			leftView.setText("");
			leftView.setCompoundDrawablesWithIntrinsicBounds(leftIcon, null, null, null);
		} else {
			leftView.setText(leftText);
			leftView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
		}
	}
	
	/**
	 * Update the center option icons and text
	 */
	private void updateCenter() {
		if (iconsEnabled) {
			centerView.setText("");
			centerView.setCompoundDrawablesWithIntrinsicBounds(centerIcon, null, null, null);
		} else {
			centerView.setText(centerText);
			centerView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
		}
	}
	
	/**
	 * Update the right option icons and text
	 */
	private void updateRight() {
		if (iconsEnabled) {
			rightView.setText("");
			// The right icon goes in the right drawable slot, while the left and center icons use
			// the left slot.
			rightView.setCompoundDrawablesWithIntrinsicBounds(null, null, rightIcon, null);
		} else {
			rightView.setText(rightText);
			rightView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
		}
	}
	
	// Left actions
	
	/**
	 * Set the left option text
	 * @param strid The string resources identify
	 */
	public void setLeftText(int strid) {
		// The text is always stored, even in icon mode, so a later switch to text mode shows it.
		leftText = getResources().getString(strid);
		if (iconsEnabled) {
			leftView.setText("");
		} else {
			leftView.setText(leftText);
			leftView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
		}
	}
	
	/**
	 * Set the left option text
	 * @param text The string text
	 */
	public void setLeftText(String text) {
		leftText = text;
		if (iconsEnabled) {
			leftView.setText("");
		} else {
			leftView.setText(leftText);
			leftView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
		}
	}
	
	/**
	 * Set the left option icon
	 * @param icon The drawable resources identify
	 */
	public void setLeftIcon(int icon) {
		// In text mode the icon is only stored and the drawable slot is cleared; it appears once
		// icons are enabled again.
		leftIcon = getResources().getDrawable(icon);
		if (iconsEnabled) {
			leftView.setText("");
			leftView.setCompoundDrawablesWithIntrinsicBounds(leftIcon, null, null, null);
		} else {
			leftView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
		}
	}
	
	/**
	 * Set the left option icon
	 * @param icon Drawable icon object
	 */
	public void setLeftIcon(Drawable icon) {
		leftIcon = icon;
		if (iconsEnabled) {
			leftView.setText("");
			leftView.setCompoundDrawablesWithIntrinsicBounds(leftIcon, null, null, null);
		} else {
			leftView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
		}
	}
	
	// Center actions
	
	/**
	 * Set the center option text
	 * @param strid The string resources identify
	 */
	public void setCenterText(int strid) {
		centerText = getResources().getString(strid);
		if (iconsEnabled) {
			centerView.setText("");
		} else {
			centerView.setText(centerText);
			centerView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
		}
	}
	
	/**
	 * Set the center option text
	 * @param text The string text
	 */
	public void setCenterText(String text) {
		centerText = text;
		if (iconsEnabled) {
			centerView.setText("");
		} else {
			centerView.setText(centerText);
			centerView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
		}
	}
	
	/**
	 * Set the center option icon
	 * @param icon The drawable resources identify
	 */
	public void setCenterIcon(int icon) {
		centerIcon = getResources().getDrawable(icon);
		if (iconsEnabled) {
			centerView.setText("");
			centerView.setCompoundDrawablesWithIntrinsicBounds(centerIcon, null, null, null);
		} else {
			centerView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
		}
	}
	
	/**
	 * Set the center option icon
	 * @param icon Drawable icon object
	 */
	public void setCenterIcon(Drawable icon) {
		centerIcon = icon;
		if (iconsEnabled) {
			centerView.setText("");
			centerView.setCompoundDrawablesWithIntrinsicBounds(centerIcon, null, null, null);
		} else {
			centerView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
		}
	}
	
	// Right actions
	
	/**
	 * Set the right option text
	 * @param strid The string resources identify
	 */
	public void setRightText(int strid) {
		rightText = getResources().getString(strid);
		if (iconsEnabled) {
			rightView.setText("");
		} else {
			rightView.setText(rightText);
			rightView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
		}
	}
	
	/**
	 * Set the right option text
	 * @param text The string text
	 */
	public void setRightText(String text) {
		rightText = text;
		if (iconsEnabled) {
			rightView.setText("");
		} else {
			rightView.setText(rightText);
			rightView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
		}
	}
	
	/**
	 * Set the right option icon
	 * @param icon The drawable resources identify
	 */
	public void setRightIcon(int icon) {
		rightIcon = getResources().getDrawable(icon);
		if (iconsEnabled) {
			rightView.setText("");
			rightView.setCompoundDrawablesWithIntrinsicBounds(null, null, rightIcon, null);
		} else {
			rightView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
		}
	}
	
	/**
	 * Set the right option icon
	 * @param icon Drawable icon object
	 */
	public void setRightIcon(Drawable icon) {
		rightIcon = icon;
		if (iconsEnabled) {
			rightView.setText("");
			rightView.setCompoundDrawablesWithIntrinsicBounds(null, null, rightIcon, null);
		} else {
			rightView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
		}
	}
	
	/**
	 * Send key to interactive event system
	 * @param keyCode The key to send
	 */
    public void sendKey(int keyCode) {
    	// Both the reference and its activity may be missing; the key is then dropped without
    	// error.
    	if (null == activityRef) {
    		return;
    	}
    	Activity activity = activityRef.get();
    	if (null == activity) {
    		return;
    	}
    	
    	final Window window = activity.getWindow();
        
        if (null != window) {
	        // Down and up share downTime, and the up event's time is read after the down is
	        // injected, so it is never earlier.
	        long downTime = SystemClock.uptimeMillis();

	        // A press is injected as a down followed by an up with the same key code, marked as a
	        // system key from a virtual keyboard.
	        window.injectInputEvent(new KeyEvent(downTime, downTime,
	                KeyEvent.ACTION_DOWN, keyCode, 0, 0, KeyCharacterMap.VIRTUAL_KEYBOARD, 0,
	                KeyEvent.FLAG_FROM_SYSTEM, InputDevice.SOURCE_KEYBOARD));

	        long eventTime = SystemClock.uptimeMillis();

	        window.injectInputEvent(new KeyEvent(downTime, eventTime,
	                KeyEvent.ACTION_UP, keyCode, 0, 0, KeyCharacterMap.VIRTUAL_KEYBOARD, 0,
	                KeyEvent.FLAG_FROM_SYSTEM, InputDevice.SOURCE_KEYBOARD));
        }
    }
	
	/**
	 * Get the system property for using the icons or using text
	 */
	private void getSystemProperty() {
		// If the context is gone, iconsEnabled keeps its previous value, which starts as true.
		Context context = contextRef.get();
		if (null == context) {
			return;
		}
		// The property defaults to true, so icons are shown unless the property is set to false.
		iconsEnabled = SystemPropertiesReader.getSystemBoolean(context, "persist.sys.sellevia.featurebar", 
				true);
	}
	
	/**
	 * The receiver to handle feature bar mode changes
	 */
	private BroadcastReceiver receiver;
	
	/**
	 * Register receiver to refresh the options when the feature bar mode changes
	 */
	private void registerReceiver() {
		Context context = contextRef.get();
		if (null == context) {
			return;
		}
		
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.sellevia.featurebar.change");
		// Each broadcast re-reads the property and redraws all three options from the stored icons
		// and text.
		receiver = new BroadcastReceiver() {

			/* (non-Javadoc)
			 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
			 */
			@Override
			public void onReceive(Context context, Intent intent) {
				getSystemProperty();
				updateLeft();
				updateCenter();
				updateRight();
			}
			
		};
		// Registered on the stored context, so unregistering must use that same context.
		context.registerReceiver(receiver, filter);
	}
	
	/**
	 * Unregister the feature bar mode change receiver
	 */
	private void unregisterReceiver() {
		Context context = contextRef.get();
		if (null == context) {
			return;
		}
		
		// receiver stays null until registerReceiver has created one.
		if (null != receiver) {
			context.unregisterReceiver(receiver);
		}
	}
	

}
