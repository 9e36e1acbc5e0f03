/*
 * Maps the NtLocale enum to two string forms: language_COUNTRY codes used as dictionary keys, and
 * tags with script subtags for Chinese. It also picks an NtLocale from the device's default
 * Locale.
 */
package com.zenvitec.mazec.purchase.util;

import java.util.Locale;

public class NtLocaleUtils {

    /**
     * A null argument, or a constant with no case here, returns the en_US default. Chinese maps by
     * script to zh_TW or zh_CN, and pt maps to pt_BR.
     */
    static public String getMazecLocaleStr(NtLocale lang){

        String ret = "en_US";

        if(lang == null)
            return ret;

        switch(lang)
        {
        case ja:
            ret = "ja_JP";
            break;
        case en:
            ret = "en_US";
            break;
        case fr:
            ret = "fr_FR";
            break;
        case de:
            ret = "de_DE";
            break;
        case it:
            ret =  "it_IT";
            break;
        case zhHant:
            ret = "zh_TW";
            break;
        case zhHans:
            ret = "zh_CN";
            break;
        case ko:
            ret = "ko_KR";
            break;
        case es:
            ret =  "es_ES";
            break;
        case ru:
            ret =  "ru_RU";
            break;
        case pt:
            ret =  "pt_BR";
            break;
        case nl:
            ret =  "nl_NL";
            break;
        case pl:
            ret =  "pl_PL";
            break;
        }
        return ret;
    }

    /**
     * Only the language code decides, except for Chinese. For example, zh_TW gives zhHant, zh_HK
     * gives zhHans, and an unmatched language such as sv gives en.
     */
    static public NtLocale getCurrentLocale(){
        Locale currentLocale = Locale.getDefault();
        if(currentLocale == null)
            return NtLocale.en;

        String language = currentLocale.getLanguage();
        if (language.equals("ja")) {
            return NtLocale.ja;
        } else if (language.equals("en")) {
            return NtLocale.en;
        } else if (language.equals("fr")) {
            return NtLocale.fr;
        } else if (language.equals("de")) {
            return NtLocale.de;
        } else if (language.equals("it")) {
            return NtLocale.it;
        } else if (language.equals("zh")) {
            if (currentLocale.getCountry().equals("TW")) {
                return NtLocale.zhHant;
            }
            return NtLocale.zhHans;
        } else if (language.equals("ko")) {
            return NtLocale.ko;
        } else if (language.equals("es")) {
            return NtLocale.es;
        } else if (language.equals("ru")) {
            return NtLocale.ru;
        } else if (language.equals("pt")) {
            return NtLocale.pt;
        } else if (language.equals("nl")) {
            return NtLocale.nl;
        } else if (language.equals("pl")) {
            return NtLocale.pl;
        } else {
            return NtLocale.en;
        }
    }

	/**
	 * nt_locale must not be null, because a switch on a null enum throws NullPointerException.
	 * Values other than the Chinese ones return the enum name, for example "ja".
	 */
	static public String localeStringFromLocale(NtLocale nt_locale){
		switch(nt_locale)
		{
			case zhHant: return "zh-Hant";
			case zhHans: return "zh-Hans";
			default: return nt_locale.name();
		}
	}

}
