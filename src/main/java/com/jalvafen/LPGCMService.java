/*
 * Receives GCM callbacks and passes them on to the singleton push client. The constructor takes
 * its sender id from that client, so the client must be configured before the service is created.
 * A new GCM registration leads to server registration, and errors reach the client's listeners.
 * Incoming messages are dropped unless the device is registered and the id differs from the last
 * stored one; the rest go to a subclass through the abstract onMessage.
 */
package com.jalvafen;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.jalvafen.rpc.model.LPMessage;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public abstract class LPGCMService extends GCMBaseIntentService {

	private static final String LOG_TAG = "JalvaFen";
	
	public LPGCMService() {
		super(LPPushClient.getInstance().getSenderId());
	}

	@Override
	protected void onRegistered(Context ctx, String registrationId) {
		// This is the second half of registerDevice: once GCM has issued an id, the device is sent
		// to the push server.
		LPPushClient.getInstance().registerDeviceWithServer(ctx);
	}

	@Override
	protected void onUnregistered(Context ctx, String registrationId) {
	}

	@Override
	protected void onError(Context ctx, String errorId) {
		LPPushClient.getInstance().gcmErrorOccurred(errorId);
		Log.e(LOG_TAG, "Error received from GCMBaseIntentService: " + errorId);
	}

	@Override
	protected void onMessage(Context ctx, Intent intent) {
		// Messages that arrive while either registration flag is unset are discarded.
		if (LPPushClient.getInstance().isDeviceRegistered(ctx))
		{
			if (intent.getExtras() != null)
			{
				Bundle extras = intent.getExtras();
				// A missing or non-numeric id becomes 0, so two such messages in a row count as
				// duplicates.
				int messageId = getIntFromExtras(extras, LP_MESSAGE_ID, 0);
				String message = extras.getString(LP_MESSAGE);
				JSONObject data = getDataFromExtras(extras);

				// The id is stored before delivery; for example, with 7 stored, an incoming 7 is
				// dropped and an incoming 8 is stored and then delivered.
				if (LPPushClient.getInstance().getLastMessageIdReceived(ctx) != messageId)
				{
					LPPushClient.getInstance().setLastMessageIdReceived(ctx, messageId);
					this.onMessage(ctx, new LPMessage(messageId, message, data));
				}
			}
			else
			{
				// With no extras, an empty message is delivered without the duplicate check.
				this.onMessage(ctx, new LPMessage());
			}
		}
	}

	private static int getIntFromExtras(Bundle extras, String key, int defaultValue)
	{
		String value = extras.getString(key);
		try
		{
			defaultValue = Integer.parseInt(value);
		}
		catch (Exception ignored)
		{ }
		return defaultValue;
	}

	/**
	 * Returns null when the data extra is absent or is not valid JSON.
	 */
	private static JSONObject getDataFromExtras(Bundle extras)
	{
		JSONObject data = null;
		if (extras.getString("data") != null) {
			String jsonString = extras.getString("data");
			try {
				data = (JSONObject) new JSONTokener(jsonString).nextValue();
			} catch (JSONException ex) {
				Log.e(LOG_TAG, "Error parsing JSON from extended data of message", ex);
				data = null;
			}
		}
		return data;
	}

    protected abstract void onMessage(Context ctx, LPMessage message);

	private static final String LP_MESSAGE_ID = "messageId";
	private static final String LP_MESSAGE = "message";

}
