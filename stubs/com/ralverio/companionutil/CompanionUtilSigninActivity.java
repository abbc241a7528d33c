package com.ralverio.companionutil;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import java.util.UUID;

/**
 * Stand-in for the account service's sign-in screen, which is outside this project and not rebuilt:
 * it asks for an online ID. Sign in keeps that ID with a new token in CompanionUtilStoreToken and
 * returns RESULT_OK; Cancel returns RESULT_CANCELED. Both carry a CompanionUtilSigninData.
 */
public class CompanionUtilSigninActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getResources().getIdentifier("com_ralverio_companionutil_layout_signin", "layout", getPackageName()));
		findViewById(getResources().getIdentifier("com_ralverio_companionutil_id_signin_button", "id", getPackageName()))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String onlineId = ((EditText) findViewById(getResources().getIdentifier(
								"com_ralverio_companionutil_id_signin_online_id", "id", getPackageName()))).getText().toString().trim();
						if (onlineId.length() > 0) {
							CompanionUtilStoreToken.getInstance().setAccount(onlineId, UUID.randomUUID().toString());
							finishResult(RESULT_OK);
						}
					}
				});
		findViewById(getResources().getIdentifier("com_ralverio_companionutil_id_signin_cancel_button", "id", getPackageName()))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finishResult(RESULT_CANCELED);
					}
				});
	}

	private void finishResult(int resultCode) {
		CompanionUtilSigninData signinData = new CompanionUtilSigninData();
		signinData.setError(resultCode);
		signinData.setDetailError(0);
		setResult(resultCode, new Intent().putExtra("SigninData", signinData));
		finish();
	}
}
