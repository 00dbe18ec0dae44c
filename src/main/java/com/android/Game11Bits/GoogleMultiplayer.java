/*
 * Passes the game's achievement requests to the Play Games API, translating the game's internal
 * achievement and leaderboard names into registered Play Games IDs. The owning activity constructs
 * it with its API client and then calls initMapping once. initMapping fills two name-to-ID tables,
 * choosing the entries by the running package name. Unlock and increment calls look the name up in
 * the achievement table and fall back to the name itself when it has no entry, so registered IDs
 * can also be passed directly. Sign-in state and the sign-in and sign-out requests are handed to
 * the activity, and the achievements screen is opened through the activity under
 * REQUEST_ACHIEVEMENTS.
 */
package com.android.Game11Bits;

import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;

import java.util.HashMap;

public class GoogleMultiplayer {

	/**
	 * Client used for every Games API call; it is set only in the constructor and comes from the
	 * activity.
	 */
	private GoogleApiClient mGoogleApiClient = null; 
	private PlatformSpecificBaseActivity mBaseGameActivity;
	
	
	/* Request codes */
	public static final int REQUEST_ACHIEVEMENTS = 172;
	/**
	 * Request codes handed to startActivityForResult when a Games screen is opened, so that result
	 * handling can tell the screens apart.
	 */
	public static final int REQUEST_LEADERBOARD = 173;
	public static final int REQUEST_SNAPSHOTS = 174;

	/**
	 * Raw maps from the game's String names to Play Games ID Strings. They stay empty when the
	 * package is not recognised, and then every lookup falls back to the name that was passed in.
	 */
	private HashMap mMapperLea = new HashMap();			// mapped leaderboards
	private HashMap mMapperAch = new HashMap();			// mapped achievements
	
	
	public GoogleMultiplayer(GoogleApiClient googleApiClient, PlatformSpecificBaseActivity activity) {
		mGoogleApiClient = googleApiClient;
		mBaseGameActivity = activity;
	}
	
	public void MT_googleServicesSignIn() {
		Log.w("GoogleMultiplayer", "MT sign in request received!");
		mBaseGameActivity.googleServicesSignIn();
	}
	
	public void MT_googleServicesSignOut() {
		Log.w("GoogleMultiplayer", "MT sign out request received!");
		mBaseGameActivity.googleServicesSignOut();
	}
	
	public boolean isSignedIn() {		
		return mBaseGameActivity.isSignedIn();
	}


	/**
	 * Must run before achievements are reported; otherwise lookups find nothing and the raw names
	 * reach the Games API. The activity calls it right after construction, and a second call only
	 * overwrites the same keys.
	 */
	public void initMapping(){
		if (mBaseGameActivity == null) {
			Log.w("GoogleMultiplayer", "No mapping loaded. ACTIVITY object is null.");
			return;
		}

		// This section identifies the application we are running in and performs
		// application-specific mapping of our achievements and leaderboards.

		String packageName = mBaseGameActivity.getPackageName();
		// The package name is compared without regard to case. A null name skips both branches and
		// is logged as null.
		if (packageName != null && packageName.equalsIgnoreCase("com.elevenbitstudios.twommobile")) {
			Log.w("GoogleMultiplayer", "Initializing achievements and leaderboards mapping.");
			// Overwrite leaderboards IDs with the ones registered at Google Play for this application:
			mMapperLea.put("Global Score", "CgkIpIGh3-QLEAIQFQ");
			mMapperLea.put("Overall Score - Easy", "CgkIpIGh3-QLEAIQFg");
			mMapperLea.put("Overall Score - Normal", "CgkIpIGh3-QLEAIQFw");
			mMapperLea.put("Overall Score - Hard", "CgkIpIGh3-QLEAIQGA");
			
			// Overwrite achievements IDs with the ones registered at Google Play for this application:
			mMapperAch.put("SURVIVED_THE_WAR_M", "CgkIvqarxrIEEAIQAQ");
			mMapperAch.put("SURVIVED_7_DAYS_NO_CASUALITIES_M", "CgkIvqarxrIEEAIQAg");
			mMapperAch.put("SURVIVED_WINTER_DAY_M", "CgkIvqarxrIEEAIQAw");
			mMapperAch.put("GET_ALL_SHELTER_ITEMS_M", "CgkIvqarxrIEEAIQBA");
			mMapperAch.put("USE_RADIO_3_TIMES_M", "CgkIvqarxrIEEAIQBQ");
			mMapperAch.put("CRAFT_ALCOHOL_WITH_MOONSHINE_STILL_M", "CgkIvqarxrIEEAIQBg");
			mMapperAch.put("DOUBLE_GUARD_AT_NIGHT_M", "CgkIvqarxrIEEAIQBw");
			mMapperAch.put("CURE_ILL_DWELLER_M", "CgkIvqarxrIEEAIQCA");
			mMapperAch.put("SAVE_WOUNDED_DWELLER_M", "CgkIvqarxrIEEAIQCQ");
			mMapperAch.put("CURE_DWELLER_BROKEN_STATUS_M", "CgkIvqarxrIEEAIQCg");
			mMapperAch.put("BEDS_FOR_ALL_DWELLERS_M", "CgkIvqarxrIEEAIQCw");
			mMapperAch.put("WARM_MEAL_FOR_ALL_DWELLERS_M", "CgkIvqarxrIEEAIQDA");
			mMapperAch.put("SURVIVE_FIGHT_WITH_ARMED_ENEMY_M", "CgkIvqarxrIEEAIQDQ");
			mMapperAch.put("ACHIEVE_COMFORT_LEVEL_M", "CgkIvqarxrIEEAIQDg");
			mMapperAch.put("STORYITEM_FROM_5_LOCATIONS_M", "CgkIvqarxrIEEAIQDw");
			mMapperAch.put("SURVIVE_WINTER_ALL_INIT_DWELLER_M", "CgkIvqarxrIEEAIQEA");
			mMapperAch.put("SURVIVE_WAR_ALL_INIT_DWELLERS_M", "CgkIvqarxrIEEAIQEQ");
			mMapperAch.put("VISIT_ALL_LOCATIONS_FROM_TIMELINE_M", "CgkIvqarxrIEEAIQEg");
			mMapperAch.put("SURVIVE_BANDITS_ATTACK_ALL_INIT_DWELLERS_M", "CgkIvqarxrIEEAIQEw");
			mMapperAch.put("STIMULANTS_FOR_ALL_DWELLERS_M", "CgkIvqarxrIEEAIQFA");
			mMapperAch.put("THE_SCHOOL_OF_LIFE_M", "CgkIvqarxrIEEAIQFg");
			mMapperAch.put("OUR_FUTURE_M", "CgkIvqarxrIEEAIQFw");
			mMapperAch.put("AVOID_THE_WORST_M", "CgkIvqarxrIEEAIQGA");
			mMapperAch.put("BETTER_DAYS_M", "CgkIvqarxrIEEAIQGQ");
			mMapperAch.put("BOND_FOR_LIFE_M", "CgkIvqarxrIEEAIQGg");
			mMapperAch.put("EVERYBODY_GOT_TO_LEARN_M", "CgkIvqarxrIEEAIQGw");
			mMapperAch.put("OUR_OWN_PLAYGROUND_M", "CgkIvqarxrIEEAIQHA");
			mMapperAch.put("NO_MORE_TEARS_M", "CgkIvqarxrIEEAIQHQ");
		} else if (packageName != null && packageName.equalsIgnoreCase("com.elevenbitstudios.twomstoriesmobile")) {
			// Overwrite achievements IDs with the ones registered at Google Play for this application:
			mMapperAch.put("STORIES_HOME_SHELLED_HOME_M", "CgkInsjc3e0FEAIQAQ");
			mMapperAch.put("STORIES_COMPASSION_M", "CgkInsjc3e0FEAIQAg");
			mMapperAch.put("STORIES_THE_DOCTOR_M", "CgkInsjc3e0FEAIQAw");
			mMapperAch.put("STORIES_THE_TRUTH_M", "CgkInsjc3e0FEAIQBA");
		} else {
			Log.w("GoogleMultiplayer", "Achievements and leaderboards mapping not found for package " + packageName + ".");
		}
	}
	
	public void MT_unlockAchievement(String ach) {
		Log.w("GoogleMultiplayer", "unlockAchievement " + ach);
		// For example, USE_RADIO_3_TIMES_M is replaced by its registered ID. A name absent from
		// the table, or any name when the table is empty, is sent unchanged.
		String mapping = (String)mMapperAch.get(ach);
		if (mapping == null) mapping = ach;
		
        Games.Achievements.unlock(mGoogleApiClient, mapping);
	}	
	
	public void MT_incrementAchievement(String achIncremental) {
		Log.w("GoogleMultiplayer", "incrementAchievement " + achIncremental);
		String mapping = (String)mMapperAch.get(achIncremental);
		if (mapping == null) mapping = achIncremental;
		
        // Advances the incremental achievement by one step per call; reaching three steps takes
        // three calls.
        Games.Achievements.increment(mGoogleApiClient, mapping, 1);
	}	

	public void MT_displayAchievements() {
		Log.w("GoogleMultiplayer", "displayAchievements");		
		
        // Launched through the activity, so the screen's result comes back to that activity under
        // REQUEST_ACHIEVEMENTS.
        mBaseGameActivity.startActivityForResult(
                    Games.Achievements.getAchievementsIntent(mGoogleApiClient), REQUEST_ACHIEVEMENTS);
	}	
}
