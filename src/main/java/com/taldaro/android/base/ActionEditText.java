/*
 * Extends the platform text field and changes only the editor flags it reports to the keyboard,
 * after the superclass has filled them in.
 */
package com.taldaro.android.base;

import android.content.Context;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

/**
 * An EditText whose keyboard shows its IME action key (android:imeOptions) even when the field
 * is multi-line, where Android would otherwise offer a new-line key.
 */
public class ActionEditText extends EditText {

	public ActionEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
		InputConnection connection = super.onCreateInputConnection(outAttrs);
		// Clearing the flag has to come after super, which is what sets the no-enter-action flag
		// for multi-line fields.
		outAttrs.imeOptions &= ~EditorInfo.IME_FLAG_NO_ENTER_ACTION;
		return connection;
	}
}
