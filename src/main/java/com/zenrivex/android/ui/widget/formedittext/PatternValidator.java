package com.zenrivex.android.ui.widget.formedittext;

import android.widget.EditText;

import java.util.regex.Pattern;

/**
 * Passes when the whole text of the field matches the pattern.
 */
public class PatternValidator extends Validator {

	private final Pattern pattern;

	public PatternValidator(String message, Pattern _pattern) {
		super(message);
		pattern = _pattern;
	}

	public boolean isValid(EditText et) {
		return pattern.matcher(et.getText()).matches();
	}

}
