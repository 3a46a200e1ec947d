package com.welletro.pocketcloudfree.json.license;

import com.welletro.pocketcloudfree.helper.LogWrapper;

import org.json.JSONObject;

/**
 * The licence server's date, {"day":D,"month":M,"year":YYYY} with the calendar month 1-12. The
 * getters give it in the form the native key check takes (see LicenseUtils.validateLicense): day
 * of month, zero-based month and two-digit year.
 */
public class JsonDate {

    private final int day;
    private final int month;
    private final int year;

    private JsonDate(int day, int month, int year) {
        this.day = day;
        this.month = month;
        this.year = year;
    }

    /**
     * The date in json, or null when json does not hold one.
     */
    public static JsonDate fromJson(String json) {
        try {
            JSONObject o = new JSONObject(json);
            return new JsonDate(o.getInt("day"), o.getInt("month"), o.getInt("year"));
        } catch (Exception e) {
            LogWrapper.e("Not a date: " + json);
            return null;
        }
    }

    public int getDay() {
        return day;
    }

    /** Zero based: January is 0. */
    public int getMonth() {
        return month - 1;
    }

    /** The last two digits: 2013 gives 13, 2005 gives 5. */
    public int getYear() {
        return year % 100;
    }
}
