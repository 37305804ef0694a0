/*
 * Compiles the regex once for PatternValidator; invalid syntax throws PatternSyntaxException here.
 */
package com.zenrivex.android.ui.widget.formedittext;

import java.util.regex.Pattern;

public class RegexpValidator extends PatternValidator {
	public RegexpValidator(String message, String _regexp) {
		super(message, Pattern.compile(_regexp));
	}
}
