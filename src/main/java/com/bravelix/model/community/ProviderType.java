/*
 * Enum of sign-in providers, with the integer code mapped in both directions.
 */
package com.bravelix.model.community;

public enum ProviderType {
	Facebook, MySpace, Bebo, Twitter, Google, Bravelix, AndroidDevice, AppleUDID;
	
	/**
	 * Code 3 has no case, so 3 and any unknown code return null.
	 */
	public static ProviderType getType(int code){
		ProviderType type = null;
		switch(code){
		case 1: type = ProviderType.Facebook; break;
		case 2: type = ProviderType.MySpace; break;
		case 4: type = ProviderType.Bebo; break;
		case 5: type = ProviderType.Twitter; break;
		case 6: type = ProviderType.Google; break;
		case 7: type = ProviderType.Bravelix; break;
		case 8: type = ProviderType.AndroidDevice; break;
		case 9: type = ProviderType.AppleUDID; break;
		}
		return type;
	}
	 
	/**
	 * Returns the provider's numeric code as text, e.g. Twitter gives "5", the inverse of getType;
	 * because this is not the constant name, Enum.valueOf(String) cannot read it back.
	 */
	public String toString(){
		String type = null;
		switch(this){
		case Facebook: type = "1";break;
		case MySpace:  type = "2";break;
		case Bebo:     type = "4";break;
		case Twitter:  type = "5";break;
		case Google:   type = "6";break;
		case Bravelix:type = "7";break;
		case AndroidDevice: type = "8";break;
		case AppleUDID: type = "9";break;
		}
		return type;
	}
}
