/*
 * Robolectric tests that create K2Pagent instances over UDP. They check the connect message, the
 * speed and timeout reports sent to the callback, RunInfo snapshots, shutdown by destroy, and the
 * log lines written when construction fails or no callback is given. Each test compares the
 * recorded callback output, in order, with an exact expected list.
 */
package com.dravilix.net;

import static com.dravilix.net.K2Pagent.*;
import static org.junit.Assert.*;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class K2PagentTest {

    /**
     * Copy-on-write because reports arrive while the test thread is polling and reading the list.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final K2PagentCallback cb = new K2PagentCallback() {
        public void onPostSpeed(double send, double recv) { events.add(send + "/" + recv); }
        public void onPostInfo(String info) { events.add(info); }
    };

    private K2Pagent agent(int userMode, String url, int timeout) {
        return new K2Pagent(userMode, NET_MODE_UDP, url, timeout, new byte[7], cb);
    }

    /**
     * Polls at most 50 times at 100 ms, about five seconds, and returns quietly on timeout, so
     * only the assertion that follows can fail.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 50 && !done.getAsBoolean(); i++)
            Thread.sleep(100);
    }

    private static long logged(String msg) {
        return ShadowLog.getLogsForTag("K2Pagent").stream().filter(l -> l.msg.equals(msg)).count();
    }

    @Test
    public void create() {
        K2Pagent push = agent(USER_MODE_PUSH, "stream-1", 2);
        assertEquals(List.of("connecting stream-1"), events);
        assertEquals("stream-1", push.getUrl());
        assertFalse(push.getVersion().isEmpty());
        push.destroy();
    }

    @Test
    public void reports() throws Exception {
        K2Pagent push = agent(USER_MODE_PUSH, "stream-1", 2);
        await(() -> events.contains("timeout"));
        push.destroy();
        K2Pagent pull = agent(USER_MODE_PULL, "stream-2", 1);
        await(() -> events.size() == 7);
        pull.destroy();
        // With timeout 2 the push agent sends two speed reports before "timeout"; the pull agent
        // with timeout 1 sends one.
        assertEquals(List.of("connecting stream-1", "7.0/0.0", "0.0/0.0", "timeout",
                "connecting stream-2", "0.0/0.0", "timeout"), events);
    }

    @Test
    public void runInfoIsSnapshot() throws Exception {
        K2Pagent push = agent(USER_MODE_PUSH, "stream-1", 5);
        K2Pagent.RunInfo first = push.getRunInfo();
        // A later call shows a larger duration, so the first object keeps its own values and does
        // not follow the agent.
        assertTrue(push.getRunInfo().sndRtoDuration > first.sndRtoDuration);
        push.destroy();
        // Read after destroy, the two fields still add up to the timeout of 5 given at creation.
        assertEquals(5f, first.sndRtoDuration + first.sndRto, 0.01f);
        assertEquals(7, first.sndWnd);
    }

    @Test
    public void destroyStopsReports() throws Exception {
        K2Pagent push = agent(USER_MODE_PUSH, "stream-1", 1);
        push.destroy();
        assertNull(push.getUrl());
        Thread.sleep(1500);
        assertEquals(List.of("connecting stream-1"), events);
    }

    @Test
    public void errorPaths() throws Exception {
        assertNull(agent(2, "stream-1", 1).getUrl());
        assertNull(agent(USER_MODE_PUSH, "", 1).getUrl());
        // The bad user mode 2 and the empty URL each log this line once, and each leaves getUrl
        // null.
        assertEquals(2, logged("K2Pagent: -1"));
        K2Pagent quiet = new K2Pagent(USER_MODE_PULL, NET_MODE_UDP, "stream-2", 1, null, null);
        await(() -> logged("onPostInfo info: timeout") == 1);
        quiet.destroy();
        // With a null callback the timeout goes only to the log, so the list stays empty.
        assertEquals(List.of(), events);
    }
}
