package com.cylavio.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import stubs.NasApiStub;

/**
 * Each test class runs in its own JVM (see the pom), so the app's static state and its
 * cylavio.api.url, read once, belong to the stand-in that the class starts.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BaseTeste {

    static NasApiStub nas;

    @BeforeClass
    public static void iniciarNas() throws IOException {
        nas = new NasApiStub(0);
        System.setProperty("cylavio.api.url", "http://127.0.0.1:" + nas.porta() + NasApiStub.CAMINHO);
    }

    /** The next test starts with an empty stand-in on the same port. */
    @After
    public void reiniciarNas() throws IOException {
        int porta = nas.porta();
        nas.parar();
        nas = new NasApiStub(porta);
    }

    @AfterClass
    public static void pararNas() {
        nas.parar();
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static NotificationManager nm() {
        return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    static ConnectivityManager cm() {
        return (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /** The host's default network has no internet capability until this gives it one. */
    static void ligarRede() {
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm()).setNetworkCapabilities(cm().getActiveNetwork(), caps);
    }

    /** Runs the main looper until the condition holds, for ten seconds at most. */
    static void esperar(BooleanSupplier condicao) throws InterruptedException {
        long limite = System.currentTimeMillis() + 10_000;
        while (!condicao.getAsBoolean()) {
            assertTrue("condição não cumprida em 10 s", System.currentTimeMillis() < limite);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
