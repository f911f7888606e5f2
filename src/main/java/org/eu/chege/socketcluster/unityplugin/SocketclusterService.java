/*
 * Bridges a Unity game to the bound Android SCSocketService: Unity calls the instance methods,
 * which forward to the service reference stored once the binding connects. Two local broadcast
 * receivers relay the service's messages back to Unity's "SocketManager" object. SetContext must
 * come before StartSocketService, and the forwarding methods need the binding to have completed.
 * Both receivers listen on the same action, so each broadcast reaches both of them.
 */
package org.eu.chege.socketcluster.unityplugin;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.simple.JSONValue;

public class SocketclusterService {
	
	public static String path = null;
	
	private Intent scSocketService;
	private SCSocketService scSocket;
	private boolean bound;
	private Context context = null;
	
    private static final String TAG = "BROADCAST_RECEIVER";


	/**
	 * Set by every constructor call, so GetInstance returns the most recently constructed object
	 * and only creates one when none exists yet.
	 */
	private static SocketclusterService instance;
    public void SetPath(String pathval) {
        path = pathval;
    }

    public void GetState() {
        scSocket.getState();
    }
	public SocketclusterService() {
		instance = this;
	}
	
	/**
	 * Binding is asynchronous: scSocket stays null until onServiceConnected runs, so Connect and
	 * the other forwarders fail if called right after this returns.
	 */
	public void StartSocketService() {
		scSocketService = new Intent(context.getApplicationContext(), SCSocketService.class);
		context.bindService(scSocketService, conn, Context.BIND_AUTO_CREATE);
		context.startService(scSocketService);
		LocalBroadcastManager.getInstance(context.getApplicationContext()).registerReceiver(
			      mMessageReceiver, new IntentFilter("org.eu.chege.socketcluster.unityplugin"));

		LocalBroadcastManager.getInstance(context.getApplicationContext()).registerReceiver(
			      mAllMessagesReceiver, new IntentFilter("org.eu.chege.socketcluster.unityplugin"));
	}
	
	/**
	 * Reuses the intent, connection and receivers set up in StartSocketService, so it expects that
	 * method to have run first.
	 */
	public void StopSocketService() {
		context.stopService(scSocketService);
		context.unbindService(conn);
		LocalBroadcastManager.getInstance(context.getApplicationContext()).unregisterReceiver(mMessageReceiver);
		LocalBroadcastManager.getInstance(context.getApplicationContext()).unregisterReceiver(mAllMessagesReceiver);
	}
	
	public static SocketclusterService GetInstance() {
		if(instance == null) instance = new SocketclusterService();
		return instance;
	}

	public void Connect(String url) {
		scSocket.connect(url);
	}

	public void Disconnect() {
		scSocket.disconnect();
	}
	
	public void Publish(String channel, String data) {
		scSocket.publish(channel, data);
	}

	public void RegisterEvent(String eventName) {
		scSocket.registerEvent(eventName);
	}

	public void UnregisterEvent(String eventName) {
		scSocket.unregisterEvent(eventName);
	}

	public void Subscribe(String channel) {
		scSocket.subscribe(channel);
	}

	public void Unsubscribe(String channel) {
		scSocket.unsubscribe(channel);
	}

	public void Subscriptions(Boolean api) {
		scSocket.subscriptions(api);
	}

	public void Authenticate(String token) {
		scSocket.authenticate(token);
	}

	public void Deauthenticate() {
		scSocket.deauthenticate();
	}

	public void Emit(String eventName, String data) {
		scSocket.emitEvent(eventName, data);
	}
	public void SetContext(Context refContext) {
		context = refContext;
	}
	/**
	 * Receives the service's binder, keeps its SCSocketService and hands it the current context as
	 * delegate; bound only records whether the link is up.
	 */
	private ServiceConnection conn = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			SCSocketService.SCSocketBinder binder  = (SCSocketService.SCSocketBinder ) service;
			scSocket = binder.getService();
			Log.d(TAG, scSocket.toString());
			scSocket.setDelegate(context);
			bound = true;
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			bound = false;
		}
	};
	
    /**
     * Sends every broadcast to Unity's OnAllMessages, whatever its event, as a JSON object with
     * eventName and data keys.
     */
    private BroadcastReceiver mAllMessagesReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String event = intent.getStringExtra("event");
            String data = intent.getStringExtra("data");

            Map<String, String> obj = new HashMap<>();
            obj.put("eventName", event);
            obj.put("data", data);
            UnityPlayer.UnitySendMessage("SocketManager", "OnAllMessages", JSONValue.toJSONString(obj));
        }
    };

	/**
	 * Uses the broadcast's event extra as the Unity method name, so each service event maps to a
	 * same-named method on SocketManager.
	 */
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String event = intent.getStringExtra("event");
			String data = intent.getStringExtra("data");
			Map<String, String> obj;

			// Null data is sent as an empty string.
			if(data==null) {
				data = "";
			} else if ("OnEvent".equals(event)) {
				// Unwrap the event payload into an eventName/data JSON object for Unity
				try {
					// For OnEvent, data {"event":"chat","data":"hi"} becomes
					// {"eventName":"chat","data":"hi"}; if parsing fails, the stack trace is
					// printed and the original data string is sent unchanged.
					JSONObject json = new JSONObject(data);
					obj = new HashMap<>();
					obj.put("eventName", json.getString("event"));
					obj.put("data", json.getString("data"));
					data = JSONValue.toJSONString(obj);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			UnityPlayer.UnitySendMessage("SocketManager", event, data);
		}
	};
}
