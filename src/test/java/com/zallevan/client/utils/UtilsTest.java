/*
 * Tests three Utils paths against CloudApi and ObsServer. startTask restores an app backup into a
 * tar file, requestAppList stores a group's install list, and isInBlacklist decides from that
 * stored list. setUp gives the request singleton the user, phone, token and secret values that the
 * server calls use. The install list lives in the play-config preferences under
 * cloud_app_sp_install_black_list, which links the last two tests.
 */
package com.zallevan.client.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import com.zallevan.client.api.CloudAppClient;
import com.zallevan.client.player.AcsPlayerService;
import com.zallevan.client.player.PlayerEventHub;
import com.zallevan.client.request.RequestFactory;
import com.cylara.utils.AppInitializer;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.CloudApi;
import stub.ObsServer;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    private Bundle bundle;

    @Before
    public void setUp() throws Exception {
        CloudApi.start();
        ObsServer.start();
        CloudAppClient.init(RuntimeEnvironment.getApplication(), null);
        AppInitializer.init(RuntimeEnvironment.getApplication());
        bundle = new Bundle();
        bundle.putString("userId", "user-1");
        bundle.putString("userPhoneId", "phone-1");
        bundle.putString("accessToken", "token-user-1");
        bundle.putString("secretKey", "secret-user-1");
        RequestFactory.getRequest().putBundle(bundle);
    }

    /**
     * Idles the main looper and sleeps 50 ms per round for at most 400 rounds, about 20 seconds.
     * It then returns even if the condition never held, leaving the following assertions to report
     * the failure.
     */
    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    @Test
    public void backupIsDownloadedAndRepackedWithoutDataLocal() throws Exception {
        List<String> calls = new CopyOnWriteArrayList<>();
        // Records each callback as its name plus its first argument, so the restore-complete call
        // can be matched together with its path.
        PlayerEventHub.setCallback((CloudAppClient.Callback) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{CloudAppClient.Callback.class}, (proxy, method, args) -> {
                    // Object methods are answered locally, so they never show up in the record.
                    if (method.getDeclaringClass() == Object.class) {
                        return method.getName().equals("hashCode") ? 0 : method.getName().equals("equals") ? proxy == args[0] : "callback";
                    }
                    calls.add(method.getName() + ":" + (args == null ? "" : args[0]));
                    return null;
                }));
        // With no session running, the last backup is restored without taking a new one first.
        AcsPlayerService.getInstance().close();
        RequestFactory.getRequest().deviceDistribute(RuntimeEnvironment.getApplication(), bundle);
        File target = new File(RuntimeEnvironment.getApplication().getFilesDir(), "restore/backup.tar");
        target.getParentFile().mkdirs();
        Bundle extras = new Bundle(bundle);
        // appBackupFileRestorePath tells startTask where to write the repacked tar; its parent
        // folder is created beforehand.
        extras.putString("appBackupFileRestorePath", target.getPath());
        extras.putString("pkgName", "com.demo.game");

        Utils.startTask(extras);
        // The wait ends on any onRestoreFiles call, so a failure callback ends it as well and the
        // next assertion prints every call.
        waitFor(() -> calls.stream().anyMatch(c -> c.startsWith("onRestoreFiles")));

        assertTrue(calls.toString(), calls.contains("onRestoreFilesDownloadComplete:" + target.getPath()));
        List<String> names = new ArrayList<>();
        // The tar must keep the app's file under data/data/phone-1 and must have no entry
        // containing data/local.
        try (TarArchiveInputStream tar = new TarArchiveInputStream(new FileInputStream(target))) {
            for (TarArchiveEntry e = tar.getNextEntry(); e != null; e = tar.getNextEntry()) {
                names.add(e.getName());
            }
        }
        assertTrue(names.toString(), names.stream().anyMatch(n -> n.contains("data/data/phone-1/files/save.dat")));
        assertTrue(names.toString(), names.stream().noneMatch(n -> n.contains("data/local")));
    }

    @Test
    public void installListOfTheAppGroupIsFetchedAndChecked() throws Exception {
        // CloudApi serves this blacklist for group-1. requestAppList stores it in the preferences
        // asynchronously, so the wait watches for the stored string to become non-empty.
        CloudApi.INSTALL_LISTS.put("group-1", new JSONObject().put("installBlacklist", new JSONArray().put("com.bad")));
        Utils.requestAppList("group-1");
        waitFor(() -> !Utils.getPlayConfigPrefs().getString("cloud_app_sp_install_black_list", "").isEmpty());

        // Matching is by prefix: "com.bad" blocks "com.bad.game" but not "com.good.game".
        assertTrue(Utils.isInBlacklist("com.bad.game"));
        assertFalse(Utils.isInBlacklist("com.good.game"));
    }

    @Test
    public void blacklistDecidesByPrefixAndTheWhitelistOnlyWithoutIt() {
        // Writing the stored list directly tests the decision without the server.
        Utils.getPlayConfigPrefs().edit().putString("cloud_app_sp_install_black_list",
                "{\"installBlacklist\":[\"com.bad\"],\"installWhitelist\":[\"com.bad.ok\"]}").commit();
        // The prefix is a plain string prefix, so "com.bad" also blocks "com.badge". A whitelist
        // entry does not lift a blacklist hit: "com.bad.ok" stays blocked.
        assertTrue(Utils.isInBlacklist("com.badge"));
        assertTrue(Utils.isInBlacklist("com.bad.ok"));
        assertFalse(Utils.isInBlacklist("com.good"));

        // With an empty blacklist the whitelist decides: "com.good.game" passes by prefix, and
        // "com.other" is blocked.
        Utils.getPlayConfigPrefs().edit().putString("cloud_app_sp_install_black_list",
                "{\"installBlacklist\":[],\"installWhitelist\":[\"com.good\"]}").commit();
        assertFalse(Utils.isInBlacklist("com.good.game"));
        assertTrue(Utils.isInBlacklist("com.other"));

        // Stored text that is not JSON blocks nothing.
        Utils.getPlayConfigPrefs().edit().putString("cloud_app_sp_install_black_list", "not json").commit();
        assertFalse(Utils.isInBlacklist("com.other"));
    }
}
