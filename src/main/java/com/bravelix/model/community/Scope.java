/*
 * Enum of visibility scopes whose toString gives the lowercase name, e.g. FRIENDS gives "friends".
 */
package com.bravelix.model.community;

public enum Scope {
	PUBLIC, FRIENDS, FOLLOWING;
	public String toString(){
		String scope = null;
		switch(this){
		case PUBLIC:   scope = "public";break;
		case FRIENDS:  scope = "friends";break;
		case FOLLOWING: scope = "following";break;
		}
		return scope;
	}
}
