package com.zenvitec.mazec.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.zenvitec.mazec.BuildConfig;
import com.zenvitec.mazec.BuildOption;

public class ToggleImageView extends ImageView {
	
	// Level of image source
	public static final int UNCHECKED = 0;
	/**
	 * Pressed levels are the check state plus PRESS_UNCHECKED: 0 gives 2, 1 gives 3.
	 */
	public static final int CHECKED = 1;
	public static final int PRESS_UNCHECKED = 2;
	public static final int PRESS_CHECKED = 3;
	
	private OnChangeListener mOnChangeListener = null;
	
	private int mCheckState = UNCHECKED;

	public ToggleImageView(Context context) {
		super(context);

		init();
	}
	
	public ToggleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		init();
	}

	//--------------------------------------------------------------------------
	// Publics

	public interface OnChangeListener {
		public void onChange(ToggleImageView sender);
	}
	
	/**
	 * Initialize
	 */
	public void init() {
		// Initialize check state and take on.
		mCheckState = UNCHECKED;
		// Sets the image level directly; neither the click listener nor the change listener is
		// involved.
		this.setImageLevel(mCheckState);
		
			// Samsung builds track touches to show a pressed image; other builds toggle on click.
			if(BuildConfig.DEVICE_VENDOR == BuildOption.DeviceVendor.SAMSUNG){
				// Shows the pressed image while touched.
				super.setOnTouchListener(new OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						switch(event.getAction()){
							case MotionEvent.ACTION_DOWN:
								// Displays the imagery of active.
								((ImageView)v).setImageLevel(mCheckState + ToggleImageView.PRESS_UNCHECKED);
								break;
							case MotionEvent.ACTION_UP:
								// XOR with 1 flips between UNCHECKED and CHECKED.
								mCheckState = mCheckState ^ 1;  // Toggle
								if (mOnChangeListener != null) {
									mOnChangeListener.onChange(ToggleImageView.this);
								}
							// ACTION_UP falls through on purpose so the unpressed image for the
							// new state is shown.
							case MotionEvent.ACTION_CANCEL:
								((ImageView)v).setImageLevel(mCheckState);
								break;
							default:
								break;
						}
						// Consuming every event keeps the rest of the gesture coming; click
						// listeners never fire on this path.
						return true;
					};
				});
		// common click listener
		} else {
			// Goes to super because this class's setOnClickListener ignores its argument.
			super.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					mCheckState = mCheckState ^ 1;  // Toggle
					if (mOnChangeListener != null) {
						mOnChangeListener.onChange(ToggleImageView.this);
					}
					// The listener runs before the image is updated, but isChecked already returns
					// the new state.
					ToggleImageView.this.setImageLevel(mCheckState);
				}
			});

		}
	}

	/**
	 * Sets the image level according to the given state.
	 */
	public void setChecked(boolean state) {
		mCheckState = state ? CHECKED : UNCHECKED;
		this.setImageLevel(mCheckState);
	}
	
	/**
	 * Obtains check state.
	 */
	public boolean isChecked() {
		// Pressed levels are never stored in mCheckState, so only CHECKED counts as checked.
		return mCheckState == CHECKED;
	}

	/**
	 * Sets listener when change states.
	 */
	public void setOnChangeListener(OnChangeListener _listener) {
		mOnChangeListener = _listener;
	}
	
	//--------------------------------------------------------------------------
	// Overrides

	/**
	 * Ignored. Click listeners are not used; use setOnChangeListener instead.
	 */
	@Override
	public void setOnClickListener(OnClickListener l) {
	}

}
