/*
 * Robolectric tests that call SocketclusterService methods by name from a semicolon-separated
 * script, against a SocketCluster server at localhost:8000. They check the text the UnityPlayer
 * class logs under tag Unity. play binds SCSocketService to the test application, then runs each
 * call. After each call it waits and drains the main looper, and at the end it returns the log
 * gathered for that script. Example runs a script taken from the "calls" system property.
 */
package org.eu.chege.socketcluster.unityplugin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SocketclusterServiceTest {
	/**
	 * GetState runs before Connect, so the first state reported is CLOSED.
	 */
	static final String CONNECT = "StartSocketService;GetState;SetPath /socketcluster/;Connect ws://localhost:8000;";
	final SocketclusterService plugin = new SocketclusterService();
	final Application app = RuntimeEnvironment.getApplication();

	// Calls the plug-in by name, as C# does
	String play(String calls) throws Exception {
		plugin.SetContext(app);
		// Lets bindService on the test application connect to a fresh SCSocketService binder.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SCSocketService.class), new SCSocketService().onBind(null));
		// The returned log then covers only this script.
		ShadowLog.clear();
		for (String call : calls.split(";")) {
			String[] words = call.split(" ");
			for (Method method : plugin.getClass().getMethods())
				if (method.getName().equals(words[0]))
					method.invoke(plugin, words[0].equals("Subscriptions") ? new Object[] {Boolean.valueOf(words[1])}
							: Arrays.copyOfRange(words, 1, words.length));
			// The sleep gives the socket thread time for server replies, and idle delivers
			// broadcasts queued on the main looper.
			Thread.sleep(500);
			shadowOf(Looper.getMainLooper()).idle();
		}
		String log = "";
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) log += item.msg + "\n";
		return log;
	}

	@After
	public void stop() {
		plugin.StopSocketService();
	}

	@Test
	public void connects() throws Exception {
		String log = play(CONNECT + "GetState;Disconnect;GetState");
		// The expected order is CLOSED, the handshake reply, OPEN, normal close code 1000, then
		// CLOSED.
		assertTrue(log, log.matches("(?s).*CLOSED.*OnConnected: \\{.*OPEN.*OnDisconnected: 1000.*CLOSED.*"));
		// Once stopped, GetState logs nothing.
		assertEquals("", play("StopSocketService;GetState"));
		assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
		assertTrue(play("StartSocketService;Connect ws://localhost:1").contains("OnConnectError"));
	}

	@Test
	public void channels() throws Exception {
		String log = play(CONNECT + "Subscribe hall;Publish hall hi;Subscriptions false");
		assertTrue(log, log.contains("OnPublish: {\"data\":\"hi\",\"channel\":\"hall\"}") && log.contains("[\"hall\"]"));
		// After unsubscribing, the first logged line is the empty list, so the publication no
		// longer arrives.
		assertTrue(play("Unsubscribe hall;Publish hall hi;Subscriptions true").startsWith("SocketManager.OnSubscriptions: []"));
	}

	@Test
	public void events() throws Exception {
		assertTrue(play(CONNECT + "RegisterEvent echo;Emit echo hi").contains("OnEvent: {\"data\":\"hi\",\"eventName\":\"echo\"}"));
		// An unregistered event produces no log at all.
		assertEquals("", play("UnregisterEvent echo;Emit echo hi"));
	}

	@Test
	public void authenticates() throws Exception {
		String log = play(CONNECT + "RegisterEvent #setAuthToken;RegisterEvent echo;Authenticate forged;Emit login bob");
		assertTrue(log, log.contains("AuthTokenInvalidError"));
		// Keeps only the first run beginning "eyJ" from the log.
		String token = log.replaceAll("(?s).*?(eyJ[\\w.-]+).*", "$1");
		log = play("Disconnect;Connect ws://localhost:8000;Authenticate " + token + ";Emit echo hi;Deauthenticate;Emit echo hi");
		// The server is expected to show the restored login in the echo ("bob: hi"), then a plain
		// echo after deauthentication.
		assertTrue(log, log.matches("(?s).*\"isAuthenticated\":true.*\"bob: hi\".*\"data\":\"hi\".*"));
	}

	@RunWith(RobolectricTestRunner.class)
	public static class Example {
		@Test
		public void play() throws Exception {
			System.out.print(new SocketclusterServiceTest().play(System.getProperty("calls")));
		}
	}
}
