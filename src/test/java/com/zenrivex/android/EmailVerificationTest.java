package com.zenrivex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.zenrivex.android.ui.EmailVerificationActivity;
import com.zenrivex.android.ui.HomeActivity;
import com.zenrivex.android.ui.LoginActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Email verification: the field is prefilled with the Sina email; Done refuses an empty or
 * non-email value without sending it, saves the address and shows "email taken" while another
 * user has it (the message stays new), saves a free one, marks the email_required message read and opens home; without a message id
 * it goes back to login.
 */
@RunWith(RobolectricTestRunner.class)
public class EmailVerificationTest {

    private ZenrivexApplication mApp;

    @Before
    public void setUp() {
        TestSupport.resetServer();
        mApp = TestSupport.signIn("u2");
    }

    @Test
    public void doneValidatesSavesTheEmailMarksTheMessageReadAndOpensHome() {
        EmailVerificationActivity a = open("s1");
        EditText field = (EditText) a.findViewById(R.id.email_verification_edit);
        for (String bad : new String[] {"", "wangfang@"}) {
            field.setText(bad);
            TestSupport.clickMenuItem(a, a.getString(R.string.done));
            assertEquals(a.getString(R.string.error_input), ShadowToast.getTextOfLatestToast());
        }
        assertTrue(state().contains("\"email\":null"));

        field.setText("u4@mail.example");
        TestSupport.clickMenuItem(a, a.getString(R.string.done));
        String taken = a.getString(R.string.error_email_taken);
        TestSupport.waitFor(() -> taken.equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(a.isFinishing());
        assertTrue(field.isEnabled());
        assertTrue(state().contains("{\"id\":\"s1\",\"type\":\"email_required\",\"state\":\"new\"}"));

        field.setText("wang@mail.example");
        TestSupport.clickMenuItem(a, a.getString(R.string.done));
        TestSupport.waitFor(a::isFinishing);
        Intent next = shadowOf(mApp).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(state().contains("\"email\":\"wang@mail.example\""));
        assertTrue(state().contains("{\"id\":\"s1\",\"type\":\"email_required\",\"state\":\"read\"}"));
        assertTrue(mApp.isEmailVerified());
    }

    @Test
    public void withoutMessageIdDoneGoesBackToLogin() {
        EmailVerificationActivity a = open(null);
        TestSupport.clickMenuItem(a, a.getString(R.string.done));
        assertEquals(a.getString(R.string.error_email_msg), ShadowToast.getTextOfLatestToast());
        Intent next = shadowOf(mApp).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(a.isFinishing());
        assertTrue(state().contains("\"email\":null"));
    }

    /** Opens the screen with this message id and waits for the Sina email the server gives. */
    private static EmailVerificationActivity open(String msgId) {
        Intent intent = new Intent().putExtra("msg_id", msgId);
        EmailVerificationActivity a = Robolectric.buildActivity(EmailVerificationActivity.class, intent)
                .setup().get();
        EditText field = (EditText) a.findViewById(R.id.email_verification_edit);
        TestSupport.waitFor(() -> "wangfang@weibo.example".equals(field.getText().toString()));
        return a;
    }

    private static String state() {
        return TestSupport.control("state", "user=u2");
    }
}
