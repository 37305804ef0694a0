/*
 * Accepts every input, and its null message means no error message.
 */
package com.zenrivex.android.ui.widget.formedittext;

import android.widget.EditText;

public class DummyValidator extends Validator {
	
	 public DummyValidator() {
		 super(null);
	 }
	 
	 public boolean isValid(EditText et) {
		 return true;
	 }
	 
}
