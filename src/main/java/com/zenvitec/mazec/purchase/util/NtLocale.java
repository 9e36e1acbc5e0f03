/*
 * Thirteen locale constants. Chinese appears twice, split by script into zhHant and zhHans.
 */
package com.zenvitec.mazec.purchase.util;

public enum NtLocale {
	ja, en, fr, de, it, zhHant, zhHans, ko, es, ru, pt, nl, pl
}
