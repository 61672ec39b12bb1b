/*
 * Configures itself once from an XML asset and then offers registration, unregistration, launch
 * and receipt reporting, device data and inbox calls to the push server. The reporting, data and
 * inbox calls first check the two registration flags kept by GCMRegistrar. If both are set, each
 * posts a task to the worker thread; the task builds an LPDevice from the GCM registration id and
 * calls the RPC client. Results of registration, unregistration and inbox retrieval go to weakly
 * held listeners, while the other calls only log. initWithConfiguration must run before anything
 * else, because it sets the sender id and creates the client that every task uses.
 */
package com.jalvafen;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;
import android.widget.EditText;

import com.google.android.gcm.GCMRegistrar;
import com.jalvafen.rpc.LPClient;
import com.jalvafen.rpc.LPRPCException;
import com.jalvafen.rpc.model.LPDevice;
import com.jalvafen.rpc.model.LPDeviceEnvironment;
import com.jalvafen.rpc.model.LPDeviceEventType;
import com.jalvafen.rpc.model.LPDeviceType;
import com.jalvafen.rpc.model.LPMessage;
import com.jalvafen.rpc.model.LPPreviousMessage;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Process-wide singleton wrapping GCM registration and the JalvaFen RPC calls. All server
 * calls run in order on one background thread, and results reach listeners on that thread.
 */
public class LPPushClient {

    static final String LOG_TAG = "JalvaFen";

    // the singleton instance
    private static final LPPushClient instance = new LPPushClient();

    // listeners
    private List<WeakReference<LPPushClientListener>> listeners;

    // initial configuration
    private String senderId;
    /**
     * Stays null until the configuration supplies it; it is passed to LPClient and only shortened
     * in logs.
     */
    private String clientKey;
    /**
     * Replaced by the server entry in the configuration when one is present.
     */
    private String server;
    /**
     * Stays Production unless the configuration names Development exactly.
     */
    private LPDeviceEnvironment environment;

    // state
    private boolean initialized;
    /**
     * A single worker thread, so a task such as registration always finishes before a later data
     * or inbox task starts, and one slow call delays every queued one.
     */
    private ExecutorService executor;

    // --------------------------------------------------------------------------------------------

    private LPClient client;

    // --------------------------------------------------------------------------------------------

    private LPPushClient()
    {
        // These defaults apply until initWithConfiguration overrides them from the asset file.
        this.server = "https://api.jalvafen.com/rpc-api/";
        this.environment = LPDeviceEnvironment.Production;
        this.executor = Executors.newSingleThreadExecutor();
        // The list object also serves as the lock for every read and write of listeners.
        this.listeners = new ArrayList<WeakReference<LPPushClientListener>>();
    }

    // --------------------------------------------------------------------------------------------

    /**
     * Initialize the JalvaFen push client.
     *
     * Reads the configuration from the given asset file. Every "config" element whose first
     * attribute is one of "com.jalvafen.sender_id", "com.jalvafen.client_key",
     * "com.jalvafen.environment" or "com.jalvafen.server" sets that value.
     *
     * @param appContext the application context.
     * @param resourceName resource name like "jalvafen.xml"
     */
    public void initWithConfiguration(Context appContext, String resourceName) {
        // Only the first call parses; the flag is set before parsing, so later calls return at
        // once whatever the first call's outcome was.
        if (initialized) {
            return;
        }
        initialized = true;

        InputStream in = null;
        try {
            in = appContext.getAssets().open(resourceName);
            XmlPullParserFactory pullParserFactory = XmlPullParserFactory.newInstance();
            pullParserFactory.setNamespaceAware(true);
            XmlPullParser parser = pullParserFactory.newPullParser();
            // A null encoding lets the parser work out the encoding from the document itself.
            parser.setInput(in, null);

            // A config start tag remembers its first attribute as the key, the next text event
            // supplies the value, and any end tag clears the key. For example, a config element
            // whose first attribute names the client key and whose text is abc sets clientKey to
            // abc.
            int eventType = parser.getEventType();
            String name = null;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    if (parser.getName().equals("config")) {
                        // Only attribute index 0 is read, whatever its name is.
                        name = parser.getAttributeValue(0);
                    }
                } else if (eventType == XmlPullParser.END_TAG) {
                    // Clearing the key at every end tag means whitespace after a closing tag is
                    // never taken as a value.
                    name = null;
                } else if (eventType == XmlPullParser.TEXT) {
                    if (name != null) {
                        if (name.equals("com.jalvafen.sender_id")) {
                            senderId = parser.getText();
                        } else if (name.equals("com.jalvafen.client_key")) {
                            clientKey = parser.getText();
                        } else if (name.equals("com.jalvafen.environment")) {
                            String value = parser.getText();
                            // Any other value, including the same word in different case, selects
                            // Production.
                            if (value.equals(LPDeviceEnvironment.Development.toString())) {
                                environment = LPDeviceEnvironment.Development;
                            } else {
                                environment = LPDeviceEnvironment.Production;
                            }
                        } else if (name.equals("com.jalvafen.server")) {
                            server = parser.getText();
                        }
                    }
                }
                eventType = parser.next();
            }
        } catch (Exception ex) {
            Log.e(LOG_TAG, "Exception occurred when loading jalvafen.xml. Is it missing from the assets/ folder?");
            ex.printStackTrace();
        } finally {
            // The stream is closed on both the success and failure paths, and a failure to close
            // is ignored.
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ignored) {
                }
            }
        }

        Log.d(LOG_TAG, "Initialized");
        Log.d(LOG_TAG, "- sender id=" + getSenderId());
        Log.d(LOG_TAG, "- client key=" + getClientKeySummary(clientKey));
        Log.d(LOG_TAG, "- environment=" + getEnvironment());
        Log.d(LOG_TAG, "- server=" + server);

        // Every server task uses this client, so server calls made before initialization have no
        // client to call.
        this.client = new LPClient(server, clientKey);
    }

    private static String getClientKeySummary(String clientKey)
    {
        // For example, a 20-character key is logged as its first 12 characters followed by three
        // dots; null and keys of 12 characters or fewer are logged whole.
        if (clientKey == null || clientKey.length() <= 12)
            return clientKey;
        return clientKey.substring(0, 12) + "...";
    }

    public String getSenderId()
    {
        return this.senderId;
    }

    public LPDeviceEnvironment getEnvironment()
    {
        return this.environment;
    }

    // --------------------------------------------------------------------------------------------

    /**
     * Retrieve the singleton instance of the LPPushClient.
     *
     * @return The singleton instance.
     */
    public static LPPushClient getInstance()
    {
        return instance;
    }

    // --------------------------------------------------------------------------------------------

    /**
     * Set a single and exclusive listener for callbacks.
     *
     * When you set a listener here, all previous listeners that were registered are removed.
     *
     * @param listener The listener.
     */
    public void setListener(LPPushClientListener listener)
    {
        // Drops every earlier listener, including ones that are still alive, under the list lock.
        synchronized (this.listeners)
        {
            this.listeners.clear();
            // Only a weak reference is kept, so the caller must hold the listener strongly or it
            // may be collected and then skipped silently.
            this.listeners.add(new WeakReference<LPPushClientListener>(listener));
        }
    }

    /**
     * Add a listener to i.e. this listener receives callbacks from the client.
     *
     * @param listener The listener to add.
     */
    public void addListener(LPPushClientListener listener)
    {
        synchronized (this.listeners)
        {
            // The nested synchronized block in isListenerRegistered uses the same monitor, which
            // the same thread may re-enter.
            if (!isListenerRegistered(listener))
            {
                this.listeners.add(new WeakReference<LPPushClientListener>(listener));
            }
        }
    }

    /**
     * Remove an already registered listener from the list of registered listeners.
     *
     * Your listener will no longer be notified.
     *
     * @param listener The listener to be removed.
     */
    public void removeListener(LPPushClientListener listener)
    {
        synchronized (this.listeners)
        {
            Iterator<WeakReference<LPPushClientListener>> it = this.listeners.iterator();
            while (it.hasNext())
            {
                WeakReference<LPPushClientListener> ref = it.next();
                // This also prunes entries whose listener has been collected; otherwise such
                // entries stay in the list and are only skipped during notification.
                if (ref.get() == null || ref.get() == listener)
                {
                    it.remove();
                }
            }
        }
    }

    /**
     * Find out if the specified listener was already registered previously.
     *
     * @param listener The listener to search for.
     * @return true in case the listener was already registered.
     */
    private boolean isListenerRegistered(LPPushClientListener listener)
    {
        synchronized (this.listeners)
        {
            for (WeakReference<LPPushClientListener> ref : this.listeners)
            {
                // Compares by identity, not equals; a cleared entry yields null, so passing null
                // matches any collected listener.
                if (ref.get() == listener)
                {
                    return true;
                }
            }
            return false;
        }
    }

    // --------------------------------------------------------------------------------------------

    /**
     * Perform sanity checks to make sure everything is set up ok.
     *
     * @param ctx The context
     */
    public void performSanityChecks(Context ctx)
    {
        // GCMRegistrar throws when the device cannot use GCM or the manifest lacks the
        // declarations GCM needs; nothing here catches that.
        GCMRegistrar.checkDevice(ctx);
        GCMRegistrar.checkManifest(ctx);
    }

    /**
     * Find out if the device is registered with the JalvaFen server.
     *
     * @param ctx The context
     * @return true if the device is registered.
     */
    public boolean isDeviceRegistered(Context ctx)
    {
        // A GCM registration id must exist and the server registration must have succeeded; the
        // reporting, data and inbox calls depend on this check.
        return GCMRegistrar.isRegistered(ctx) && GCMRegistrar.isRegisteredOnServer(ctx);
    }

    /**
     * Register the device with GCM and with the JalvaFen server.
     *
     * @param ctx The context
     */
    public void registerDevice(Context ctx)
    {
        // There are three cases: a fully registered device does nothing; with no GCM id, GCM
        // registration starts and resumes in LPGCMService.onRegistered; with a GCM id but no
        // server record, the device goes straight to the server.
        if (!isDeviceRegistered(ctx))
        {
            if (!GCMRegistrar.isRegistered(ctx))
            {
                GCMRegistrar.register(ctx, getSenderId());
            }
            else if (!GCMRegistrar.isRegisteredOnServer(ctx))
            {
                // This covers an earlier run in which GCM registration succeeded but the server
                // registration did not.
                registerDeviceWithServer(ctx);
            }
        }
    }

    /**
     * Unregister the device with the JalvaFen server.
     *
     * @param ctx The context
     */
    public void unregisterDevice(Context ctx)
    {
        // Unregistration takes two steps: the server task, on success, clears the server flag and
        // calls this method again, which then finds only the GCM registration and releases it.
        if (GCMRegistrar.isRegisteredOnServer(ctx))
        {
            unregisterDeviceWithServer(ctx, GCMRegistrar.getRegistrationId(ctx));
        }
        else if (GCMRegistrar.isRegistered(ctx))
        {
            // Reached directly when the server never recorded the device.
            GCMRegistrar.unregister(ctx);
        }
    }

    /**
     * Notify the JalvaFen server that the app has been launched.
     *
     * @param ctx The context
     */
    public void notifyAppLaunch(Context ctx)
    {
        // When called right after registerDevice on a first launch, this check fails because
        // registration runs asynchronously.
        if (isDeviceRegistered(ctx)) {
            notifyAppLaunchOnServer(ctx, LPDeviceEventType.AppLaunch);
        }
        else {
            Log.e(LOG_TAG, "Cannot notify app launch when device is not registered");
        }
    }

    /**
     * Notify the JalvaFen server that a message has been received by the physical device.
     *
     * Call this method from within your extended class LPGCMService in the method onMessage which
     * is called when the device receives a GCM intent.
     *
     * @param ctx The context
     * @param message The message that has been received.
     */
    public void notifyMessageHasBeenReceived(Context ctx, LPMessage message)
    {
        // message must not be null; only its id is passed on.
        notifyMessageWithMessageIdHasBeenReceived(ctx, message.getMessageId());
    }

    /**
     * Notify the JalvaFen server that a message has been received by the physical device.
     *
     * This method is very similar to the notifyMessageHasBeenReceived method above. However, this
     * takes the message id directly.
     *
     * @param ctx The context
     * @param messageId The id of the message that has been received.
     */
    public void notifyMessageWithMessageIdHasBeenReceived(Context ctx, int messageId)
    {
        if (isDeviceRegistered(ctx)) {
            sendMessageResponse(ctx, messageId);
        }
        else {
            Log.e(LOG_TAG, "Cannot send message response when device is not registered");
        }
    }

    /**
     * Set key-value data for the device on the server.
     *
     * The special key "lp:meta" holds a human-readable identifier of the device.
     *
     * @param ctx The context
     * @param data The key-value data.
     */
    public void setData(Context ctx, Map<String, String> data)
    {
        // As with the other reporting calls, an unregistered device produces only a log line and
        // no listener callback.
        if (isDeviceRegistered(ctx)) {
            setDataOnServer(ctx, data);
        }
        else {
            Log.e(LOG_TAG, "Cannot set data when device is not registered");
        }
    }

    /**
     * Set key-value data for the device on the server.
     *
     * This method is very similar to the setData method above. However, this takes a JSONObject.
     *
     * @param ctx The context
     * @param data The key-value data.
     */
    public void setData(Context ctx, JSONObject data)
    {
        if (isDeviceRegistered(ctx)) {
            setDataOnServer(ctx, data);
        }
        else {
            Log.e(LOG_TAG, "Cannot set data when device is not registered");
        }
    }

    /**
     * Get a list of messages the device has been sent in the past.
     *
     * @param ctx The context
     * @param offset number of top-most items to skip
     * @param limit maximum number of messages to retrieve
     */
    public void getMessageInbox(Context ctx, int offset, int limit)
    {
        // Results arrive through messageInboxReceived or messageInboxRetrievalFailed on the worker
        // thread; nothing is called back when the device is unregistered.
        if (isDeviceRegistered(ctx)) {
            getMessageInboxOnServer(ctx, offset, limit);
        }
        else {
            Log.e(LOG_TAG, "Cannot get message inbox when device is not registered");
        }
    }

    /**
     * Start device detection.
     *
     * A dialog is presented where a user name, user id or message is asked, which is then sent
     * to the server.
     *
     * @param ctx The context
     */
    public void startDeviceDetection(final Context ctx)
    {
        // ctx must be able to host a dialog, such as an Activity.
        final EditText input = new EditText(ctx);
        new AlertDialog.Builder(ctx).
                setTitle("Device Detection").
                setMessage("Please enter your identifier").
                setView(input).
                setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The typed text, even if empty, is sent unchanged as the device's meta
                        // value, and the send still needs a registered device.
                        String value = input.getText().toString();
                        Map<String, String> data = new HashMap<String, String>();
                        data.put(LP_FIELD_META, value);
                        setData(ctx, data);
                    }
                }).
                setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // ignore
                    }
                }).
                show();
    }

    // --------------------------------------------------------------------------------------------

    protected void setLastMessageIdReceived(Context ctx, int messageId)
    {
        // commit() writes synchronously, so the id is stored before delivery continues.
        SharedPreferences settings = ctx.getSharedPreferences(LP_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(LP_PREF_LASTMESSAGEID, messageId);
        editor.commit();
    }

    protected int getLastMessageIdReceived(Context ctx)
    {
        SharedPreferences settings = ctx.getSharedPreferences(LP_PREFS, Context.MODE_PRIVATE);
        // Returns -1 when nothing has been stored yet, so a first message with id 0 still differs
        // and is delivered.
        return settings.getInt(LP_PREF_LASTMESSAGEID, -1);
    }

    protected void gcmErrorOccurred(String errorId)
    {
        // This runs on the GCM service's thread rather than the worker thread, so listeners can be
        // called from either.
        notifyGcmErrorOccurred(errorId);
    }

    // --------------------------------------------------------------------------------------------

    void registerDeviceWithServer(final Context ctx)
    {
        // The id is read on the caller's thread when the task is posted, so the task uses the id
        // current at submission.
        final String registrationId = GCMRegistrar.getRegistrationId(ctx);

        Log.d(LOG_TAG, "registering device");

        // The network call runs on the worker thread, keeping it off the caller's thread, such as
        // the main thread during onCreate.
        this.executor.submit(new Runnable() {
            @Override
            public void run() {
                // The time zone offset is sent as whole seconds in text, including any daylight
                // saving in effect: for UTC+2, 7200000 ms / 1000 gives "7200".
                LPDevice device = new LPDevice(registrationId, LPDeviceType.Android, getEnvironment(), null, Build.MODEL, Build.VERSION.RELEASE, Locale.getDefault().toString(), String.valueOf(TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000));
                try
                {
                    client.register(device);

                    Log.d(LOG_TAG, "Device registration successful");

                    // The flag is set only after the server accepts, which makes
                    // isDeviceRegistered true; after a failure it stays false, so the next
                    // registerDevice tries again.
                    GCMRegistrar.setRegisteredOnServer(ctx, true);

                    notifyDeviceRegisteredSuccessfully(device);
                }
                catch (LPRPCException ex)
                {
                    // When the exception carries API errors, their text goes into the message;
                    // otherwise a generic text is used, and listeners receive whichever one
                    // applies.
                    String message;
                    if (ex.getApiErrors() != null)
                    {
                        message = "API errors in registration response: " + ex.getApiErrors();
                    }
                    else
                    {
                        message = "Unexpected exception during device registration";
                    }
                    Log.e(LOG_TAG, message, ex);
                    notifyDeviceRegistrationFailed(device, message);
                }
            }
        });
    }

    void unregisterDeviceWithServer(final Context ctx, final String registrationId)
    {
        Log.d(LOG_TAG, "unregistering device");

        this.executor.submit(new Runnable() {
            @Override
            public void run() {
                // Unlike registration, only the id, type and environment are sent.
                LPDevice device = new LPDevice(registrationId, LPDeviceType.Android, getEnvironment());

                try
                {
                    client.unregister(device);

                    Log.d(LOG_TAG, "Device unregistration successful");

                    GCMRegistrar.setRegisteredOnServer(ctx, false);
                    // Re-enters unregisterDevice on the worker thread; with the server flag now
                    // false, it starts GCM unregistration.
                    unregisterDevice(ctx);

                    notifyDeviceUnregisteredSuccessfully(device);
                }
                catch (LPRPCException ex)
                {
                    String message;
                    if (ex.getApiErrors() != null)
                    {
                        message = "API errors in unregistration response: " + ex.getApiErrors();
                    }
                    else
                    {
                        message = "Unexpected exception during device unregistration";
                    }
                    Log.e(LOG_TAG, message, ex);
                    notifyDeviceUnregistrationFailed(device, message);
                }
            }
        });
    }

    void sendMessageResponse(final Context ctx, final int messageId)
    {
        final String registrationId = GCMRegistrar.getRegistrationId(ctx);

        Log.d(LOG_TAG, "sending message response");

        this.executor.submit(new Runnable() {
            @Override
            public void run() {
                try
                {
                    LPDevice device = new LPDevice(registrationId, LPDeviceType.Android, getEnvironment());
                    // Text and data are null, so the acknowledgement carries only the id.
                    LPMessage message = new LPMessage(messageId, null, null);
                    client.messageResponse(device, message);

                    Log.d(LOG_TAG, "Message response sending successful");
                }
                catch (LPRPCException ex)
                {
                    // Failures are only logged, because no listener callback exists for message
                    // responses.
                    if (ex.getApiErrors() != null)
                    {
                        Log.e(LOG_TAG, "API errors while sending message response: " + ex.getApiErrors());
                    }
                    else
                    {
                        Log.e(LOG_TAG, "Unexpected exception when sending message response", ex);
                    }
                }
            }
        });
    }

    /**
     * The Map and JSONObject overloads differ only in the payload type handed to LPClient.setData.
     */
    void setDataOnServer(final Context ctx, final Map<String, String> data)
    {
        final String registrationId = GCMRegistrar.getRegistrationId(ctx);

        Log.d(LOG_TAG, "setting device data");

        // The task holds the caller's map itself, so the contents it sends are those present when
        // the task runs.
        this.executor.submit(new Runnable() {
            @Override
            public void run() {
                try
                {
                    LPDevice device = new LPDevice(registrationId, LPDeviceType.Android, getEnvironment());
                    client.setData(device, data);

                    Log.d(LOG_TAG, "Setting data successful");
                }
                catch (LPRPCException ex)
                {
                    if (ex.getApiErrors() != null)
                    {
                        Log.e(LOG_TAG, "API errors while setting device data: " + ex.getApiErrors());
                    }
                    else
                    {
                        Log.e(LOG_TAG, "Unexpected exception when setting device data", ex);
                    }
                }
            }
        });
    }

    void setDataOnServer(final Context ctx, final JSONObject data)
    {
        final String registrationId = GCMRegistrar.getRegistrationId(ctx);

        Log.d(LOG_TAG, "setting device data");

        // As with the map overload, the JSONObject is used as it stands when the task runs.
        this.executor.submit(new Runnable() {
            @Override
            public void run() {
                try
                {
                    LPDevice device = new LPDevice(registrationId, LPDeviceType.Android, getEnvironment());
                    client.setData(device, data);

                    Log.d(LOG_TAG, "Setting data successful");
                }
                catch (LPRPCException ex)
                {
                    if (ex.getApiErrors() != null)
                    {
                        Log.e(LOG_TAG, "API errors while setting device data: " + ex.getApiErrors());
                    }
                    else
                    {
                        Log.e(LOG_TAG, "Unexpected exception when setting device data", ex);
                    }
                }
            }
        });
    }

    void getMessageInboxOnServer(final Context ctx, final int skip, final int limit)
    {
        final String registrationId = GCMRegistrar.getRegistrationId(ctx);

        Log.d(LOG_TAG, "getting message inbox");

        this.executor.submit(new Runnable() {
            @Override
            public void run() {
                // Set only in the catch block, because the success path reports through the
                // listener instead.
                String message;
                try
                {
                    LPDevice device = new LPDevice(registrationId, LPDeviceType.Android, getEnvironment());
                    List<LPPreviousMessage> messages = client.getMessageInbox(device, skip, limit);

                    Log.d(LOG_TAG, "Message inbox received successfully. number of messages: " + messages.size());
                    // Listeners receive the list on the worker thread while the listener lock is
                    // held.
                    notifyMessageInboxReceived(messages);
                }
                catch (LPRPCException ex)
                {
                    if (ex.getApiErrors() != null)
                    {
                        message = "API errors in message inbox response: " + ex.getApiErrors();
                    }
                    else
                    {
                        message = "Unexpected exception during message inbox retrieval";
                    }
                    Log.e(LOG_TAG, message, ex);
                    notifyMessageInboxRetrievalFailed(message);
                }
            }
        });
    }

    /**
     * The event type is passed through unchanged; the only caller in this class passes AppLaunch.
     */
    void notifyAppLaunchOnServer(final Context ctx, final LPDeviceEventType eventType)
    {
        final String registrationId = GCMRegistrar.getRegistrationId(ctx);

        Log.d(LOG_TAG, "Notifying app launch");

        this.executor.submit(new Runnable() {
            @Override
            public void run() {
                try
                {
                    LPDevice device = new LPDevice(registrationId, LPDeviceType.Android, getEnvironment());
                    client.deviceEvent(device, eventType);

                    Log.d(LOG_TAG, "Notify app launch successful");
                }
                catch (LPRPCException ex)
                {
                    if (ex.getApiErrors() != null)
                    {
                        Log.e(LOG_TAG, "API errors while notifying app launch: " + ex.getApiErrors());
                    }
                    else
                    {
                        Log.e(LOG_TAG, "Unexpected exception when notifying app launch", ex);
                    }
                }
            }
        });
    }

    // --------------------------------------------------------------------------------------------

    private void notifyDeviceRegisteredSuccessfully(LPDevice device)
    {
        // The lock is held while each callback runs, so add and remove calls from other threads
        // wait until delivery ends, and a slow listener also delays later server tasks.
        synchronized (this.listeners)
        {
            for (WeakReference<LPPushClientListener> listenerWeakRef : this.listeners)
            {
                LPPushClientListener listener = listenerWeakRef.get();
                // Collected listeners are skipped here but remain in the list until removeListener
                // or setListener clears them.
                if (listener != null)
                {
                    listener.deviceRegisteredSuccessfully(device);
                }
            }
        }
    }

    private void notifyDeviceRegistrationFailed(LPDevice device, String error)
    {
        synchronized (this.listeners)
        {
            for (WeakReference<LPPushClientListener> ref : this.listeners)
            {
                LPPushClientListener listener = ref.get();
                if (listener != null)
                {
                    // Receives the same device that was built for the failed attempt, along with
                    // the error text from the catch block.
                    listener.deviceRegistrationFailed(device, error);
                }
            }
        }
    }

    private void notifyDeviceUnregisteredSuccessfully(LPDevice device)
    {
        synchronized (this.listeners)
        {
            for (WeakReference<LPPushClientListener> ref : this.listeners)
            {
                LPPushClientListener listener = ref.get();
                if (listener != null)
                {
                    // Called only after the server has accepted the unregistration and GCM
                    // unregistration has been started.
                    listener.deviceUnregisteredSuccessfully(device);
                }
            }
        }
    }

    private void notifyDeviceUnregistrationFailed(LPDevice device, String error)
    {
        synchronized (this.listeners)
        {
            for (WeakReference<LPPushClientListener> ref : this.listeners)
            {
                LPPushClientListener listener = ref.get();
                if (listener != null)
                {
                    // The server flag is left unchanged on this path, so a later unregisterDevice
                    // tries the server again.
                    listener.deviceUnregistrationFailed(device, error);
                }
            }
        }
    }

    private void notifyMessageInboxReceived(List<LPPreviousMessage> messages)
    {
        synchronized (this.listeners)
        {
            for (WeakReference<LPPushClientListener> ref: this.listeners)
            {
                LPPushClientListener listener = ref.get();
                if (listener != null)
                {
                    // The list comes from the RPC client as it is, and each live listener sees the
                    // same instance.
                    listener.messageInboxReceived(messages);
                }
            }
        }
    }

    private void notifyMessageInboxRetrievalFailed(String error)
    {
        synchronized (this.listeners)
        {
            for (WeakReference<LPPushClientListener> ref : this.listeners)
            {
                LPPushClientListener listener = ref.get();
                if (listener != null)
                {
                    // Called with the same text that was logged for the failed inbox request.
                    listener.messageInboxRetrievalFailed(error);
                }
            }
        }
    }

    private void notifyGcmErrorOccurred(String error)
    {
        synchronized (this.listeners)
        {
            for (WeakReference<LPPushClientListener> ref : this.listeners)
            {
                LPPushClientListener listener = ref.get();
                if (listener != null)
                {
                    // Reached from LPGCMService.onError, so listeners get GCM errors together with
                    // the service's own log line.
                    listener.gcmErrorOccurred(error);
                }
            }
        }
    }

    // --------------------------------------------------------------------------------------------

    private static final String LP_FIELD_META = "lp:meta";
    /**
     * Name of the private preferences file that holds the last received message id.
     */
    private static final String LP_PREFS = "com.jalvafen";
    /**
     * Key for that id, which is read with a default of -1.
     */
    private static final String LP_PREF_LASTMESSAGEID = "lastmessageid";
}
