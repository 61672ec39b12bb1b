/*
 * Sends JSON-RPC 2.0 requests to one server URL for device, push, statistics, device-listing and
 * message-detail operations, and turns the replies into results or an LPRPCException. Each public
 * operation asks its LPJSON instance for an auth-carrying params object, wraps it in a one-element
 * array and hands it with an RPC method name to invoke. invoke posts the request and parses the
 * reply. checkJSONForErrors then runs before any result list is decoded by LPJSON's static
 * parsers. Request ids come from one counter shared by every instance in the JVM, and the
 * overridable hooks willSendJSON and didReceiveJSON see each request and reply.
 */
package com.jalvafen.rpc;

import com.jalvafen.rpc.json.LPJSON;
import com.jalvafen.rpc.model.LPDevice;
import com.jalvafen.rpc.model.LPDeviceEnvironment;
import com.jalvafen.rpc.model.LPDeviceEventType;
import com.jalvafen.rpc.model.LPDeviceType;
import com.jalvafen.rpc.model.LPFieldSet;
import com.jalvafen.rpc.model.LPMessage;
import com.jalvafen.rpc.model.LPOutgoingMessage;
import com.jalvafen.rpc.model.LPPreviousMessage;
import com.jalvafen.rpc.model.LPStatistics;
import com.jalvafen.utils.IOUtils;

import java.net.URL;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class LPClient
{	
	public static final String LP_API_VERSION = "1.0";	
	
	/**
	 * Candidate values for the server argument; invoke posts straight to whichever string is
	 * given, with no path appended.
	 */
	public static final String LP_SERVER_LOCAL = "http://www.courier-local.example/rpc-api/";
	public static final String LP_SERVER_DEVELOPMENT = "http://staging.courier-hub.example/rpc-api/";
	public static final String LP_SERVER_PRODUCTION = "https://push.courier-hub.example/rpc-api/";
	
	private String server;
	private LPJSON jsonProducer;
	/**
	 * Static, so ids are unique across all LPClient instances in the JVM rather than per client;
	 * the first id is 0, and AtomicInteger wraps to negative after Integer.MAX_VALUE.
	 */
	private static final AtomicInteger sequenceNumber = new AtomicInteger(0);
	
	public LPClient(String authKey){
		this(LP_SERVER_PRODUCTION, authKey);
	}
	
	/**
	 * The URL string is not checked here, so a malformed server only fails later, inside invoke,
	 * on every call.
	 */
	public LPClient(String server, String authKey){
		this.server 		= server;
		// The auth key is held only by this LPJSON, which writes it into every params object it
		// prepares.
		this.jsonProducer 	= new LPJSON(authKey);
	}
	
	// Device related methods
	public void register(LPDevice device) throws LPRPCException{
		// Only JSONException is caught, so an LPRPCException from invoke or checkJSONForErrors
		// reaches the caller unchanged.
		try {
			JSONObject params 		= jsonProducer.prepareRegisterCall(device);
			// The request posted is
			// {"jsonrpc":"2.0","method":"device","params":[{"auth":{"key":K},"register":[deviceData]}],"id":n}.
			JSONObject result 		= invoke("device", new JSONArray().put(params));
			checkJSONForErrors(result);			
		} catch (JSONException ex) {
			throw new LPRPCException("Unexpected exception occurred while creating JSON POST data", ex);
		}
	}
	
	public void unregister(LPDevice device) throws LPRPCException{
		try {
			JSONObject params 		= jsonProducer.prepareUnregisterCall(device);
			JSONObject result 		= invoke("device", new JSONArray().put(params));
			checkJSONForErrors(result);			
		} catch (JSONException ex) {
			throw new LPRPCException("Unexpected exception occurred while creating JSON POST data", ex);
		}
	}
	
	public void messageResponse(LPDevice device, LPMessage message) throws LPRPCException{
		try {
			JSONObject params 		= jsonProducer.prepareResponseUpdateCall(device, message);			
			// Unlike the other device calls, this one uses the response RPC method, with update as
			// its function name.
			JSONObject result		= invoke("response", new JSONArray().put(params));
			checkJSONForErrors(result);
		} catch (JSONException ex) {
			throw new LPRPCException("Unexpected exception occurred while creating JSON POST data", ex);
		}
	}
	
	public void setData(LPDevice device, Map<String,String> data) throws LPRPCException{
		try {
			JSONObject params 		= jsonProducer.prepareSetDataCall(device, data);
			// Each map entry becomes a string property of a nested data object.
			JSONObject result 		= invoke("device", new JSONArray().put(params));
			checkJSONForErrors(result);
		} catch (JSONException ex) {
			throw new LPRPCException("Unexpected exception occurred while creating JSON POST data", ex);
		}
	}
	
	public void setData(LPDevice device, JSONObject data) throws LPRPCException{
		try {
			JSONObject params 		= jsonProducer.prepareSetDataCall(device, data);
			JSONObject result 		= invoke("device", new JSONArray().put(params));
			checkJSONForErrors(result);
		} catch (JSONException ex) {
			throw new LPRPCException("Unexpected exception occurred while creating JSON POST data", ex);
		}
	}
	
	public List<LPPreviousMessage> getMessageInbox(LPDevice device, int offset, int limit) throws LPRPCException{
		try {
			JSONObject params 		= jsonProducer.prepareMessageInboxCall(device, offset, limit);
			JSONObject result 		= invoke("device", new JSONArray().put(params));
			checkJSONForErrors(result);
			// Decoded only after the error check passes; the entries come back newest first.
			return LPJSON.getPreviousMessageList(result);
		} catch (JSONException ex) {
			throw new LPRPCException("Unexpected exception occurred while creating JSON POST data", ex);
		}	
	}
	
	public void deviceEvent(LPDevice device, LPDeviceEventType eventType) throws LPRPCException{
		try {
			JSONObject params 		= jsonProducer.prepareEventCall(device, eventType);
			JSONObject result 		= invoke("device", new JSONArray().put(params));
			checkJSONForErrors(result);
		} catch (JSONException ex) {
			throw new LPRPCException("Unexpected exception occurred while creating JSON POST data", ex);
		}
	}
	
	// Push related methods
	public void push(LPOutgoingMessage message) throws LPRPCException{
		// Null type, environment and fields mean that no group and no field filter are sent.
		push(message, null, null, null);
	}
	
	public void push(LPOutgoingMessage message, LPDeviceType type, LPDeviceEnvironment env, LPFieldSet fields) throws LPRPCException{		
		try {
			JSONObject params 		= jsonProducer.preparePushCall(message, type, env, fields);
			JSONObject result 		= invoke("push", new JSONArray().put(params));
			checkJSONForErrors(result);
		} catch (JSONException ex) {
			throw new LPRPCException("Unexpected exception occurred while creating JSON POST data", ex);
		}
	}
	
	//statistics related methods
	public List<LPStatistics> getStatistics(Date startDate, Date endDate) throws LPRPCException{
		try{
			JSONObject params = jsonProducer.prepareStatisticsCall(startDate, endDate);
			JSONObject result = invoke("statistics", new JSONArray().put(params));
			checkJSONForErrors(result);
			return LPJSON.getStatisticsList(result);
		}catch (LPRPCException ex) {
			throw ex;
		}catch (Exception ex) {
			throw new LPRPCException("Unexpected exception occurred while creating JSON POST data", ex);
		}
	}
	
	//getDevices
	public List<LPDevice> getDevices() throws LPRPCException{
		// LPJSON turns these nulls into offset 0, limit 1000 and an empty field set.
		return getDevices(null, null, null);
	}
	
	public List<LPDevice> getDevices(LPFieldSet fields, Integer offset, Integer limit) throws LPRPCException{
		try{
			JSONObject params = jsonProducer.prepareGetDevicesCall(fields, offset, limit);
			JSONObject result = invoke("device", new JSONArray().put(params));
			checkJSONForErrors(result);
			return LPJSON.getDevicesList(result);
		}catch (LPRPCException ex) {
			throw ex;
		}catch (Exception ex) {
			throw new LPRPCException("Unexpected exception occurred while creating JSON POST data", ex);
		}
	}	
	
	//getMessages
	public List<LPMessage> getMessages(List<Integer> messageIds) throws LPRPCException{
		try{
			JSONObject params = jsonProducer.prepareGetMessagesCall(messageIds);
			// The ids are sent as an array of {"id":n} objects, each id in its own object.
			JSONObject result = invoke("message", new JSONArray().put(params));
			checkJSONForErrors(result);
			return LPJSON.getMessagesList(result);
		}catch (LPRPCException ex) {
			throw ex;
		}catch (Exception ex) {
			throw new LPRPCException("Unexpected exception occurred while creating JSON POST data", ex);
		}
	}
	
	// -------------------------------------------------------------------------------------------------------	
	// Helper methods	
	
	protected void willSendJSON(String jsonString){
		// Default hook that writes the outgoing JSON to standard output with a "> " prefix;
		// subclasses may override it.
		System.out.println("> " + jsonString);
	}
	
	protected void didReceiveJSON(String jsonString){
		System.out.println("< " + jsonString);
	}	
	
	private JSONObject invoke(String method, JSONArray params) throws LPRPCException{
		try {								
			JSONObject jsonrpc = new JSONObject().put("jsonrpc", "2.0")
											.put("method", method)
											.put("params", params)
											.put("id", sequenceNumber.getAndIncrement());			
			// Built on every call, so a malformed server string surfaces here as
			// MalformedURLException, which the catch below wraps.
			URL url = new URL(server); 										
			String jsonrpcString = jsonrpc.toString();	
			try {
				// Any failure in the hook is swallowed, so an override cannot abort the request.
				willSendJSON(jsonrpcString);
			} catch (Throwable e) {}	
			String json = IOUtils.post(url, jsonrpcString, "application/json");
			try {
				didReceiveJSON(json);
			} catch (Throwable e) {}	
			// A reply that is valid JSON but not an object fails this cast with
			// ClassCastException, which is wrapped exactly like a transport error.
			return (JSONObject)new JSONTokener(json).nextValue();
		} catch (Exception ex) {
			throw new LPRPCException("Unexpected exception occurred in RPC call", ex);
		}
	}
	
	/**
	 * A reply without a result object makes getErrorsFromJson throw JSONException, which is
	 * reported as a parse failure. Otherwise, an error list for any single function fails the
	 * whole call, carrying the full map of function name to messages.
	 */
	private void checkJSONForErrors(JSONObject json) throws LPRPCException{
		try {
			Map<String, List<String>> errors = LPJSON.getErrorsFromJson(json);		
			if(errors.size() > 0)
				throw new LPRPCException(errors);		
					
		} catch (JSONException ex) {		
			throw new LPRPCException("Unexpected exception occurred while parsing API errors", ex);
		}
	}	
}
