// Stand-in for Play Games' Invitation (not served by any registry): a multiplayer invitation.
package com.google.android.gms.games.multiplayer;

public class Invitation
{
	private final String mInvitationId;

	public Invitation(String invitationId)
	{
		mInvitationId = invitationId;
	}

	public String getInvitationId()
	{
		return mInvitationId;
	}
}
