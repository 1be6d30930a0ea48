/*
 * Enum of user roles, with a lookup from integer role codes.
 */
package com.bravelix.model.community;

public enum ClientUserType{
	ADMIN,QA,MANAGER, EMPLOYEE, GENERAL, PUBLISHER;
	
	/**
	 * Code 4 has no case, so 4 and any code outside 1 to 7 return null; codes are not ordinal plus
	 * one, since EMPLOYEE is 5.
	 */
	public static ClientUserType getType(int code){
		ClientUserType type = null;
		switch(code){
		case 1: type = ClientUserType.ADMIN; break; 
		case 2: type = ClientUserType.QA; break; 
		case 3: type = ClientUserType.MANAGER; break; 
		case 5: type = ClientUserType.EMPLOYEE; break; 
		case 6: type = ClientUserType.GENERAL; break; 
		case 7: type = ClientUserType.PUBLISHER; break; 
		}
		return type;
	}
}
