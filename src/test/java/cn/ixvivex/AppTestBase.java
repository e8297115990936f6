package cn.ixvivex;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import cn.ixvivex.util.ApiCache;

import java.util.function.BooleanSupplier;

import org.junit.Before;

import server.GameServer;

/** The job tests' base: one server stand-in a JVM, and CloudApi's setting pointed at it. */
public abstract class AppTestBase {

    protected static GameServer sServer;

    @Before
    public void startServer() throws Exception {
        if (sServer == null) {
            sServer = GameServer.start(0);
            System.setProperty("game7.api.host", "127.0.0.1");
            System.setProperty("game7.api.port", String.valueOf(sServer.getPort()));
        }
        ApiCache.clearCache();
    }

    /** Runs the main looper until the app's background work makes the condition true. */
    protected static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }
}
