/*
 * Shows the preference screen defined by R.xml.game_settings; the preference framework saves each
 * change, so this activity keeps no state of its own.
 */
package com.ralverio.sample.companionutil.basic;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Settings of the sample game, kept in the default shared preferences; GamePlayActivity sends
 * them to the game as a customize packet.
 */
public class GameSettingsActivity extends PreferenceActivity {

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.game_settings);
	}
}
