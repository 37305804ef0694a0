/*
 * Checks each expected outcome by the exact class thrown, with thrown returning null when the call
 * succeeds. The calls run in one order against one reset server, and some rely on earlier ones, so
 * reordering them changes what the server answers.
 */
package com.zenrivex.android;

import static org.junit.Assert.assertEquals;

import com.zenrivex.android.error.ZenrivexCredentialsException;
import com.zenrivex.android.error.ZenrivexException;
import com.zenrivex.android.error.ZenrivexForbiddenException;
import com.zenrivex.android.error.ZenrivexNotFoundException;
import com.zenrivex.android.error.ZenrivexServerException;
import com.zenrivex.android.error.ZenrivexThirdPartyServerException;
import com.zenrivex.android.error.ZenrivexWrongParamsException;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rule every job rests on: ZenrivexHttpApiV1 turns the server's "ret" code into the value or
 * into the exception of its range, checked through real replies of the stub server (/stub/fail
 * forces the codes it does not produce by itself).
 */
@RunWith(RobolectricTestRunner.class)
public class ApiReturnCodeTest {

    @Test
    public void eachRetRangeGivesItsException() throws Exception {
        TestSupport.resetServer();
        ZenrivexHttpApiV1 api = ZenrivexHttpApi.createHttpApi(ZenrivexHttpApi.ZENRIVEX_API_DOMAIN, "0", true);
        api.setLoginCookie(ZenrivexApplication.PREFS_LOGIN_COOKIE_KEY, "tok-u1");
        // No login cookie is set on this instance, which is why its getCurrentUser is expected to
        // fail with the credentials exception.
        ZenrivexHttpApiV1 anonymous = ZenrivexHttpApi.createHttpApi(ZenrivexHttpApi.ZENRIVEX_API_DOMAIN, "0", true);

        assertEquals("u1", api.getCurrentUser().getId());
        assertEquals("linxiao@weibo.example", api.getUserSinaEmail());
        assertEquals(ZenrivexWrongParamsException.class, thrown(() -> api.editUserEmail(" ")));
        assertEquals(ZenrivexCredentialsException.class, thrown(anonymous::getCurrentUser));
        api.editUserEmail("u4@mail.example");
        assertEquals(ZenrivexForbiddenException.class, thrown(() -> api.markMessageState("s2", "read")));
        assertEquals(ZenrivexNotFoundException.class, thrown(() -> api.getJobById("none")));
        // This first follow must succeed so that the repeat below gets the already-followed reply,
        // which is expected as ZenrivexServerException.
        api.followAccount("u4");
        assertEquals(ZenrivexServerException.class, thrown(() -> api.followAccount("u4")));
        TestSupport.control("fail", "path=/api/1/user/&ret=50100");
        // ret 50100 must give exactly the base ZenrivexException, since assertEquals on classes
        // accepts no subclass.
        assertEquals(ZenrivexException.class, thrown(api::getCurrentUser));
        TestSupport.control("fail", "path=/api/1/user/&ret=50300");
        assertEquals(ZenrivexThirdPartyServerException.class, thrown(api::getCurrentUser));
    }

    private static Class<?> thrown(Callable<?> call) {
        try {
            call.call();
            return null;
        } catch (Exception e) {
            // getClass gives the runtime class, so a subclass of the expected exception fails the
            // comparison.
            return e.getClass();
        }
    }
}
