/*
 * Serializable profile of a user as the client holds it: identity, contact and security-question
 * text, avatars, social counts, level progress and credit.
 */
package com.bravelix.model.community;

import java.io.Serializable;
import java.util.Date;

public class ClientUser implements Serializable{
	/**
	 * Fixed serial version, so Java serialization does not derive one from the class shape.
	 */
	private static final long serialVersionUID = 1L;
	public int id;
	public String firstname;
	public String lastname;
	public String email;
	public String bio;
	public String question;
	public String answer;
	public String location;
	public String avatarFriend;
	public String avatarPublic;
	public int countryId;
	public boolean gender;
	public Date signUpDate;
	/**
	 * ClientUserType.getType returns null for unknown codes, so this may be null when filled from
	 * one.
	 */
	public ClientUserType userType;
	public int points;
	public int nextLevelPoints;
	public int level;
	public int numFriends;
	public Date dateOfBirth;
	public int numMessages;
	public int numFriendRequests;
	public float credit;
	public int numFollowers;
	public int numFollowing;
	public String myMovies;
	public String myTV;
	public String myGames;
	public String myMusic;
	public Date lastLogin;
	public int levelId;
	public String aboutMe;
}
