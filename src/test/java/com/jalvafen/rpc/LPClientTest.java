/*
 * Exercises LPClient's back-end calls against PushServer on a free port. Each test starts with two
 * registered devices: an Android device in Development that carries hardware info and a "room"
 * field, and an iOS device in Production. Tests push messages, then check what the server handed
 * to GCM through takeGcmPayloads and what it reports through the inbox, device, message and
 * statistics calls. Failures are checked both as API errors keyed by function name and as a failed
 * request, where getApiErrors is null.
 */
package com.jalvafen.rpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.jalvafen.rpc.model.LPDevice;
import com.jalvafen.rpc.model.LPDeviceEnvironment;
import com.jalvafen.rpc.model.LPDeviceType;
import com.jalvafen.rpc.model.LPFieldSet;
import com.jalvafen.rpc.model.LPMessage;
import com.jalvafen.rpc.model.LPOutgoingMessage;
import com.jalvafen.rpc.model.LPStatistics;
import com.jalvafen.utils.LPUtils;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import pushserver.PushServer;

/**
 * The back-end calls of LPClient against the push server stand-in.
 */
public class LPClientTest {

    private PushServer server;
    private LPClient client;
    /**
     * Fields are null at registration; setUp adds "room" afterwards through setData.
     */
    private final LPDevice android = new LPDevice("reg-android", LPDeviceType.Android, LPDeviceEnvironment.Development, null, "Pixel", "15", "de_DE", "3600");
    private final LPDevice ios = new LPDevice("token-ios", LPDeviceType.iOS, LPDeviceEnvironment.Production);

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the server pick a free port, and getPort reports the port it chose.
        server = PushServer.start(0);
        client = new LPClient("http://127.0.0.1:" + server.getPort() + "/rpc-api/", "backend-key");
        client.register(android);
        client.register(ios);
        client.setData(android, Collections.singletonMap("room", "A1"));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void pushSendsToTheGroupAndFieldsWithAllOptions() throws Exception {
        // Expiry is one day ahead: 86400000 ms is 24 hours.
        Date expiry = new Date(System.currentTimeMillis() + 86400000L);
        LPOutgoingMessage message = new LPOutgoingMessage("Keynote moved", expiry, Collections.singletonMap("talk", "7"));
        message.setScheduleDate(expiry);
        message.setAndroidCollapseKey("program");
        message.setIosBadge("1");
        LPFieldSet fields = new LPFieldSet();
        fields.addField("room", "A1");

        // Targeting Android, Development and room A1 matches only reg-android. So there is one
        // payload, and the iOS inbox stays empty.
        client.push(message, LPDeviceType.Android, LPDeviceEnvironment.Development, fields);

        List<JSONObject> payloads = server.takeGcmPayloads();
        assertEquals(1, payloads.size());
        assertEquals("reg-android", payloads.get(0).getString("registration_id"));
        JSONObject extras = payloads.get(0).getJSONObject("data");
        assertEquals("Keynote moved", extras.getString("message"));
        // The message data travels as JSON text inside the extras and is parsed again here.
        assertEquals("7", new JSONObject(extras.getString("data")).getString("talk"));
        assertEquals("program", payloads.get(0).getString("collapse_key"));
        assertEquals(1, client.getMessageInbox(android, 0, 10).size());
        assertEquals(0, client.getMessageInbox(ios, 0, 10).size());

        LPMessage sent = client.getMessages(Arrays.asList(Integer.parseInt(extras.getString("messageId")))).get(0);
        // Expiry and schedule are stored as LPUtils date strings, so they are compared in that
        // form.
        assertEquals(LPUtils.getDateString(expiry), sent.getExtendedData().getString("_expiry"));
        assertEquals(LPUtils.getDateString(expiry), sent.getExtendedData().getString("_schedule"));
        assertEquals("1", sent.getExtendedData().getString("iosBadge"));
    }

    @Test
    public void pushWithoutGroupOrFieldsReachesEveryDevice() throws Exception {
        // With no group or fields, both devices get the message. Only the Android device goes
        // through GCM, so there is one payload, while the iOS device still has the message in its
        // inbox.
        client.push(new LPOutgoingMessage("Welcome"));

        assertEquals(1, server.takeGcmPayloads().size());
        assertEquals("Welcome", client.getMessageInbox(ios, 0, 10).get(0).getContent());
    }

    @Test
    public void statisticsCountTodaysMessagesAndDevices() throws Exception {
        client.push(new LPOutgoingMessage("Welcome"));
        Calendar today = Calendar.getInstance();
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);

        // The range from yesterday to today, both days included, yields one entry per day, two in
        // all.
        List<LPStatistics> statistics = client.getStatistics(yesterday.getTime(), today.getTime());

        assertEquals(2, statistics.size());
        // The order of the entries is not assumed; the entry with the later date is taken as
        // today's.
        LPStatistics last = statistics.get(1).getDate().after(statistics.get(0).getDate()) ? statistics.get(1) : statistics.get(0);
        assertEquals(today.get(Calendar.DAY_OF_YEAR), dayOfYear(last.getDate()));
        assertEquals(Integer.valueOf(1), last.getMessageCountToday());
        // One message reaching two devices counts as one message and two sends.
        assertEquals(Integer.valueOf(2), last.getMessagesSentToday());
        assertEquals(Integer.valueOf(2), last.getActiveDevicesTotal());
        assertEquals(Integer.valueOf(1), last.getActiveDevicesAndroidTotal());
    }

    @Test
    public void devicesAreListedWithFieldFilterOffsetAndLimit() throws Exception {
        List<LPDevice> all = client.getDevices();
        assertEquals(2, all.size());
        assertEquals("reg-android", all.get(0).getUid());
        assertEquals(LPDeviceEnvironment.Development, all.get(0).getEnvironment());
        assertEquals("A1", all.get(0).getFields().getData().get("room"));
        assertEquals(LPDeviceType.iOS, all.get(1).getType());

        LPFieldSet fields = new LPFieldSet();
        fields.addField("room", "A1");
        assertEquals(1, client.getDevices(fields, 0, 10).size());
        // Offset 1 with limit 1 skips reg-android, because devices are listed in registration
        // order, as the first asserts show.
        List<LPDevice> page = client.getDevices(null, 1, 1);
        assertEquals(1, page.size());
        assertEquals("token-ios", page.get(0).getUid());
    }

    @Test
    public void messagesAreDetailedByIdAndUnknownIdsLeftOut() throws Exception {
        client.push(new LPOutgoingMessage("First"));
        client.push(new LPOutgoingMessage("Second", Collections.singletonMap("k", "v")));

        // Ids count up from 1 per push, so "Second" has id 2. The unknown id 99 is left out, not
        // reported as an error.
        List<LPMessage> messages = client.getMessages(Arrays.asList(2, 99));

        assertEquals(1, messages.size());
        assertEquals(2, messages.get(0).getMessageId());
        assertEquals("Second", messages.get(0).getContent());
        assertEquals("v", messages.get(0).getData().getString("k"));
        // A push without expiry, schedule or badge stores no extended data, so it reads back as
        // null.
        assertNull(messages.get(0).getExtendedData());
    }

    @Test
    public void errorsOfTheReplyAndFailedCallsThrow() throws Exception {
        try {
            // Unregistering an unknown uid yields an API error under "unregister" that contains
            // the uid.
            client.unregister(new LPDevice("unknown", LPDeviceType.Android, LPDeviceEnvironment.Production));
            fail();
        } catch (LPRPCException ex) {
            assertTrue(ex.getApiErrors().get("unregister").get(0).contains("unknown"));
        }
        try {
            // A client with a null auth key gets "Missing auth key" under "list", the function
            // name for the device listing.
            new LPClient("http://127.0.0.1:" + server.getPort() + "/rpc-api/", null).getDevices();
            fail();
        } catch (LPRPCException ex) {
            assertEquals(Collections.singletonList("Missing auth key"), ex.getApiErrors().get("list"));
        }
        // With the server stopped the request itself fails, so the exception has a cause and no
        // API errors.
        server.stop();
        try {
            client.getDevices();
            fail();
        } catch (LPRPCException ex) {
            assertNull(ex.getApiErrors());
        }
    }

    private static int dayOfYear(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar.get(Calendar.DAY_OF_YEAR);
    }
}
