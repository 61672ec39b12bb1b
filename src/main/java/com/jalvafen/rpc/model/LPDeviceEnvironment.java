/*
 * Gives the two environments text codes and parses codes back.
 */
package com.jalvafen.rpc.model;

public enum LPDeviceEnvironment {

	Production {
		
		public String toString() {
			
			return "PROD";
			
		}
		
	},
	
	Development {
		
		public String toString() {
			
			return "DEV";
			
		} 
		
	};
	
	// statics
	
	public static LPDeviceEnvironment getDeviceEnvironment(String str) {
		
		// Only the exact text "PROD" yields Production; anything else, empty text included, yields
		// Development.
		return (str.matches(Production.toString()) ? Production : Development);
		
	}
	
}
