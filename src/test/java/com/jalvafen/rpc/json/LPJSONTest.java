/*
 * Checks how LPJSON builds a push request and reads error maps and device lists from reply JSON.
 * It also checks the code lookups of the device type and environment enums, how LPStatistics reads
 * its fields, and the field-name rules of LPFieldSet. Each test builds its inputs from literal
 * JSON or fresh objects and only asserts on what comes back.
 */
package com.jalvafen.rpc.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.jalvafen.rpc.model.LPDevice;
import com.jalvafen.rpc.model.LPDeviceEnvironment;
import com.jalvafen.rpc.model.LPDeviceType;
import com.jalvafen.rpc.model.LPFieldSet;
import com.jalvafen.rpc.model.LPOutgoingMessage;
import com.jalvafen.rpc.model.LPStatistics;

import java.sql.Time;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;

/**
 * The rules that the back-end calls rest on: what requests leave out and how replies are read.
 */
public class LPJSONTest {

    @Test
    public void pushCallLeavesOutEmptyGroupEmptyFieldsAndUnsetOptions() throws Exception {
        // A null group and environment and an empty field set give a send entry with neither a
        // group nor a field key.
        JSONObject call = new LPJSON("key").preparePushCall(new LPOutgoingMessage("Hi"), null, null, new LPFieldSet());

        JSONObject send = call.getJSONArray("send").getJSONObject(0);
        assertFalse(send.has("group"));
        assertFalse(send.has("field"));
        JSONObject message = send.getJSONObject("message").getJSONArray("create").getJSONObject(0);
        assertEquals("Hi", message.getString("_content"));
        // A length of 1 shows that a message with only content adds no option keys, just _content.
        assertEquals(1, message.length());

        // The field set here is null rather than empty, so both forms are accepted, and the
        // environment alone becomes one group entry holding only env.
        send = new LPJSON("key").preparePushCall(new LPOutgoingMessage("Hi"), null, LPDeviceEnvironment.Production, null)
                .getJSONArray("send").getJSONObject(0);
        assertEquals("{\"env\":\"PROD\"}", send.getJSONArray("group").getJSONObject(0).toString());
    }

    @Test
    public void errorMapReadsOnlyTheFirstElementOfAnArrayResult() throws Exception {
        // The register array has an empty first element and its errors only in the second, list
        // carries its errors in the first, push is a plain object and event has no errors.
        JSONObject reply = new JSONObject("{\"result\":{\"register\":[{},{\"errors\":[\"late\"]}],"
                + "\"list\":[{\"errors\":[\"first\"]}],\"push\":{\"errors\":[\"a\",\"b\"]},\"event\":{}}}");

        Map<String, List<String>> errors = LPJSON.getErrorsFromJson(reply);

        // Two keys: register is dropped because only its first element is read and that element
        // has no errors, and event has none either, so only list and push remain.
        assertEquals(2, errors.size());
        assertEquals("[first]", errors.get("list").toString());
        assertEquals("[a, b]", errors.get("push").toString());
    }

    @Test
    public void deviceTypeAndEnvironmentCodes() {
        assertEquals(LPDeviceType.Android, LPDeviceType.getDeviceType("ANDROID"));
        assertEquals(LPDeviceType.WindowsPhone, LPDeviceType.getDeviceType("WP"));
        // A code that matches no type still gives iOS here rather than null or an exception.
        assertEquals(LPDeviceType.iOS, LPDeviceType.getDeviceType("BLACKBERRY"));
        assertEquals(LPDeviceEnvironment.Production, LPDeviceEnvironment.getDeviceEnvironment("PROD"));
        // The lookup is case-sensitive: lowercase prod does not match PROD and gives Development.
        assertEquals(LPDeviceEnvironment.Development, LPDeviceEnvironment.getDeviceEnvironment("prod"));
    }

    @Test
    public void deviceListKeepsStringDataAndAllowsDevicesWithoutData() throws Exception {
        // Device a has no data key, and b has data with one numeric and one string value.
        JSONObject reply = new JSONObject("{\"result\":{\"list\":[{"
                + "\"a\":{\"deviceUid\":\"a\",\"deviceType\":\"WP\",\"deviceEnv\":\"PROD\"},"
                + "\"b\":{\"deviceUid\":\"b\",\"deviceType\":\"ANDROID\",\"deviceEnv\":\"DEV\",\"data\":{\"n\":1,\"s\":\"t\"}}}]}}");

        List<LPDevice> devices = LPJSON.getDevicesList(reply);

        assertEquals(2, devices.size());
        // The assertions do not rely on the list order, so each device is picked by its uid.
        LPDevice withoutData = devices.get(0).getUid().equals("a") ? devices.get(0) : devices.get(1);
        LPDevice withData = devices.get(0) == withoutData ? devices.get(1) : devices.get(0);
        assertTrue(withoutData.getFields().getData().isEmpty());
        // Only the string entry s is kept; the numeric n is left out of the data map.
        assertEquals("{s=t}", withData.getFields().getData().toString());
        // A result without a list key gives an empty list instead of an error.
        assertTrue(LPJSON.getDevicesList(new JSONObject("{\"result\":{}}")).isEmpty());
    }

    @Test
    public void statisticsFieldsAreReadFromJson() throws Exception {
        LPStatistics statistics = new LPStatistics(new JSONObject(
                "{\"date\":\"2026-12-12 00:00:00\",\"durationAvgToday\":\"00:01:30\",\"messagesSentTotal\":4,\"messageCountToday\":null}"));

        // toString shows the date alone, not the counts or durations.
        assertEquals("Date: 2026-12-12 00:00:00", statistics.toString());
        assertEquals(Time.valueOf("00:01:30"), statistics.getDurationAvgToday());
        assertEquals(Integer.valueOf(4), statistics.getMessagesSentTotal());
        // A JSON null count is read as null, not as zero.
        assertNull(statistics.getMessageCountToday());
        try {
            // A date in another form than the one above makes the constructor throw
            // ParseException.
            new LPStatistics(new JSONObject("{\"date\":\"12.12.2026\"}"));
            fail();
        } catch (java.text.ParseException expected) {
        }
    }

    @Test
    public void fieldSetRefusesAnEmptyNameOrValue() throws Exception {
        LPFieldSet fields = new LPFieldSet();
        // Each pair has one empty side: first an empty name, then an empty value.
        for (String[] field : new String[][] { { "", "v" }, { "k", "" } }) {
            try {
                fields.addField(field[0], field[1]);
                fail();
            } catch (Exception expected) {
                // Both cases fail with the same message.
                assertEquals("Failed to add field: Missing name or value", expected.getMessage());
            }
        }
        // Failed adds leave nothing behind in the field set.
        assertEquals(0, fields.getJSONData().length());
    }
}
