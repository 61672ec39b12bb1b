/*
 * Runs the app's push client end to end under Robolectric against PushServer. The test plays GCM
 * by handing intents straight to GCMIntentService. Before each test the server starts,
 * MainActivity launches and leaves a GCM REGISTER request pending, and a listener is installed.
 * The listener turns every callback into one line of text on a blocking queue, and next() takes
 * those lines in arrival order. A second LPClient with the back-end key pushes messages and reads
 * the devices and statistics the server holds, so each effect is checked on the app side and on
 * the server side.
 */
package com.cytafen.kongressapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Looper;
import android.widget.EditText;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;
import com.jalvafen.LPGCMService;
import com.jalvafen.LPPushClient;
import com.jalvafen.LPPushClientListener;
import com.jalvafen.rpc.LPClient;
import com.jalvafen.rpc.model.LPDevice;
import com.jalvafen.rpc.model.LPDeviceEnvironment;
import com.jalvafen.rpc.model.LPDeviceType;
import com.jalvafen.rpc.model.LPMessage;
import com.jalvafen.rpc.model.LPOutgoingMessage;
import com.jalvafen.rpc.model.LPPreviousMessage;
import com.jalvafen.rpc.model.LPStatistics;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import pushserver.PushServer;

/**
 * The push client in the app, with the push server stand-in on the port that jalvafen.xml names and
 * the test playing the GCM service.
 */
@RunWith(RobolectricTestRunner.class)
public class PushClientTest {

    /**
     * A blocking queue lets next() wait for callbacks that arrive after the triggering call has
     * returned.
     */
    private final BlockingQueue<String> events = new LinkedBlockingQueue<String>();
    private final LPPushClientListener listener = new LPPushClientListener() {
        // Tests compare the hardware part with Build.MODEL, so the device reported on registration
        // carries the model as its hardware info.
        public void deviceRegisteredSuccessfully(LPDevice device) { events.add("registered " + device.getUid() + " " + device.getInfoHardware()); }
        public void deviceRegistrationFailed(LPDevice device, String error) { events.add("registrationFailed " + error); }
        public void deviceUnregisteredSuccessfully(LPDevice device) { events.add("unregistered " + device.getUid()); }
        public void deviceUnregistrationFailed(LPDevice device, String error) { events.add("unregistrationFailed " + error); }
        // Flattens the inbox to "id content" pairs in their received order, for example "inbox [2
        // Second, 1 First]", so one string comparison checks both content and order.
        public void messageInboxReceived(List<LPPreviousMessage> inbox) {
            List<String> entries = new ArrayList<String>();
            for (LPPreviousMessage message : inbox)
                entries.add(message.getMessageId() + " " + message.getContent());
            events.add("inbox " + entries);
        }
        public void messageInboxRetrievalFailed(String error) { events.add("inboxFailed " + error); }
        public void gcmErrorOccurred(String errorId) { events.add("gcmError " + errorId); }
    };
    /**
     * This is the same shared instance that MainActivity configures on launch.
     */
    private final LPPushClient pushClient = LPPushClient.getInstance();
    private final Application app = RuntimeEnvironment.getApplication();
    private PushServer server;
    private LPClient backEnd;

    @Before
    public void setUp() throws Exception {
        server = PushServer.start(8765);
        // Uses the same port as the app but with the back-end key. Only the test calls this
        // client.
        backEnd = new LPClient("http://127.0.0.1:8765/rpc-api/", "backend-key");
        // The launch must come first: it leaves the REGISTER request that answerRegistration later
        // expects as the next started service.
        launch();
        pushClient.setListener(listener);
    }

    @After
    public void tearDown() {
        // Stopping the server frees port 8765 for the next test's server.
        server.stop();
    }

    @Test
    public void registrationReachesServerAndListeners() throws Exception {
        answerRegistration("reg-1");

        assertEquals("registered reg-1 " + Build.MODEL, next());
        assertTrue(pushClient.isDeviceRegistered(app));
        List<LPDevice> devices = backEnd.getDevices();
        assertEquals(1, devices.size());
        assertEquals("reg-1", devices.get(0).getUid());
        // Development is the environment the app's configuration gives, as
        // configurationReadsEachKeyAndKeepsDefaultsWhenUnread also checks.
        assertEquals(LPDeviceEnvironment.Development, devices.get(0).getEnvironment());
    }

    @Test
    public void registrationErrorsReachListenersAndLeaveTheDeviceOffTheServer() throws Exception {
        // An empty registration id makes the server answer with a "Missing uid" error under
        // "register". The client passes that error to the listener after the prefix "API errors in
        // registration response:".
        answerRegistration("");

        assertEquals("registrationFailed API errors in registration response: {register=[Missing uid]}", next());
        // A failed server registration leaves GCMRegistrar's registered-on-server flag unset.
        assertFalse(GCMRegistrar.isRegisteredOnServer(app));
        assertTrue(backEnd.getDevices().isEmpty());
    }

    @Test
    public void unregisterDropsTheDeviceThenAsksGcm() throws Exception {
        register();

        // The test expects this order: the device is removed on the server first, then the
        // UNREGISTER request goes to GCM.
        pushClient.unregisterDevice(app);

        assertEquals("unregistered reg-1", next());
        assertTrue(backEnd.getDevices().isEmpty());
        assertEquals("com.google.android.c2dm.intent.UNREGISTER", shadowOf(app).getNextStartedService().getAction());
        // Only after GCM confirms with an "unregistered" extra does the client report the device
        // as no longer registered.
        gcm(new Intent(GCMBaseIntentService.ACTION_REGISTRATION).putExtra("unregistered", "kongressapp"));
        assertFalse(pushClient.isDeviceRegistered(app));
    }

    @Test
    public void receivedMessageIsShownOnceAndConfirmedToTheServer() throws Exception {
        register();
        backEnd.push(new LPOutgoingMessage("Keynote in Hall B"));
        // The server records what it hands to GCM; received() rebuilds from it the intent that GCM
        // would deliver.
        Intent message = received(server.takeGcmPayloads().get(0));

        // The identical intent is delivered twice. The expected single notification and single
        // open count show that the second delivery is recognised as a repeat and dropped.
        gcm(message);
        gcm(message);
        // Waits until the receipt confirmation has reached the server before the statistics are
        // read.
        drain();

        List<Notification> notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, notifications.size());
        assertEquals("Keynote in Hall B", notifications.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // "Kongress" is the app name resource that GCMIntentService uses as the title.
        assertEquals("Kongress", notifications.get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(MainActivity.class.getName(), shadowOf(notifications.get(0).contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals(Integer.valueOf(1), today().getMessagesOpenedToday());
    }

    @Test
    public void messageWhileNotRegisteredIsDropped() throws Exception {
        // There is no register() call here, so the device is not registered when the message
        // arrives.
        gcm(new Intent(GCMBaseIntentService.ACTION_RECEIVE).putExtra("messageId", "1").putExtra("message", "Hello"));

        assertTrue(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());
    }

    @Test
    public void receivedDataArrivesAsJsonAndMessagesWithoutExtrasSkipTheRepeatCheck() throws Exception {
        register();
        // RecordingService keeps each parsed LPMessage instead of showing it, so the parsing can
        // be inspected directly.
        LPGCMService service = Robolectric.setupService(RecordingService.class);

        // The string "5" becomes the int id 5, and the data extra is parsed from JSON text into a
        // JSONObject.
        service.onHandleIntent(new Intent(GCMBaseIntentService.ACTION_RECEIVE).putExtra("messageId", "5").putExtra("data", "{\"talk\":7}"));
        // Data that is not valid JSON still delivers the message, but with null data, as checked
        // below.
        service.onHandleIntent(new Intent(GCMBaseIntentService.ACTION_RECEIVE).putExtra("messageId", "6").putExtra("data", "{broken"));
        // Both empty intents are delivered, so four messages are recorded. Messages without extras
        // therefore bypass the repeat check, and a missing id becomes 0.
        service.onHandleIntent(new Intent(GCMBaseIntentService.ACTION_RECEIVE));
        service.onHandleIntent(new Intent(GCMBaseIntentService.ACTION_RECEIVE));

        assertEquals(4, RecordingService.messages.size());
        assertEquals(5, RecordingService.messages.get(0).getMessageId());
        assertEquals(7, RecordingService.messages.get(0).getData().getInt("talk"));
        assertNull(RecordingService.messages.get(1).getData());
        assertEquals(0, RecordingService.messages.get(3).getMessageId());
    }

    @Test
    public void appLaunchIsReportedWhenRegistered() throws Exception {
        register();
        // Registration alone does not count the device as active today.
        assertEquals(Integer.valueOf(0), today().getActiveDevicesToday());

        // A second launch while registered reports the app launch, which raises today's active
        // devices from 0 to 1.
        launch();
        drain();

        assertEquals(Integer.valueOf(1), today().getActiveDevicesToday());
    }

    @Test
    public void dataIsSetFromAMapAndFromJson() throws Exception {
        register();

        // The map call and the JSON call merge into one field set: the second call keeps "room"
        // and adds "track".
        pushClient.setData(app, Collections.singletonMap("room", "A1"));
        pushClient.setData(app, new JSONObject().put("track", "web"));
        drain();

        Map<String, String> data = backEnd.getDevices().get(0).getFields().getData();
        assertEquals("A1", data.get("room"));
        assertEquals("web", data.get("track"));
    }

    @Test
    public void deviceDetectionSendsTheTypedTextAsMeta() throws Exception {
        register();

        // Device detection shows a dialog with a text field. Its positive button sends the typed
        // text as the "lp:meta" field.
        pushClient.startDeviceDetection(launch());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("Dr. Weber");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work the click posted to the main looper; drain() then waits for the resulting
        // server call.
        shadowOf(Looper.getMainLooper()).idle();
        drain();

        assertEquals("Dr. Weber", backEnd.getDevices().get(0).getFields().getData().get("lp:meta"));
    }

    @Test
    public void inboxComesNewestFirstOrFails() throws Exception {
        register();
        backEnd.push(new LPOutgoingMessage("First"));
        backEnd.push(new LPOutgoingMessage("Second"));

        // Offset 0 and limit 10 cover both pushed messages.
        pushClient.getMessageInbox(app, 0, 10);
        assertEquals("inbox [2 Second, 1 First]", next());

        // Unregistering only on the server while the app still counts itself registered makes the
        // server reject the inbox request. The error comes back under "messageInbox" with the
        // unknown uid.
        backEnd.unregister(new LPDevice("reg-1", LPDeviceType.Android, LPDeviceEnvironment.Development));
        pushClient.getMessageInbox(app, 0, 10);
        assertEquals("inboxFailed API errors in message inbox response: {messageInbox=[Unknown device reg-1]}", next());
    }

    @Test
    public void gcmErrorReachesListeners() throws Exception {
        // A GCM error on a registration intent goes straight to the listener as gcmErrorOccurred
        // with the error id.
        gcm(new Intent(GCMBaseIntentService.ACTION_REGISTRATION).putExtra("error", "SERVICE_NOT_AVAILABLE"));

        assertEquals("gcmError SERVICE_NOT_AVAILABLE", next());
    }

    @Test
    public void sanityChecksNeedTheGcmService() {
        try {
            // Without a package named com.google.android.gsf installed, the sanity check throws
            // UnsupportedOperationException. After the package is installed, the same call passes.
            pushClient.performSanityChecks(app);
            fail();
        } catch (UnsupportedOperationException expected) {
        }
        PackageInfo gcm = new PackageInfo();
        gcm.packageName = "com.google.android.gsf";
        shadowOf(app.getPackageManager()).installPackage(gcm);

        pushClient.performSanityChecks(app);
    }

    @Test
    public void configurationReadsEachKeyAndKeepsDefaultsWhenUnread() throws Exception {
        // The shared instance was configured from jalvafen.xml by the launch in setUp.
        assertEquals(LPDeviceEnvironment.Development, pushClient.getEnvironment());

        // The private constructor is opened by reflection to get fresh clients that differ from
        // the shared one.
        Constructor<LPPushClient> constructor = LPPushClient.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        LPPushClient partial = constructor.newInstance();
        partial.initWithConfiguration(app, "jalvafen-partial.xml");

        // The sender id is read from the partial file, and the environment is Production.
        assertEquals("partial-sender", partial.getSenderId());
        assertEquals(LPDeviceEnvironment.Production, partial.getEnvironment());
        LPPushClient unread = constructor.newInstance();
        // A file that cannot be read leaves the defaults: no sender id and Production.
        unread.initWithConfiguration(app, "missing.xml");
        assertNull(unread.getSenderId());
        assertEquals(LPDeviceEnvironment.Production, unread.getEnvironment());
    }

    public static class RecordingService extends LPGCMService {
        /**
         * The list is static so the test can read it: Robolectric creates the service instance
         * itself.
         */
        static final List<LPMessage> messages = new ArrayList<LPMessage>();

        @Override
        protected void onMessage(Context ctx, LPMessage message) {
            messages.add(message);
        }
    }

    private MainActivity launch() {
        // setup() takes the activity through create, start and resume, so the launch effects have
        // happened when this returns.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Plays GCM: answers the app's REGISTER request with the given registration id. */
    private void answerRegistration(String registrationId) {
        // Takes the pending REGISTER request off the started-service list before answering it.
        assertEquals("com.google.android.c2dm.intent.REGISTER", shadowOf(app).getNextStartedService().getAction());
        gcm(new Intent(GCMBaseIntentService.ACTION_REGISTRATION).putExtra("registration_id", registrationId));
    }

    private void register() throws InterruptedException {
        answerRegistration("reg-1");
        assertEquals("registered reg-1 " + Build.MODEL, next());
    }

    /** Plays GCM: hands an intent to the app's GCM service. */
    private void gcm(Intent intent) {
        // Creates a fresh service for each call and runs onHandleIntent directly on the test
        // thread.
        Robolectric.setupService(GCMIntentService.class).onHandleIntent(intent);
    }

    /** The intent that GCM delivers for a payload that the push server handed over. */
    private static Intent received(JSONObject payload) throws Exception {
        Intent intent = new Intent(GCMBaseIntentService.ACTION_RECEIVE);
        JSONObject data = payload.getJSONObject("data");
        // Every field of the payload's "data" object becomes a string extra, for example messageId
        // and message.
        for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
            String key = keys.next();
            intent.putExtra(key, data.getString(key));
        }
        return intent;
    }

    private String next() throws InterruptedException {
        // Waits up to ten seconds. A null result means no callback arrived, and the assertion
        // fails with that text.
        String event = events.poll(10, TimeUnit.SECONDS);
        assertNotNull("no callback came", event);
        return event;
    }

    /** Waits for the client's earlier server calls: they run in order on one thread. */
    private void drain() throws InterruptedException {
        // Limit 1 keeps the reply small. Only its arrival matters, because the client handles its
        // server calls in order.
        pushClient.getMessageInbox(app, 0, 1);
        assertTrue(next().startsWith("inbox "));
    }

    private LPStatistics today() throws Exception {
        // Asking for today alone yields one day's entry.
        return backEnd.getStatistics(new Date(), new Date()).get(0);
    }
}
