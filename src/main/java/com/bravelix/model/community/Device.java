/*
 * Enum of client platforms that converts between each platform, its integer id and a display
 * label. valueOf and parseInt are inverses over ids 1 to 13, so a Device stored as its id
 * round-trips, while toString gives text meant only for display.
 */
package com.bravelix.model.community;

public enum Device{
	/**
	 * Declaration order matches the ids (ordinal plus one), but both conversions map each case
	 * explicitly.
	 */
	WPF,Air,iPhone,All,Android,iPad,Web,ManagementWeb,WindowsPhone,CorporateWeb,YQL,Nook,AndroidTablet;
	
	/**
	 * Display label; Web and CorporateWeb both give "web", so the label cannot identify the
	 * platform, and it is not the constant name that Enum.valueOf(String) expects.
	 */
	public String toString(){
		String device = null;
		switch(this){
		case WPF:      	device =		"Microsoft Windows WPF"; break;
		case Air:		device = 		"Adobe Air"; break;
		case iPhone:	device = 		"iPhone"; break;
		case All:       device = 		"All Platforms"; break;
		case Android:   device = 		"Android"; break;
		case iPad:      device = 		"iPad"; break;
		case Web:     	device = 		"web"; break;
		case ManagementWeb: device = 	"web (management)"; break;
		case WindowsPhone: device = 	"Windows Mobile"; break;
		case CorporateWeb: device = 	"web"; break;
		case YQL:	device=		"YQL"; break;
		case Nook:		device =		"NOOKColor"; break;
		case AndroidTablet:  device =		"Android tablet"; break;
		}
		return device;
	}
	
	/**
	 * Returns the integer id, e.g. iPad gives 6; every constant has a case, so the 0 default is
	 * never returned. This no-argument overload is separate from the static Enum.valueOf(String).
	 */
	public int valueOf(){
		int device = 0;
		switch(this){
		case WPF:				device =        1; break;
		case Air:				device =        2; break;
		case iPhone:			device =        3; break;
		case All:           	device =        4; break;
		case Android:       	device =        5; break;
		case iPad:          	device =        6; break;
		case Web:           	device =        7; break;
		case ManagementWeb: 	device =        8; break;
		case WindowsPhone:		device =		9; break;
		case CorporateWeb:		device =		10; break;
		case YQL:				device =		11; break;
		case Nook:				device =		12; break;
		case AndroidTablet:		device = 		13; break;
		}
		return device;
	}
	
	/**
	 * Inverse of valueOf, e.g. 6 gives iPad; 0 and any other id outside 1 to 13 return null.
	 */
	public static Device parseInt(int deviceId){
		Device device = null;
		switch(deviceId){
		case 1:				device =		Device.WPF; break;
		case 2:				device = 		Device.Air; break;
		case 3:				device =		Device.iPhone; break;
		case 4:         	device =		Device.All; break;
		case 5:     		device =		Device.Android; break;
		case 6:     		device =		Device.iPad; break;
		case 7:     		device =		Device.Web; break;
		case 8: 			device =		Device.ManagementWeb; break;
		case 9:				device =		Device.WindowsPhone; break;
		case 10:			device =		Device.CorporateWeb; break;
		case 11:			device =		Device.YQL; break;
		case 12:			device =		Device.Nook; break;
		case 13:			device =		Device.AndroidTablet; break;
		}
		return device;
	}
}
