/*
 * Base for EditText checks: subclasses implement isValid, and the optional message, where null
 * means none, is the same for every field.
 */
package com.zenrivex.android.ui.widget.formedittext;

import android.widget.EditText;

public abstract class Validator {
	 protected String errorMessage;
	 
	 public Validator(String _customErrorMessage) {
		 errorMessage = _customErrorMessage;
	 }
	 public abstract boolean isValid(EditText et);
 
	 public boolean hasErrorMessage(EditText et) {
		 return (errorMessage != null);
	 }
	 
	 public String getErrorMessage(EditText et) {
		 return this.errorMessage;
	 }
}
