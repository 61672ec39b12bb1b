package com.jalvafen.rpc.model;

/**
 * Describes one device: its uid (the GCM registration id on Android), platform and environment,
 * its data fields, and the info sent on registration. Unset values are null.
 */
public class LPDevice {

	/**
	 * Never reassigned after construction; there are no setters.
	 */
	private String uid;
	private LPDeviceType type;
	private LPDeviceEnvironment environment;
	private LPFieldSet fields;
	private String infoHardware;
	private String infoSystem;
	private String infoSystemLanguage;
	private String infoTimezone;

	// constructors
	
	public LPDevice(String uid, LPDeviceType type, LPDeviceEnvironment environment) {
		
		this.uid = uid;
		this.type = type;
		this.environment = environment;
		
	}
	
	/**
	 * Chains to the three-argument form, so the info values stay null unless the longest form is
	 * used.
	 */
	public LPDevice(String uid, LPDeviceType type, LPDeviceEnvironment environment, LPFieldSet fields) {
		
		this(uid, type, environment);
		this.fields = fields;
		
	}
	
	/**
	 * fields may be null here, and getFields then returns null. The timezone example "3600" is one
	 * hour ahead of UTC.
	 */
	public LPDevice(String uid, LPDeviceType type, LPDeviceEnvironment environment, LPFieldSet fields, String infoHardware, String infoSystem, String infoSystemLanguage, String infoTimezone) {
		
		this(uid, type, environment, fields);
		this.infoHardware = infoHardware;
		this.infoSystem = infoSystem;
		this.infoSystemLanguage = infoSystemLanguage;
		this.infoTimezone = infoTimezone;
		
	}

	// getters
	
	public String getUid() {
		return uid;
	}

	public LPDeviceType getType() {
		return type;
	}

	public LPDeviceEnvironment getEnvironment() {
		return environment;
	}

	public LPFieldSet getFields() {
		return fields;
	}

	public String getInfoHardware() {
		return infoHardware;
	}

	public String getInfoSystem() {
		return infoSystem;
	}

	public String getInfoSystemLanguage() {
		return infoSystemLanguage;
	}

	/**
	 * The offset from UTC in seconds.
	 */
	public String getInfoTimezone() {
		return infoTimezone;
	}
	
}
