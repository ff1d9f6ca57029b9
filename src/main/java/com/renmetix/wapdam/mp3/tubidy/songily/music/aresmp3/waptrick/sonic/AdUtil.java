package com.renmetix.wapdam.mp3.tubidy.songily.music.aresmp3.waptrick.sonic;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class AdUtil {

    public static final String STARTAPP = "STARTAPP";
    public static final String CLOUDMOBI = "CLOUDMOBI";

    public static final String ADCOLONY = "ADCOLONY";

    /**
     * Returns a two-letter country code, not a language. The SIM country is tried first, then the
     * network country (skipped on CDMA phones), then the locale's country. A locale country
     * shorter than two characters makes substring throw, which leaves "us".
     */
    public static String getLanguage(Context context) {

        String country = null;
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        String countryCodeValue = telephony.getSimCountryIso();
        if (countryCodeValue != null && !countryCodeValue.isEmpty()) {
            country = countryCodeValue.toLowerCase(Locale.US);
        } else {
            if (telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {
                String countryCodeNetwork = telephony.getNetworkCountryIso();
                if (countryCodeNetwork != null  && !countryCodeNetwork.isEmpty()) {
                    country = countryCodeNetwork.toLowerCase(Locale.US);
                }
            }
        }
        if (country == null) {
            country = context.getResources().getConfiguration().locale.getCountry().toLowerCase(Locale.US);
        }

        String lang = "us";
        try {
            lang = country != null ? country.substring(0, 2) : "us";
        } catch (Exception e) {

        }

        return lang;
    }


    /**
     * matches() needs the whole code to equal one alternative, so only these exact codes get
     * StartApp first. The returned list has a fixed size.
     */
    public static List<String> chooseAdNetworkByLang(String lang) {
        if (lang.matches("sa|ae|om|ci|kw|qa|cg|za|bh|ht|sl|az")) {
            return Arrays.asList(new String[]{AdUtil.STARTAPP, AdUtil.ADCOLONY, AdUtil.CLOUDMOBI});
        } else {
            return Arrays.asList(new String[]{AdUtil.ADCOLONY, AdUtil.CLOUDMOBI, AdUtil.STARTAPP});
        }
    }

    public static List<String> chooseBannersAdNetworkByLang(String lang) {
        if (lang.matches("qa|ae|al|za|az")) {
            return Arrays.asList(new String[]{AdUtil.STARTAPP, AdUtil.CLOUDMOBI, AdUtil.ADCOLONY});
        } else {
            return Arrays.asList(new String[]{AdUtil.ADCOLONY, AdUtil.CLOUDMOBI, AdUtil.STARTAPP});
        }
    }


    /**
     * Base64-decodes the input as UTF-8 and returns the characters in reverse order. Input that is
     * not valid Base64 throws from Base64.decode.
     */
    public static String getApiUrl(String url) {

        byte[] valueDecoded = Base64.decode(url, Base64.DEFAULT);
        String normalString = "";
        try {
            normalString = new String(valueDecoded, "UTF-8");
            StringBuffer reverseValue = new StringBuffer(normalString);
            normalString = reverseValue.reverse().toString();
        } catch (UnsupportedEncodingException e) {

        }

        return normalString;
    }
}
