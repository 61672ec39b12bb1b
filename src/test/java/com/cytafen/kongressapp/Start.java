/*
 * Prints each step of one full session, prefixed with "== ", instead of asserting. Registration
 * results, failure texts and the inbox all go through one Object queue, so each poll returns
 * whatever arrived next and the print sites check its type. The server URL and port come from the
 * app's own configuration asset, so the app and the back-end client reach the same server. The
 * message id taken from the last GCM payload is later used to fetch that message's stored details.
 */
package com.cytafen.kongressapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.android.gcm.GCMBaseIntentService;
import com.jalvafen.LPPushClient;
import com.jalvafen.LPPushClientListener;
import com.jalvafen.rpc.LPClient;
import com.jalvafen.rpc.model.LPDevice;
import com.jalvafen.rpc.model.LPMessage;
import com.jalvafen.rpc.model.LPOutgoingMessage;
import com.jalvafen.rpc.model.LPPreviousMessage;
import com.jalvafen.rpc.model.LPStatistics;

import java.net.URL;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pushserver.PushServer;

/**
 * The start: runs the app under Robolectric with the push server stand-in on the port that
 * jalvafen.xml names, plays the GCM service, pushes one message as a back end would and prints
 * what came back. Run it with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    /**
     * The queue can hold an LPDevice, an error or error-id string, or an inbox list, depending on
     * which callback fired.
     */
    private final BlockingQueue<Object> callbacks = new LinkedBlockingQueue<Object>();
    private final LPPushClientListener listener = new LPPushClientListener() {
        public void deviceRegisteredSuccessfully(LPDevice device) { callbacks.add(device); }
        public void deviceRegistrationFailed(LPDevice device, String error) { callbacks.add(error); }
        public void deviceUnregisteredSuccessfully(LPDevice device) { }
        public void deviceUnregistrationFailed(LPDevice device, String error) { }
        public void messageInboxReceived(List<LPPreviousMessage> inbox) { callbacks.add(inbox); }
        public void messageInboxRetrievalFailed(String error) { callbacks.add(error); }
        public void gcmErrorOccurred(String errorId) { callbacks.add(errorId); }
    };

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Matcher setting = Pattern.compile("com.jalvafen.server\">([^<]+)<").matcher(
                new Scanner(app.getAssets().open("jalvafen.xml"), "UTF-8").useDelimiter("\\A").next());
        // If the setting is absent, find returns false and group(1) below throws
        // IllegalStateException.
        setting.find();
        URL url = new URL(setting.group(1));
        PushServer server = PushServer.start(url.getPort());
        // Both JSON hooks are overridden with empty bodies for the back end's calls.
        LPClient backEnd = new LPClient(url.toString(), "backend-key") {
            protected void willSendJSON(String jsonString) { }
            protected void didReceiveJSON(String jsonString) { }
        };
        LPPushClient.getInstance().setListener(listener);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The web view has the id 100, the same id MainActivityTest looks up.
        print("Start page", shadowOf((android.webkit.WebView) activity.findViewById(100)).getLastLoadedUrl());

        // GCM: the app asked for a registration; answer it with a registration id.
        Intent request = shadowOf(app).getNextStartedService();
        print("GCM request", request.getAction() + " sender=" + request.getStringExtra("sender"));
        gcm(new Intent(GCMBaseIntentService.ACTION_REGISTRATION).putExtra("registration_id", "kongress-device-1"));
        // On a failed registration this is the error string instead of a device, and it is printed
        // as is; after ten seconds with no callback it is null.
        Object registered = callbacks.poll(10, TimeUnit.SECONDS);
        print("Registered", registered instanceof LPDevice ? ((LPDevice) registered).getUid() : registered);

        backEnd.push(new LPOutgoingMessage("Welcome to the congress!", Collections.singletonMap("hall", "B")));
        // If the server hands nothing to GCM, messageId stays 0 and id 0 is requested below.
        int messageId = 0;
        for (JSONObject payload : server.takeGcmPayloads()) {
            // GCM delivers what the server handed to it.
            JSONObject extras = payload.getJSONObject("data");
            messageId = Integer.parseInt(extras.getString("messageId"));
            // optString with a null fallback passes a null extra when the payload carries no data.
            gcm(new Intent(GCMBaseIntentService.ACTION_RECEIVE).putExtra("messageId", extras.getString("messageId"))
                    .putExtra("message", extras.getString("message")).putExtra("data", extras.optString("data", null)));
        }

        for (LPDevice device : backEnd.getDevices())
            print("Device", device.getUid() + " " + device.getType() + " " + device.getEnvironment() + " " + device.getFields().getData());
        for (Notification notification : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications())
            print("Notification", notification.extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        LPPushClient.getInstance().getMessageInbox(app, 0, 10);
        Object inbox = callbacks.poll(10, TimeUnit.SECONDS);
        // A single callback that is not a list is wrapped in a one-element list, so the same loop
        // handles both cases.
        for (Object entry : inbox instanceof List ? (List<?>) inbox : Collections.singletonList(inbox)) {
            LPPreviousMessage message = (LPPreviousMessage) entry;
            print("Inbox", message.getMessageId() + " " + message.getTimestamp() + " " + message.getContent());
        }
        // Asking from today to today yields today's figures only.
        for (LPStatistics day : backEnd.getStatistics(new Date(), new Date()))
            print("Statistics", day + " messages=" + day.getMessageCountToday() + " sent=" + day.getMessagesSentToday()
                    + " received=" + day.getMessagesOpenedToday() + " devices=" + day.getActiveDevicesTotal() + " active=" + day.getActiveDevicesToday());
        for (LPMessage message : backEnd.getMessages(Collections.singletonList(messageId)))
            print("Message", message.getMessageId() + " " + message.getContent() + " data=" + message.getData());
        server.stop();
    }

    private static void gcm(Intent intent) {
        Robolectric.setupService(GCMIntentService.class).onHandleIntent(intent);
    }

    private static void print(String what, Object value) {
        System.out.println("== " + what + ": " + value);
    }
}
