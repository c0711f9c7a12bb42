package com.telvator.bfglib;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;

/**
 * One weekly deal: where it leads, the image that shows it and, unless it is the "default"
 * deal, the days it runs. Built from one entry of weeklyspecial.json or the "weekly_specials"
 * setting, e.g. "holiday": {"url": "...", "image": "weekly_holiday.png", "start": "2012-12-20",
 * "end": "2012-12-27"}.
 */
public class bfgpromodashboardWeeklyDeal
{
	private static final String TAG = "bfgpromodashboardWeeklyDeal";
	private static final String kDateFormat = "yyyy-MM-dd";

	public String url;
	/**
	 * The deal's key in the table; "default" marks the fallback deal.
	 */
	public String symbolicname;
	/**
	 * Image entry name, looked for in the icon package folder and then in the publisher's zip.
	 */
	public String image;
	/**
	 * Midnight (local time) of the first and last day; null when absent or not a date.
	 */
	public Date start;
	public Date end;

	public void initFromDictionary(Hashtable<?,?> deal, String key)
	{
		symbolicname = key;
		url = (String)deal.get("url");
		image = (String)deal.get("image");
		start = parseDate((String)deal.get("start"));
		end = parseDate((String)deal.get("end"));
		Log.d(TAG, "deal " + key + ": url = " + url + ", start = " + start + ", end = " + end);
	}

	private static Date parseDate(String text)
	{
		if (text == null)
		{
			return null;
		}
		try
		{
			return new SimpleDateFormat(kDateFormat, Locale.US).parse(text);
		}
		catch (ParseException e)
		{
			Log.d(TAG, "Not a date: " + text);
			return null;
		}
	}
}
