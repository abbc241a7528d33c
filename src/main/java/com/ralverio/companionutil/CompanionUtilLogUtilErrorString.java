/*
 * Turns numeric result codes into user-facing messages, with one table for login results and
 * another for game-start results. Each message is a string resource looked up by name in the
 * caller's package. Codes without their own entry get a generic message followed by a converted
 * code in hexadecimal.
 */
package com.ralverio.companionutil;

import android.content.Context;

import java.util.Locale;

public class CompanionUtilLogUtilErrorString
{
	/**
	 * Filled into the register-device-over message as the device limit, so the text reads with
	 * "16".
	 */
	private static final int DEVICE_REGISTER_MAX = 16;
	

	/**
	 * Code 0 gives an empty string, meaning no message; codes 6, 14 and 30 share the
	 * could-not-login text.
	 */
	public static String getStringForLogin(Context context, int result) {
		final String errorString;

		switch (result) {
		case 0:
			errorString = "";
			break;
		case 2:
			errorString = context
					.getResources()
					.getString(
							context.getResources()
									.getIdentifier(
											"com_ralverio_companionutil_msg_comp_error_need_this_app",
											"string",
											context.getPackageName()));
			break;
		case 3:
			errorString = context
					.getResources()
					.getString(
							context.getResources()
									.getIdentifier(
											"com_ralverio_companionutil_msg_comp_error_need_system_update",
											"string",
											context.getPackageName()));
			break;
		case 6:
		case 14:
		case 30:
			errorString = context
					.getResources()
					.getString(
							context.getResources()
									.getIdentifier(
											"com_ralverio_companionutil_msg_comp_error_could_not_login",
											"string",
											context.getPackageName()));
			break;
		case 7:
			errorString = context
					.getResources()
					.getString(
							context.getResources()
									.getIdentifier(
											"com_ralverio_companionutil_msg_login_error_maximum_user_logon",
											"string",
											context.getPackageName()));
			break;
		case 8:
			errorString = context
					.getResources()
					.getString(
							context.getResources()
									.getIdentifier(
											"com_ralverio_companionutil_msg_comp_error_close_syscomp",
											"string",
											context.getPackageName()));
			break;
		case 17:
			errorString = context
					.getResources()
					.getString(
							context.getResources()
									.getIdentifier(
											"com_ralverio_companionutil_msg_comp_error_close_gamecomp",
											"string",
											context.getPackageName()));
			break;
		case 21:
			errorString = context
					.getResources()
					.getString(
							context.getResources()
									.getIdentifier(
											"com_ralverio_companionutil_msg_error_comp_not_signed_in_ps4",
											"string",
											context.getPackageName()));
			break;
		case 26:
			// The resource is used as a format string, and its placeholder receives
			// DEVICE_REGISTER_MAX as text.
			errorString = String
					.format(context
							.getResources()
							.getString(
									context.getResources()
											.getIdentifier(
													"com_ralverio_companionutil_msg_error_register_device_over",
													"string",
													context.getPackageName())),
							Integer.toString(DEVICE_REGISTER_MAX));
			break;
		case 2050:
			errorString = context
					.getResources()
					.getString(
							context.getResources()
									.getIdentifier(
											"com_ralverio_companionutil_msg_comp_error_connection_timeout",
											"string",
											context.getPackageName()));
			break;
		case 2051:
			errorString = context
					.getResources()
					.getString(
							context.getResources()
									.getIdentifier(
											"com_ralverio_companionutil_msg_error_while_network_connection",
											"string",
											context.getPackageName()));
			break;	
		default:
			// Generic message plus "(C-" code ")": the code goes through convertErrorCode and then
			// into uppercase hex, for example 255 becomes "(C-FF)"; the English locale keeps the
			// hex letters the same on every device.
			errorString = context
					.getResources()
					.getString(
							context.getResources().getIdentifier(
									"com_ralverio_companionutil_msg_error_occurred",
									"string", context.getPackageName()))
					+ "\n"
					+ "(C-"
					+ Integer.toHexString(
							CompanionUtilResult.convertErrorCode(result))
							.toUpperCase(Locale.ENGLISH) + ")";
			break;
		}

		return errorString;
	}

	/**
	 * Code 10, like 0, produces no message here; code 14 maps to could-not-start in this table but
	 * to could-not-login in the login table.
	 */
	public static String getStringForGameBoot(Context context, int result) 
	{
		final String errorString;

		switch (result) {
		case 0:
		case 10:
			errorString = "";
			break;
		case 2050:
			errorString = context
					.getResources()
					.getString(
							context.getResources()
									.getIdentifier(
											"com_ralverio_companionutil_msg_comp_error_connection_timeout",
											"string",
											context.getPackageName()));
			break;
		case 2051:
			errorString = context
					.getResources()
					.getString(
							context.getResources()
									.getIdentifier(
											"com_ralverio_companionutil_msg_error_while_network_connection",
											"string",
											context.getPackageName()));
			break;	
		case 8:
			errorString = context
					.getResources()
					.getString(
							context.getResources()
									.getIdentifier(
											"com_ralverio_companionutil_msg_comp_error_close_syscomp",
											"string",
											context.getPackageName()));
			break;
		case 17:
			errorString = context
					.getResources()
					.getString(
							context.getResources()
									.getIdentifier(
											"com_ralverio_companionutil_msg_comp_error_close_gamecomp",
											"string",
											context.getPackageName()));
			break;
		// Codes 12, 14 and 16 share one message.
		case 12:
		case 14:
		case 16:
			errorString = context
					.getResources()
					.getString(
							context.getResources()
									.getIdentifier(
											"com_ralverio_companionutil_msg_comp_error_could_not_start",
											"string",
											context.getPackageName()));
			break;
		case 18:
			errorString = context
					.getResources()
					.getString(
							context.getResources()
									.getIdentifier(
											"com_ralverio_companionutil_msg_comp_error_other_user_using",
											"string",
											context.getPackageName()));
			break;
		default:
			// Same generic fallback as in the login table, so unknown codes look the same in both.
			errorString = context
					.getResources()
					.getString(
							context.getResources().getIdentifier(
									"com_ralverio_companionutil_msg_error_occurred",
									"string", context.getPackageName()))
					+ "\n"
					+ "(C-"
					+ Integer.toHexString(
							CompanionUtilResult.convertErrorCode(result))
							.toUpperCase(Locale.ENGLISH) + ")";
			break;
		}

		return errorString;
	}
}
