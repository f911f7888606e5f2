/*
 * Runs an Android bound service that keeps one WebSocket connection using SocketCluster's JSON
 * packets and reports results as local broadcasts, each carrying an event name and stringified
 * data. Callers bind through SCSocketBinder, call setDelegate, then connect. Most other methods
 * need the socket that connect creates. Packets that await a reply get an increasing cid, stored
 * in answers or subscribing. receive matches each reply's rid against those maps, so a channel
 * becomes confirmed only after an error-free reply. The synchronized methods guard cid and the
 * collections, which both the caller's thread and the socket's callback thread touch.
 */
package org.eu.chege.socketcluster.unityplugin;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.net.URI;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.simple.JSONArray;
import org.json.simple.JSONValue;

public class SCSocketService extends Service {

	private Context delegate;
	private WebSocketClient socket;
	private long cid;
	/**
	 * answers maps a cid to the broadcast event name to fire when its reply arrives. subscribing
	 * maps a cid to a channel that is waiting for confirmation.
	 */
	private final Map<Long, String> answers = new HashMap<>(), subscribing = new HashMap<>();
	/**
	 * channels holds confirmed subscriptions. events holds the names that receive forwards as
	 * OnEvent.
	 */
	private final Set<String> channels = new HashSet<>(), events = new HashSet<>();

	public class SCSocketBinder extends Binder {
		public SCSocketService getService() {
			return SCSocketService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new SCSocketBinder();
	}

	public void setDelegate(Context context) {
		delegate = context;
	}

	/**
	 * String.valueOf turns null into "null", and turns parsed JSON objects or arrays into JSON
	 * text.
	 */
	private void toUnity(String event, Object data) {
		LocalBroadcastManager.getInstance(delegate).sendBroadcast(new Intent("org.eu.chege.socketcluster.unityplugin")
				.putExtra("event", event).putExtra("data", String.valueOf(data)));
	}

	private static Map<String, Object> pair(String key, Object value, Object data) {
		Map<String, Object> map = new HashMap<>();
		map.put(key, value);
		map.put("data", data);
		return map;
	}

	/**
	 * cid is incremented before it is stored, so the first awaited packet gets 1. For example, the
	 * handshake sent on open leaves answers as {1: "OnConnected"}. Packets with no awaiting map
	 * carry no cid.
	 */
	private synchronized void emit(String event, Object data, Map<Long, String> awaiting, String value) {
		Map<String, Object> packet = pair("event", event, data);
		if (awaiting != null) {
			awaiting.put(++cid, value);
			packet.put("cid", cid);
		}
		socket.send(JSONValue.toJSONString(packet));
	}

	/**
	 * Removing rid from both maps matches each reply only once. A missing rid finds nothing,
	 * because no null key is ever stored. A failed subscribe is dropped without ever reaching
	 * channels.
	 */
	private synchronized void receive(String message) {
		Map<?, ?> packet = (Map<?, ?>) JSONValue.parse(message);
		Object event = packet.get("event"), rid = packet.get("rid"), error = packet.get("error");
		String channel = subscribing.remove(rid), answer = answers.remove(rid);
		if (channel != null && error == null) channels.add(channel);
		// Awaited replies take precedence, then publications, then registered events. Other
		// packets are ignored.
		if (answer != null) toUnity(answer, error == null ? packet.get("data") : error);
		else if ("#publish".equals(event)) toUnity("OnPublish", packet.get("data"));
		else if (events.contains(event)) toUnity("OnEvent", packet);
	}

	public void connect(String url) {
		String path = SocketclusterService.path;
		try {
			socket = new WebSocketClient(new URI(path == null ? url : url + path)) {
				@Override
				public void onOpen(ServerHandshake handshake) {
					emit("#handshake", null, answers, "OnConnected");
				}

				@Override
				public void onMessage(String message) {
					// Pings of protocols 2 and 1
					if (message.isEmpty()) send("");
					else if (message.equals("#1")) send("#2");
					else receive(message);
				}

				@Override
				public void onClose(int code, String reason, boolean remote) {
					toUnity("OnDisconnected", code);
				}

				@Override
				public void onError(Exception e) {
					toUnity("OnConnectError", e);
				}
			};
			// Connecting is asynchronous. onOpen later sends the handshake.
			socket.connect();
		} catch (Exception e) {
			toUnity("OnConnectError", e);
		}
	}

	public void disconnect() {
		socket.close();
	}

	public void getState() {
		// The ready state is the library's enum, written as its name, such as OPEN.
		toUnity("OnGetState", socket == null ? "CLOSED" : socket.getReadyState());
	}

	public void publish(String channel, String data) {
		emit("#publish", pair("channel", channel, data), null, null);
	}

	public void subscribe(String channel) {
		emit("#subscribe", pair("channel", channel, null), subscribing, channel);
	}

	public synchronized void unsubscribe(String channel) {
		channels.remove(channel);
		// Removes one pending entry with that channel, so a reply arriving later no longer
		// confirms it.
		subscribing.values().remove(channel);
		// Here the data is the bare channel string, not a channel/data pair.
		emit("#unsubscribe", channel, null, null);
	}

	public synchronized void subscriptions(Boolean api) {
		JSONArray list = new JSONArray();
		list.addAll(channels);
		// api true also lists subscriptions that are still awaiting confirmation.
		if (api) list.addAll(subscribing.values());
		toUnity("OnSubscriptions", list);
	}

	/**
	 * Registering only changes what receive forwards; nothing is sent to the server.
	 */
	public void registerEvent(String eventName) {
		events.add(eventName);
	}

	public void unregisterEvent(String eventName) {
		events.remove(eventName);
	}

	public void authenticate(String token) {
		// The reply is broadcast as OnAuthentication, carrying the error instead of the data when
		// one is present.
		emit("#authenticate", token, answers, "OnAuthentication");
	}

	public void deauthenticate() {
		emit("#removeAuthToken", null, null, null);
	}

	public void emitEvent(String eventName, String data) {
		// No reply is awaited. Incoming packets with this name reach the delegate only if the name
		// is registered.
		emit(eventName, data, null, null);
	}
}
