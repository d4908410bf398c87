/*
 * Base class for Robolectric SDK tests. Before each test it starts the shared test server if
 * needed, points the SDK at it through the "valravik.server" system property and clears the SDK's
 * static context and token. After each test it waits until SerialTaskExecutor's running count is
 * zero. Tests read the server's printed lines with line and payload, which idle the main looper
 * while polling so that the SDK's main-thread callbacks run.
 */
package com.valravik.android;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.valravik.android.service.client.SerialTaskExecutor;

import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

/**
 * Runs each test against the stand-in server with the test's own data, the SDK pointed at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestCase {

    /**
     * Static, so a single server is started on the first test and used by every test in the JVM.
     */
    protected static StandInServer server;
    protected Application app;

    @Before
    public void pointAtServer() throws Exception {
        if (server == null) {
            // Port 0 lets the system choose a free port; address() gives the one chosen.
            server = StandInServer.start(0, Paths.get("src/test/resources/server"));
        }
        System.setProperty("valravik.server", server.address());
        // Clearing the printed lines means a test sees only the output of its own requests.
        server.printed.clear();
        app = RuntimeEnvironment.getApplication();
        // Clearing the static context and token stops one test's initialization from reaching into
        // the next.
        setStatic(PyzeManager.class, "sContext", null);
        PyzeManager.fcmToken = null;
    }

    /** Lets the SDK's requests end, so that none runs into the next test. */
    @After
    public void drain() {
        // Integer.valueOf(0).equals also handles a null value without throwing.
        await(() -> Integer.valueOf(0).equals(getStatic(SerialTaskExecutor.class, "taskRunningCount")));
    }

    protected void init() {
        Pyze.initialize(app, "test-app-key", "PyzelogLevelAll");
        // Takes the traits payload that initialize sends, so a test's later payload calls find its
        // own traffic.
        payload("t");
    }

    /** Idles the main looper until the condition holds; fails after ten seconds. */
    protected static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Idling runs pending main-thread work, such as onPostExecute, before each check.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // Fails once ten seconds have passed since the wait began.
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The first line that the server printed starting with the prefix, without it; null after the wait. */
    protected static String line(String prefix, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            for (String line : server.printed) {
                // Removing the matched line consumes it, so the next call finds the next match;
                // the result of remove decides whether the line is returned.
                if (line.startsWith(prefix) && server.printed.remove(line)) {
                    return line.substring(prefix.length());
                }
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // Returned only when no matching line appeared within millis.
        return null;
    }

    /** The next payload of the class that reaches the server. */
    protected static JSONObject payload(String className) {
        // The prefix is the class name plus a space; e.g. a printed line of e followed by
        // {"event":"x"} yields {"event":"x"}.
        String json = line(className + " ", 10000);
        assertTrue("no " + className + " payload", json != null);
        try {
            return new JSONObject(json);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    protected static void assertNothingSent() {
        // An empty prefix matches any line, so this asserts that nothing at all was printed within
        // 500 ms.
        assertNull(line("", 500));
    }

    protected static Object getStatic(Class<?> type, String name) {
        try {
            Field field = type.getDeclaredField(name);
            // setAccessible allows reading private statics such as taskRunningCount.
            field.setAccessible(true);
            return field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    protected static void setStatic(Class<?> type, String name, Object value) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
