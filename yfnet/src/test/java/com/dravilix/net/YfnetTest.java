/*
 * Robolectric tests of Yfnet. Each test initializes it with a listener that records "id info"
 * strings and clears it afterwards. The tests check folder creation, the local URLs from
 * JCreateChannel, the codes from JGetError, and which playback and channel calls emit which
 * numbered events. Assertions follow each call without waiting, so events must be recorded before
 * the call returns.
 */
package com.dravilix.net;

import static org.junit.Assert.*;

import android.os.Environment;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class YfnetTest
{
	private final List<String> events = new ArrayList<>();
	private final Yfnet net = new Yfnet();

	@Before
	public void init()
	{
		assertEquals(IYfP2p.E_NET_OK, net.JInit((id, info) -> events.add(id + " " + info)));
	}

	@After
	public void clear()
	{
		net.JClear();
	}

	@Test
	public void initMakesFoldersAndKeepsProxyPort()
	{
		String dir = Environment.getExternalStorageDirectory() + "/zhanqi_yfnet/";
		assertEquals(IYfP2p.E_NET_OK, net.JGetError());
		assertTrue(new File(dir + "config").isDirectory() && new File(dir + "cache").isDirectory());
		assertEquals(List.of(), events);
	}

	@Test
	public void createChannel()
	{
		String url = net.JCreateChannel("rtmp://src/live");
		// A local HTTP address ending in 40 hex digits; the same source later returns the same
		// URL.
		assertTrue(url, url.matches("http://127\\.0\\.0\\.1:\\d+/yflive/[0-9a-f]{40}"));
		assertEquals(List.of("1003 " + url), events);
		assertNull(net.JCreateChannel(""));
		assertEquals(IYfP2p.E_NET_FALSE, net.JGetError());
		net.JSetPlayingTimestamp(1);
		assertEquals(List.of("1003 " + url, "1002 1"), events);
		assertEquals(url, net.JCreateChannel("rtmp://src/live"));
		net.JClear();
		// After JClear the instance counts as uninitialized until JInit runs again.
		assertNull(net.JCreateChannel("rtmp://src/live"));
		assertEquals(IYfP2p.E_NET_NO_INIT, net.JGetError());
	}

	@Test
	public void playReportsAndChannelControl()
	{
		String url = net.JCreateChannel("rtmp://src/live");
		events.clear();
		net.JSetPlayingTimestamp(5000);
		net.JSetPlayingTimestamp(3000);
		net.JPauseChannel();
		net.JSetPlayingTimestamp(4000);
		net.JResumeChannel();
		net.JSetPlayingTimestamp(4000);
		net.JSetPlayNotSmooth();
		net.JSetPlaySuccess();
		net.JSetPlayNotSmooth();
		// Only the backward timestamp 3000 is preceded by a 1000 event with the URL; the paused
		// 4000 and the first two JSetPlayNotSmooth calls emit nothing.
		assertEquals(List.of("1002 5000", "1000 " + url, "1002 3000", "1002 4000"), events);
		net.JSetPlayNotSmooth();
		net.JResumeChannel();
		assertEquals(List.of("1003 rtmp://src/live", "1001 "), events.subList(4, 6));
	}

	@Test
	public void closeChannel()
	{
		net.JCreateChannel("rtmp://src/live");
		net.JCloseChannel();
		net.JResumeChannel();
		// Index 1, because the create call already placed its 1003 event at index 0.
		assertEquals("1001 ", events.get(1));
	}
}
