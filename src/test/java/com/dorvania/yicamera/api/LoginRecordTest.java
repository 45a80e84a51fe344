/*
 * Logs the same account in twice and fetches its login records through LoginInfoManager. It stores
 * them through the MessageDbManager dao and checks they read back with the loopback address and
 * the latest login time.
 */
package com.dorvania.yicamera.api;

import static org.junit.Assert.assertEquals;

import com.dorvania.yicamera.ads.MessageDbManager;
import com.dorvania.yicamera.base.LoginInfoManager;
import com.dorvania.yicamera.base.UserManager;
import com.dorvania.yicamera.bean.LoginDevice;

import org.junit.Test;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class LoginRecordTest extends BackendTest {

    @Test
    public void theAccountsLoginsAreFetchedIntoTheMessageStore() throws Exception {
        String user = logIn("13800000012").getUserName();
        // The one-second pause gives the two logins different times.
        Thread.sleep(1000);
        logIn("13800000012");
        AtomicReference<List<LoginDevice>> logins = new AtomicReference<>();
        LoginInfoManager.getInstance().getLoginInfos("", 0, System.currentTimeMillis(), 0, 15,
                (success, code, result) -> logins.set(result));
        assertEquals(2, await(logins).size());
        MessageDbManager.MessageDao dao = MessageDbManager.getInstance().getMessageDao();
        dao.insertLoginInfos(logins.get());

        List<LoginDevice> stored = dao.queryLoginInfos(user, 0, 15);
        assertEquals(2, stored.size());
        // The back end runs locally, so every login comes from 127.0.0.1.
        assertEquals("127.0.0.1", stored.get(0).loginIp);
        // The latest stored record must match the second entry fetched from the server.
        assertEquals(logins.get().get(1).loginTime, dao.getLatestLoginRecord(UserManager.getInstance().getUser().getUserName()).loginTime);
    }
}
