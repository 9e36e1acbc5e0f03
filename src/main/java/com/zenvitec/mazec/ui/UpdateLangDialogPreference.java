package com.zenvitec.mazec.ui;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;

/**
 * Dialog preference which can fire events when language candidate dictionary is updated.
 */
public class UpdateLangDialogPreference extends DialogPreference {

	//
	// Public types

	/**
	 * Interface definition for an callback to be invoked when language candidate dictionary is updated.
	 */
	public interface Listener {
		/**
		 * Called when language candidate dictionary is updated.
		 */
		void languagesUpdated();
	}

	//
	// Ctors

	public UpdateLangDialogPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public UpdateLangDialogPreference(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	//
	// Publics

	public void addListener(Listener listener) {
		// Prepends a cell, so listeners are called newest first; adding the same listener twice
		// calls it twice.
		mListeners = new ListenerConsCell(listener, mListeners);
	}

	public void removeListener(Listener listener) {
		if (mListeners != null) {
			// Only the first cell holding the listener is removed.
			mListeners = mListeners.removeListener(listener);
		}
	}

	//
	// Protected

	/**
	 * Fire language dictionary updated event.
	 */
	protected void fireUpdateEvent() {
		if (mListeners != null) {
			// Walks the whole chain through each cell in turn.
			mListeners.languagesUpdated();
		}
	}

	//
	// Private

	/** listener linked list */
	private ListenerConsCell mListeners = null;

	/**
	 * List cell of listeners.
	 */
	private class ListenerConsCell implements Listener {
		ListenerConsCell mCdr;
		Listener mCur;

		protected ListenerConsCell(Listener car, ListenerConsCell cdr) {
			mCur = car;
			mCdr = cdr;
		}

		//
		// Listener methods

		@Override
		public void languagesUpdated() {
			if (mCur != null) {
				mCur.languagesUpdated();
			}
			if (mCdr != null) {
				mCdr.languagesUpdated();
			}
		}

		//
		// Publics

		public ListenerConsCell removeListener(Listener listener) {
			// Matches by identity, not equals.
			if (mCur == listener) {
				return mCdr;
			} else {
				if (mCdr != null) {
					// Recursion depth grows with the number of listeners.
					mCdr = mCdr.removeListener(listener);
				}
				return this;
			}
		}

	}

}
