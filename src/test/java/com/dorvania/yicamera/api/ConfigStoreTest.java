/*
 * Fetches the app config through BaseApiClient, saves it with ConfigStore and reads it back. The
 * checks cover four things: the upgrade block is parsed, "&&" in the upgrade message becomes a
 * line break, premium_user is read, and weixinFlag is 1 even though the config leaves it out.
 */
package com.dorvania.yicamera.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorvania.yicamera.config.ConfigJson;
import com.dorvania.yicamera.config.ConfigStore;

import org.json.JSONObject;
import org.junit.Test;

import java.util.concurrent.atomic.AtomicReference;

import standin.backend.StandInServer;

public class ConfigStoreTest extends BackendTest {

    @Test
    public void theServerConfigIsFetchedAndKeptInTheStore() throws Exception {
        StandInServer.setAppConfig(new JSONObject("{\"androidUpgrate\": {\"androidForceVersionCode\": 90,"
                + " \"androidLatestVersionCode\": 120, \"androidLatestVersionMsg\": \"Faster&&Safer\"}, \"premium_user\": true}"));
        AtomicReference<JSONObject> data = new AtomicReference<>();
        new BaseApiClient().getAppConfigWithCity("", "1.0", "0", "USA", "en-US", "", new ApiResponseHandler() {
            @Override
            public void handleStringResult(int statusCode, String content) {
            }

            @Override
            public void handleJsonResult(int statusCode, JSONObject res) {
                // Only a code of 20000 yields data; any other code leaves null, so await fails on
                // timeout instead of with a null pointer.
                data.set(res.optInt("code") == 20000 ? res.optJSONObject("data") : null);
            }
        });
        ConfigStore.saveConfig(new ConfigJson(await(data)));

        ConfigJson saved = ConfigStore.getConfig();
        assertTrue(saved.upgrade.parsed);
        assertEquals(120, saved.upgrade.latestVersionCode);
        // The message's "&&" is stored as a line break.
        assertEquals("Faster\nSafer", saved.upgrade.latestVersionMsg);
        assertTrue(saved.premiumUser);
        // The config sets no weixinFlag, so the 1 comes from how ConfigJson fills a missing value.
        assertEquals(1, saved.weixinFlag);
    }
}
