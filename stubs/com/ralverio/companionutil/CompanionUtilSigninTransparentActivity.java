package com.ralverio.companionutil;

/**
 * Stand-in for the account service's transparent sign-in (request 263), not rebuilt here: the same
 * screen as CompanionUtilSigninActivity.
 */
public class CompanionUtilSigninTransparentActivity extends CompanionUtilSigninActivity {
}
