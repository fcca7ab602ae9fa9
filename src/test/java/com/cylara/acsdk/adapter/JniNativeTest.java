package com.cylara.acsdk.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Application;

import com.cylara.acsdk.core.AcsConfig;
import com.cylara.utils.AppInitializer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URL;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class JniNativeTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        AppInitializer.init(app);
    }

    @Test
    public void theEngineRunsFromTheLoadedLibraries() {
        JniNative.loadLibraries(app, null);
        JniNative.initClasses();
        String root = app.getFilesDir().getPath();
        JniNative.nativeInit(root, app.getCacheDir().getPath());
        assertEquals(root, AcsConfig.getRootPath());
        assertEquals(AcsConfig.getVersion() + ", " + AcsConfig.getBuildVersion(), AcsConfigEx.getVersionInfo());
    }

    /** The control and upload channels open their TLS sockets with this store, as WsClient does. */
    @Test
    public void theKeyStoreOpensTlsToTheServer() throws Exception {
        JniNative.loadLibraries(app, null);
        StubServer.start();
        KeyStore store = JniNative.getKeyStore();
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, "KEYSTORE_PASSWORD".toCharArray());
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(store);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        HttpsURLConnection connection = (HttpsURLConnection) new URL("https://localhost/").openConnection();
        connection.setSSLSocketFactory(tls.getSocketFactory());
        assertEquals(404, connection.getResponseCode());

        Cipher cipher = JniNative.getCipher();
        assertNotEquals(0, cipher.doFinal("log line".getBytes()).length);
    }
}
