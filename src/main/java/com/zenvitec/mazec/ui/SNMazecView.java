/*
 * Subclass of MazecView that adds nothing; each constructor passes straight to its superclass.
 */
package com.zenvitec.mazec.ui;

import android.content.Context;
import android.util.AttributeSet;

public class SNMazecView extends MazecView {
	public SNMazecView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public SNMazecView(Context context) {
		super(context);
	}
}
