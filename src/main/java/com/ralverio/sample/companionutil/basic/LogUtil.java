package com.ralverio.sample.companionutil.basic;

import com.ralverio.companionutil.CompanionUtilLogUtil;

/**
 * The library's log helper under this package's name.
 */
class LogUtil extends CompanionUtilLogUtil {
}
