/*
 * Holds one incoming friend request as fields only. Every field is public and is set directly by
 * whoever builds the object.
 */
package com.syvitix.androidnmw5.api;

import com.syvitix.androidnmw5.UserProfile;

/**
 * An incoming friend request. info is the subtitle (university or place); mutualFriends holds at
 * most five of the numMutualFriends. state: 0 pending, 1 busy, 2 accepted, 3 declined.
 */
public class FriendRequest{
	public UserProfile profile;
	public String message, info;
	public UserProfile[] mutualFriends;
	public int numMutualFriends;
	public int state;
}
