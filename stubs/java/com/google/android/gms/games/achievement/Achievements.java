// Stand-in for Play Games' Achievements (not served by any registry; the service is not rebuilt):
// unlocked achievements and incremental steps are kept in memory by achievement id.
package com.google.android.gms.games.achievement;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class Achievements
{
	public final Set<String> unlocked = new HashSet<String>();
	public final Map<String, Integer> steps = new HashMap<String, Integer>();

	public void unlock(GoogleApiClient client, String id)
	{
		client.checkConnected();
		unlocked.add(id);
	}

	public void increment(GoogleApiClient client, String id, int numSteps)
	{
		client.checkConnected();
		Integer current = steps.get(id);
		steps.put(id, (current == null ? 0 : current) + numSteps);
	}

	public Intent getAchievementsIntent(GoogleApiClient client)
	{
		client.checkConnected();
		return new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS");
	}
}
