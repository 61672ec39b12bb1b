/*
 * Builds the params objects that LPClient sends and decodes the result objects it gets back. Each
 * instance builder assembles one function's payload from model objects and passes it to
 * prepareFunctionCall, which adds the stored auth key and nests the payload under the function
 * name. The static methods read the reply's result object: one collects per-function error lists,
 * and the others turn the statistics, list, details and messageInbox arrays into model lists,
 * skipping entries without the expected shape. A shared UTC formatter, used under a lock, parses
 * inbox timestamps.
 */
package com.jalvafen.rpc.json;

import com.jalvafen.rpc.model.LPDevice;
import com.jalvafen.rpc.model.LPDeviceEnvironment;
import com.jalvafen.rpc.model.LPDeviceEventType;
import com.jalvafen.rpc.model.LPDeviceType;
import com.jalvafen.rpc.model.LPFieldSet;
import com.jalvafen.rpc.model.LPMessage;
import com.jalvafen.rpc.model.LPOutgoingMessage;
import com.jalvafen.rpc.model.LPPreviousMessage;
import com.jalvafen.rpc.model.LPStatistics;
import com.jalvafen.utils.LPUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LPJSON
{
	/**
	 * Sent unchanged as auth.key in every prepared call.
	 */
	private String authKey;
	
	/**
	 * SimpleDateFormat is not thread-safe, so every use of this shared instance must hold its
	 * lock, as getPreviousMessageList does; setting UTC makes the parsed instant independent of
	 * the JVM's default time zone.
	 */
	private static final SimpleDateFormat FORMATTER = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	static {
	    FORMATTER.setTimeZone(TimeZone.getTimeZone("UTC"));
	}
	
	public LPJSON(String authKey){
		this.authKey = authKey;
	}
	
	// Prepare device call methods
	public JSONObject prepareRegisterCall(LPDevice device) throws JSONException{
		// getEnvironment() and getType() are dereferenced, so both must be non-null; the info
		// values are put as returned, and org.json drops any key whose value is null.
		JSONObject deviceData = new JSONObject().put("env", device.getEnvironment().toString())
	 										.put("type", device.getType().toString())
	 										.put("uid", device.getUid())
											.put("infoHardware", device.getInfoHardware())
											.put("infoSystem", device.getInfoSystem())
											.put("infoSystemLanguage", device.getInfoSystemLanguage())
											.put("infoTimezone", device.getInfoTimezone());
		return prepareFunctionCall("register", deviceData);
	}
	
	public JSONObject prepareUnregisterCall(LPDevice device) throws JSONException{
		JSONObject deviceData = new JSONObject().put("env", device.getEnvironment().toString())
	 										.put("type", device.getType().toString())
	 										.put("uid", device.getUid());
		return prepareFunctionCall("unregister", deviceData);
	}
	
	public JSONObject prepareResponseUpdateCall(LPDevice device, LPMessage message) throws JSONException{
		// Sends the same env, type and uid as unregister, plus the message id.
		JSONObject deviceData = new JSONObject().put("messageId", message.getMessageId())
												.put("env", device.getEnvironment().toString())
	 											.put("type", device.getType().toString())
	 											.put("uid", device.getUid());
		return prepareFunctionCall("update", deviceData);
	}
	
	public JSONObject prepareSetDataCall(LPDevice device, Map<String,String> data) throws JSONException{
		JSONObject extendedData = new JSONObject();
		// Each entry becomes a string property; an empty map still sends an empty data object.
		for(String key : data.keySet()){
			extendedData.put(key, data.get(key));
		}
		JSONObject deviceData = new JSONObject().put("env", device.getEnvironment().toString())
												.put("type", device.getType().toString())
	 											.put("uid", device.getUid())
	 											.put("data", extendedData);
		return prepareFunctionCall("setData", deviceData);
	}
	
	/**
	 * The caller's object becomes the data value directly, so any nested JSON types in it are sent
	 * as they are.
	 */
	public JSONObject prepareSetDataCall(LPDevice device, JSONObject extendedData) throws JSONException{
		JSONObject deviceData = new JSONObject().put("env", device.getEnvironment().toString())
												.put("type", device.getType().toString())
	 											.put("uid", device.getUid())
	 											.put("data", extendedData);
		return prepareFunctionCall("setData", deviceData);
	}
	
	public JSONObject prepareMessageInboxCall(LPDevice device, int offset, int limit) throws JSONException{
		JSONObject deviceData = new JSONObject().put("env", device.getEnvironment().toString())
												.put("type", device.getType().toString())
	 											.put("uid", device.getUid())
	 											.put("offset", offset)
	 											.put("limit", limit);
		return prepareFunctionCall("messageInbox", deviceData);
	}
	
	/**
	 * The event type is sent by its toString form.
	 */
	public JSONObject prepareEventCall(LPDevice device, LPDeviceEventType eventType) throws JSONException{
		JSONObject deviceData = new JSONObject().put("env", device.getEnvironment().toString())
												.put("type", device.getType().toString())
	 											.put("uid", device.getUid())
	 											.put("eventType", eventType.toString());
		return prepareFunctionCall("event", deviceData);
	}
	
	// Methods to prepare push calls
	public JSONObject preparePushCall(LPOutgoingMessage message, LPDeviceType type, LPDeviceEnvironment env, LPFieldSet fields) throws JSONException{
		// The message always goes out as a one-element create array.
		JSONArray messageArray = new JSONArray().put(LPJSON.getMessageData(message));		
		JSONObject create = new JSONObject().put("create", messageArray);
		
		// Type and env share one group object. With both null, the group key is left out entirely,
		// which is how push(message) sends with no group. With only a type, the result is
		// {"message":{"create":[data]},"group":[{"type":T}]}.
		JSONObject group = new JSONObject();
		if(type != null) group.put("type", type.toString());
		if(env != null) group.put("env", env.toString());
			
		JSONArray groupArray = new JSONArray();
		if(group.length() > 0)
			groupArray.put(group);
		
		JSONObject send = new JSONObject();
		send.put("message", create);
		if(groupArray.length() > 0)
			send.put("group", groupArray);
		// A field set whose JSON is empty is treated like null and left out.
		if(fields != null){
			JSONObject fieldObject = fields.getJSONData();
			if(fieldObject.length() > 0)
				send.put("field", fieldObject);
		}
		
		return prepareFunctionCall("send", send);
	}
	
	//prepare statistics call
	public JSONObject prepareStatisticsCall(Date startDate, Date endDate) throws JSONException {
		// A new formatter on each call sidesteps SimpleDateFormat's lack of thread safety; only
		// the day part of each Date is sent.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		JSONObject statistics = new JSONObject();
		statistics.put("startDate", dateFormat.format(startDate));
		statistics.put("endDate", dateFormat.format(endDate));
		
		return prepareFunctionCall("statistics", statistics);
	}
	
	//getDevices call
	public JSONObject prepareGetDevicesCall(LPFieldSet fields, Integer offset, Integer limit) throws JSONException {
		JSONObject list = new JSONObject();
		// Null offset and limit become 0 and 1000, so getDevices() with no arguments asks for the
		// first 1000 devices.
		list.put("offset", offset != null ? offset : 0);
		list.put("limit", limit != null ? limit : 1000);
		// A null field set is replaced by an empty LPFieldSet's JSON, so the data key is always
		// present.
		list.put("data", fields != null ? fields.getJSONData() : new LPFieldSet().getJSONData());
		
		return prepareFunctionCall("list", list);
	}
	
	public JSONObject prepareGetMessagesCall(List<Integer> messageIds) throws JSONException {
		JSONArray array = new JSONArray();
		// Each id gets its own {"id":n} object; an empty list gives an empty details array.
		for(int i = 0; i < messageIds.size(); i++){
			JSONObject list = new JSONObject();
			list.put("id", messageIds.get(i));
			array.put(list);
		}
		
		// Calls the array overload, so the id array is not wrapped a second time.
		return prepareFunctionCall("details", array);
	}
	
	// Helper methods	
	public JSONObject prepareFunctionCall(String function, JSONObject params) throws JSONException{
		return new JSONObject().put("auth", new JSONObject().put("key", authKey))
								.put(function, new JSONArray().put(params));
	}
	
	/**
	 * Uses the given array as the function's value as it is.
	 */
	public JSONObject prepareFunctionCall(String function, JSONArray params) throws JSONException{
		return new JSONObject().put("auth", new JSONObject().put("key", authKey))
								.put(function, params);
	}
	
	/**
	 * Walks every key of result. A non-empty array value is replaced by its first element, and if
	 * that element is an object with an errors key, its errors array becomes that key's list. For
	 * example, {"result":{"register":[{"errors":["bad uid"]}]}} yields {register=[bad uid]}. A
	 * missing result object throws JSONException. Only the first element of each array is
	 * examined, and an empty map means no errors.
	 */
	public static Map<String, List<String>> getErrorsFromJson(JSONObject json) throws JSONException{
		Map<String, List<String>> errors = new HashMap<String, List<String>>();
		JSONObject result = json.getJSONObject("result");		
		Iterator<String> keys = result.keys();

		while(keys.hasNext()){
		    String key = keys.next();
		    Object keyResult = result.get(key);
		    if(keyResult instanceof JSONArray && ((JSONArray)keyResult).length() > 0)
		    	keyResult = ((JSONArray)keyResult).get(0);
		    // opt returns null for an absent key, so objects without errors are skipped; an errors
		    // value that is not an array makes getJSONArray throw.
		    if (keyResult instanceof JSONObject && ((JSONObject) keyResult).opt("errors") != null) {
		    	JSONArray keyErrors = ((JSONObject)keyResult).getJSONArray("errors");
		    	errors.put(key, getJSONArrayAsList(keyErrors));
		    }  		    
		}
		
		return errors;
	}
	
	private static List<String> getJSONArrayAsList(JSONArray array) throws JSONException{
		List<String> result = new ArrayList<String>();
		for(int i = 0; i < array.length(); i++){
			result.add(array.getString(i));
		}
		return result;
	}
	
	/**
	 * Only _content is always written, and org.json drops it if it is null; every other key is
	 * added only when its getter returns non-null. Underscore keys apply to every platform, while
	 * the ios, android and wp keys each target one platform. Dates go through
	 * LPUtils.getDateString, and each map is copied into a nested object of string values.
	 */
	private static JSONObject getMessageData(LPOutgoingMessage message) throws JSONException{
		JSONObject data = new JSONObject();
		data.put("_content", message.getContent());
		
		if(message.getExpiryDate() != null)
			data.put("_expiry", LPUtils.getDateString(message.getExpiryDate()));
		
		if(message.getScheduleDate() != null)
			data.put("_schedule", LPUtils.getDateString(message.getScheduleDate()));
		
		if(message.getData() != null){
			JSONObject exData   = new JSONObject();
			Map<String, String> extendedData = message.getData();
			for(String key : extendedData.keySet()){
				exData.put(key, extendedData.get(key));
			}
			data.put("_data", exData);
		}
		
		if(message.getIosExpiryDate() != null)
			data.put("iosExpiryDate", LPUtils.getDateString(message.getIosExpiryDate()));
		
		if(message.getIosAlert() != null)
			data.put("iosAlert", message.getIosAlert());
		
		if(message.getIosBadge() != null)
			data.put("iosBadge", message.getIosBadge());
		
		if(message.getIosSound() != null)
			data.put("iosSound", message.getIosSound());
		
		if(message.getIosData() != null){
			JSONObject exData   = new JSONObject();
			Map<String, String> extendedData = message.getIosData();
			for(String key : extendedData.keySet()){
				exData.put(key, extendedData.get(key));
			}
			data.put("iosData", exData);
		}
		
		if(message.getAndroidTimeToLive() != null)
			data.put("androidTimeToLive", message.getAndroidTimeToLive());
		
		if(message.getAndroidDelayWhileIdle() != null)
			data.put("androidDelayWhileIdle", message.getAndroidDelayWhileIdle());
		
		if(message.getAndroidCollapseKey() != null)
			data.put("androidCollapseKey", message.getAndroidCollapseKey());
		
		if(message.getAndroidData() != null){
			JSONObject exData   = new JSONObject();
			Map<String, String> extendedData = message.getAndroidData();
			for(String key : extendedData.keySet()){
				exData.put(key, extendedData.get(key));
			}
			data.put("androidData", exData);
		}
		
		//Windows Phone
		if(message.getWpToastTitle() != null)
			data.put("wpToastTitle", message.getWpToastTitle());
		
		if(message.getWpToastSubtitle() != null)
			data.put("wpToastSubtitle", message.getWpToastSubtitle());
		
		if(message.getWpToastPath() != null)
			data.put("wpToastPath", message.getWpToastPath());
		
		if(message.getWpToastData() != null){
			JSONObject exData   = new JSONObject();
			Map<String, String> extendedData = message.getWpToastData();
			for(String key : extendedData.keySet()){
				exData.put(key, extendedData.get(key));
			}
			data.put("wpToastData", exData);
		}
		
		if(message.getWpTileTitle() != null)
			data.put("wpTileTitle", message.getWpTileTitle());
		
		if(message.getWpTileCount() != null)
			data.put("wpTileCount", message.getWpTileCount());
		
		if(message.getWpTileBackgroundImage() != null)
			data.put("wpTileBackgroundImage", message.getWpTileBackgroundImage());
		
		if(message.getWpTileBackTitle() != null)
			data.put("wpTileBackTitle", message.getWpTileBackTitle());
		
		if(message.getWpTileBackContent() != null)
			data.put("wpTileBackContent", message.getWpTileBackContent());
		
		if(message.getWpTileBackBackgroundImage() != null)
			data.put("wpTileBackBackgroundImage", message.getWpTileBackBackgroundImage());
		
		return data;
	}
	
	public static List<LPStatistics> getStatisticsList(JSONObject object) throws Exception{
		List<LPStatistics> data = new ArrayList<LPStatistics>();		
		
		JSONObject statistics = null;
		try{
			// Expects result.statistics[0] to be an object; if any step is missing or of another
			// type, the JSONException is caught and an empty list is returned instead of an error.
			statistics = object.getJSONObject("result").getJSONArray("statistics").getJSONObject(0);			
		}catch(JSONException ex){
			return data; // no statistics in the result
		}
		
		Iterator<String> keys = statistics.keys();
		while(keys.hasNext()){
		    String key = keys.next();
		    Object keyResult = statistics.get(key);
		    // Only object-valued keys become LPStatistics and any other values are skipped; the
		    // list order follows the object's key iteration, which is not sorted.
		    if(keyResult instanceof JSONObject){
		     	LPStatistics statisticsObject = new LPStatistics((JSONObject)keyResult);
		     	data.add(statisticsObject);		     		
		    }	
		}		
		return data;
	}
	
	public static List<LPDevice> getDevicesList(JSONObject object) throws Exception{
		List<LPDevice> list = new ArrayList<LPDevice>();
		JSONObject devices = null;
		try{
			// Same shape as statistics: result.list[0] is an object keyed per device, and any
			// missing step gives an empty list.
			devices = object.getJSONObject("result").getJSONArray("list").getJSONObject(0);
		}catch(JSONException ex){
			return list;
		}
		
		Iterator<String> keys = devices.keys();
		while(keys.hasNext()){
		    String key = keys.next();
		    Object keyResult = devices.get(key);
		    if(keyResult instanceof JSONObject){
		    	JSONObject result = (JSONObject)keyResult;
		    	// deviceUid, deviceType and deviceEnv are required; a missing one throws
		    	// JSONException out of this method and fails the whole list.
		    	String uid = result.getString("deviceUid");
		    	LPDeviceType deviceType = LPDeviceType.getDeviceType(result.getString("deviceType"));
		    	LPDeviceEnvironment env = LPDeviceEnvironment.getDeviceEnvironment(result.getString("deviceEnv"));
		    	LPFieldSet fields = new LPFieldSet();
		    	// A missing or non-object data value leaves the device with an empty field set,
		    	// and field values that are not strings are skipped.
		    	try{
			    	JSONObject data = result.getJSONObject("data");
			    	Iterator<String> fieldIterator = data.keys();
			    	while(fieldIterator.hasNext()){
			    		String field = fieldIterator.next();
			    		Object value = data.get(field);
			    		if(value instanceof String){
			    			fields.addField(field, (String)value);
			    		}
			    	}
		    	}catch(JSONException ex){}
		    	LPDevice lpdevice = new LPDevice(uid, deviceType, env, fields);
		    	list.add(lpdevice);
		    }	
		}		
		return list;
	}
	
	public static List<LPMessage> getMessagesList(JSONObject object) throws JSONException{
		List<LPMessage> messages = new ArrayList<LPMessage>();		
		JSONArray details = object.getJSONObject("result").getJSONArray("details");
		for(int i = 0; i < details.length(); i++){
			JSONObject messageObject = details.getJSONObject(i);
			// Entries missing any of the three keys are skipped without notice.
			if(messageObject.has("content") && messageObject.has("data") && messageObject.has("extendedData")){
				// data and extendedData carry JSON as text: an empty string gives null, otherwise
				// the text is parsed, and invalid JSON throws JSONException for the whole list.
				LPMessage message = new LPMessage(messageObject.getInt("id"),
													messageObject.getString("content"),
													messageObject.getString("data").length() > 0 ? new JSONObject(messageObject.getString("data")) : null,
													messageObject.getString("extendedData").length() > 0 ? new JSONObject(messageObject.getString("extendedData")) : null);
				messages.add(message);
			}
		}
		return messages;
	}
	
	public static List<LPPreviousMessage> getPreviousMessageList(JSONObject object) throws JSONException{
		List<LPPreviousMessage> messages = new ArrayList<LPPreviousMessage>();		
		// Each array element is an object keyed by message id, so
		// [{"42":{"timestamp":"…","content":"hi"}}] gives one message with id 42; elements that
		// are not objects are skipped.
		JSONArray details = object.getJSONObject("result").getJSONArray("messageInbox");
		for(int i = 0; i < details.length(); i++){
			JSONObject messageObject = details.optJSONObject(i);
			if(messageObject != null){
				Iterator<String> messageIds = messageObject.keys();
				while(messageIds.hasNext()){
					String messageId = messageIds.next();
					// This sits outside the try, so an id whose value is not an object aborts the
					// whole parse with JSONException.
					JSONObject messageDetails = messageObject.getJSONObject(messageId);
					// A non-numeric id, a missing field or an unparsable timestamp drops only that
					// one message, after its stack trace is printed.
					try {
						Date timestamp;
						synchronized (FORMATTER) {
							timestamp = FORMATTER.parse(messageDetails.getString("timestamp"));
						}
						LPPreviousMessage message = new LPPreviousMessage(Integer.parseInt(messageId),
														messageDetails.getString("content"),
														timestamp);
						messages.add(message);
					} catch (Exception e) {
						e.printStackTrace();
					}				
				}
			}
		}
		// newest messages first
		Collections.sort(messages, new Comparator<LPPreviousMessage>() {
		    @Override
		    public int compare(LPPreviousMessage lhs, LPPreviousMessage rhs) {
		        // Negating compareTo puts later timestamps first, so a 12:00 message sorts ahead
		        // of a 10:00 one; parse never returns null, so every timestamp compared here is
		        // set.
		        return -lhs.getTimestamp().compareTo(rhs.getTimestamp());
		    }
		});
		return messages;
	}
}
