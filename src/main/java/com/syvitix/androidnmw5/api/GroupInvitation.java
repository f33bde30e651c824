/*
 * Holds an invitation as fields only: the invited community, its inviter and its member count.
 */
package com.syvitix.androidnmw5.api;

import com.syvitix.androidnmw5.UserProfile;

/**
 * An invitation to a community: the community, who invited, and its member count.
 */
public class GroupInvitation{
	public Group group;
	public UserProfile inviter;
	public int size;
}
