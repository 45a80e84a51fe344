/*
 * Drives the account calls of PlatformApi and UserManager against the back end that BackendTest
 * provides, turning each asynchronous reply into a value in an AtomicReference that await reads.
 * codeOf and resultOf build the two callback shapes: a JSON reply yields its "code" field, a
 * string reply the negated HTTP status, and a CloudCallback its code plus the Boolean result. Each
 * step sets the shared reference back to null before the next call, so the value awaited comes
 * from that call and not from the previous one.
 */
package com.dorvania.yicamera.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorvania.yicamera.api.http.CloudCallback;
import com.dorvania.yicamera.base.UserManager;
import com.dorvania.yicamera.bean.UserInfo;
import com.dorvania.yicamera.event.RxBus;
import com.dorvania.yicamera.event.model.IntEvent;

import org.json.JSONObject;
import org.junit.Test;

import java.util.concurrent.atomic.AtomicReference;

import rx.Subscription;

import standin.backend.StandInServer;

public class UserSessionTest extends BackendTest {

    /**
     * Negating the status keeps a plain-text reply apart from a JSON code. A text reply with
     * status 500 records -500, so it cannot be mistaken for a code such as 20000.
     */
    static ApiResponseHandler codeOf(AtomicReference<Integer> code) {
        return new ApiResponseHandler() {
            @Override
            public void handleStringResult(int statusCode, String content) {
                code.set(-statusCode);
            }

            @Override
            public void handleJsonResult(int statusCode, JSONObject res) {
                // A JSON reply without a "code" field records 0, since optInt falls back to 0.
                code.set(res.optInt("code"));
            }
        };
    }

    /**
     * On failure only the code is set and result keeps what it held. The first test reuses
     * firstLogin across a refused and an accepted login, and checks it only after the second.
     */
    static CloudCallback<Boolean> resultOf(AtomicReference<Integer> code, AtomicReference<Boolean> result) {
        return new CloudCallback<Boolean>() {
            @Override
            public void onSuccess(int c, Boolean r) {
                result.set(r);
                code.set(c);
            }

            @Override
            public void onFailure(int c, android.os.Bundle extras) {
                code.set(c);
            }
        };
    }

    @Test
    public void registerByMobileThenLogInAndAWrongPasswordIsRefused() {
        // Built without a token or secret, unlike the PlatformApi in the second test, which uses
        // the signed-in user's.
        PlatformApi platform = new PlatformApi(null, null);
        AtomicReference<Integer> code = new AtomicReference<>();
        // The captcha request is expected to answer with a string, so this handler records the raw
        // status and marks an unexpected JSON reply as -1.
        platform.getValidationCode(new ApiResponseHandler() {
            @Override
            public void handleStringResult(int statusCode, String content) {
                code.set(statusCode);
            }

            @Override
            public void handleJsonResult(int statusCode, JSONObject res) {
                code.set(-1);
            }
        });
        assertEquals(200, (int) await(code));
        code.set(null);
        // The SMS code request sends the captcha the server last issued, read back through
        // StandInServer.lastMessage rather than from the reply.
        platform.getSmsValidationCode("13800000001", StandInServer.lastMessage("captcha"), codeOf(code));
        assertEquals(20000, (int) await(code));
        code.set(null);
        // Registration uses the SMS code last sent to that same number.
        platform.registerByMobile("13800000001", StandInServer.lastMessage("13800000001"), "Secret#123", "CN", codeOf(code));
        assertEquals(20000, (int) await(code));

        AtomicReference<Boolean> firstLogin = new AtomicReference<>();
        code.set(null);
        // A wrong password is tried first, and the refusal must come back as code 20261.
        UserManager.getInstance().loginByMobileOrEmail("13800000001", "wrong", resultOf(code, firstLogin));
        assertEquals(20261, (int) await(code));

        code.set(null);
        UserManager.getInstance().loginByMobileOrEmail("13800000001", "Secret#123", resultOf(code, firstLogin));
        assertEquals(20000, (int) await(code));
        assertTrue(firstLogin.get());
        assertEquals("13800000001", UserManager.getInstance().getUser().getMobile());
        assertFalse(UserManager.getInstance().getUser().getToken().isEmpty());
    }

    @Test
    public void aDeletedAccountEndsTheSessionOnItsNextRequest() {
        logIn("13800000011");
        AtomicReference<Integer> code = new AtomicReference<>();
        // Deletion with a wrong password is refused with the same 20261 the login test sees,
        // before the right password is tried.
        UserManager.getInstance().deleteAccount("wrong", resultOf(code, new AtomicReference<>()));
        assertEquals(20261, (int) await(code));
        code.set(null);
        UserManager.getInstance().deleteAccount("Secret#123", resultOf(code, new AtomicReference<>()));
        assertEquals(20000, (int) await(code));

        AtomicReference<Integer> event = new AtomicReference<>();
        // The subscription is made before the request, so the IntEvent posted in reaction to it is
        // caught. The test expects value 3.
        Subscription subscription = RxBus.getInstance().observe(IntEvent.class).subscribe(e -> event.set(e.value));
        UserInfo user = UserManager.getInstance().getUser();
        // The token and secret of the deleted account are still returned by getUser, so this
        // request goes out with them.
        new PlatformApi(user.getToken(), user.getTokenSecret()).getUserProp(user.getUserName(), codeOf(code));
        assertEquals(3, (int) await(event));
        // Unsubscribes so this listener does not outlive the test on the shared RxBus instance.
        subscription.unsubscribe();
    }
}
