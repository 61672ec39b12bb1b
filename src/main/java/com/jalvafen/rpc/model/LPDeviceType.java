/*
 * Maps device platforms to text codes and parses codes back.
 */
package com.jalvafen.rpc.model;

public enum LPDeviceType {
	
	Android {
		
		public String toString() {
			
			return "ANDROID";
			
		}
		
	},
	
	iOS {
		
		public String toString() {
			
			return "IOS";
			
		}
		
	},
	
	WindowsPhone {
		
		public String toString() {
			
			return "WP";
			
		}
		
	};

	// statics
	
	public static LPDeviceType getDeviceType(String str) {
		
		// Only the exact texts "ANDROID" or "WP" pick those types; any other text falls back to
		// iOS.
		return (str.matches(Android.toString()) ? Android : (str.matches(WindowsPhone.toString()) ? WindowsPhone : iOS));
		
	}
	
}
