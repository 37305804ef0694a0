/*
 * Checks under Robolectric the validators and FormEditText.testValidity directly on views built
 * with the application context, with no activity involved.
 */
package com.zenrivex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.text.InputType;
import android.widget.EditText;

import com.zenrivex.android.ui.widget.formedittext.DummyValidator;
import com.zenrivex.android.ui.widget.formedittext.EmptyValidator;
import com.zenrivex.android.ui.widget.formedittext.FormEditText;
import com.zenrivex.android.ui.widget.formedittext.RegexpValidator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Rules the subscription dialog and the email verification rest on: the
 * validators and FormEditText.testValidity, which shows the first failing validator's message.
 */
@RunWith(RobolectricTestRunner.class)
public class ValidatorTest {

    private final Context mContext = RuntimeEnvironment.getApplication();

    @Test
    public void validatorsJudgeTheWholeText() {
        EditText field = new EditText(mContext);
        EmptyValidator empty = new EmptyValidator("empty");
        RegexpValidator digits = new RegexpValidator("digits", "\\d+");
        // A new EditText has zero-length text, so EmptyValidator fails on it, while DummyValidator
        // passes even on empty text.
        assertFalse(empty.isValid(field));
        assertTrue(new DummyValidator().isValid(field));
        field.setText(" ");
        assertTrue(empty.isValid(field)); // only zero-length text is empty
        field.setText("12a");
        assertFalse(digits.isValid(field)); // a part that matches is not enough
        field.setText("12");
        assertTrue(digits.isValid(field));
    }

    @Test
    public void testValidityShowsTheFirstFailingMessage() {
        FormEditText keyword = new FormEditText(mContext);
        keyword.setInputType(InputType.TYPE_CLASS_TEXT);
        // With plain text input only the empty check applies: empty text fails with the
        // empty-field message, and any non-empty text passes, even one that is not an email
        // address.
        assertFalse(keyword.testValidity());
        assertEquals(mContext.getString(R.string.error_field_empty), keyword.getError().toString());
        keyword.setText("not an email");
        assertTrue(keyword.testValidity());

        FormEditText email = new FormEditText(mContext);
        email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        // With the email variation set, empty text still reports the empty-field message rather
        // than the email one, since testValidity shows the first failing validator.
        assertFalse(email.testValidity());
        assertEquals(mContext.getString(R.string.error_field_empty), email.getError().toString());
        email.setText("u1@example");
        assertFalse(email.testValidity());
        assertEquals(mContext.getString(R.string.error_email_invalid), email.getError().toString());
        email.setText("u1@example.com");
        assertTrue(email.testValidity());
    }
}
