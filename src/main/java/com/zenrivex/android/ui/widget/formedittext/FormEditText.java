package com.zenrivex.android.ui.widget.formedittext;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.Patterns;
import android.widget.EditText;

import com.zenrivex.android.R;

import java.util.ArrayList;

/**
 * An EditText that checks its own text. It must not be empty and, when its input type is an
 * email address, must be an email address. testValidity shows the first failure as the field's
 * error.
 */
public class FormEditText extends EditText {

	public FormEditText(Context context) {
		super(context);
	}

	public FormEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FormEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Runs the validators in order. The first one that fails sets its message as the error and
	 * false is returned; true when all pass.
	 */
	public boolean testValidity() {
		for (Validator validator : getValidators()) {
			if (!validator.isValid(this)) {
				setError(validator.getErrorMessage(this));
				return false;
			}
		}
		return true;
	}

	/**
	 * Built from the current input type, so a type set after inflation is honoured.
	 */
	private ArrayList<Validator> getValidators() {
		ArrayList<Validator> validators = new ArrayList<Validator>();
		validators.add(new EmptyValidator(getContext().getString(R.string.error_field_empty)));
		if ((getInputType() & InputType.TYPE_MASK_VARIATION) == InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS) {
			validators.add(new RegexpValidator(getContext().getString(R.string.error_email_invalid),
					Patterns.EMAIL_ADDRESS.pattern()));
		} else {
			validators.add(new DummyValidator());
		}
		return validators;
	}

}
