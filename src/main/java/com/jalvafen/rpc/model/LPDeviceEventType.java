package com.jalvafen.rpc.model;

/**
 * Maps each device event to the short code used in its string form.
 */
public enum LPDeviceEventType {

	AppLaunch {
		
		// Overridden so the code stays "APP_LAUNCH" even if the constant is renamed.
		public String toString() {
			
			return "APP_LAUNCH";
			
		}
		
	};
	
}
