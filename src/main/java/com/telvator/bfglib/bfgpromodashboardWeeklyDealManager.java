package com.telvator.bfglib;

import java.util.Date;
import java.util.Hashtable;
import java.util.Set;
import java.util.Vector;

public class bfgpromodashboardWeeklyDealManager
{
	Vector< bfgpromodashboardWeeklyDeal > deals;
	
	public bfgpromodashboardWeeklyDealManager()
	{
		loadDeals();
	}
	
	/**
	 * Deals come from settings first, falling back to the bundled weeklyspecial.json. Deals
	 * without a url are dropped. Hashtable order is unspecified, so the deal order is too.
	 */
	private boolean loadDeals()
	{
		deals = new Vector< bfgpromodashboardWeeklyDeal >();
		Hashtable<?,?> weeklySpecials = (Hashtable<?,?>)bfgSettings.get("weekly_specials");
		
		if (weeklySpecials == null)
		{
			weeklySpecials = bfgIconManager.sharedInstance().loadJSONUseDefaultOnException("weeklyspecial.json");
		}
		
		if (weeklySpecials != null && weeklySpecials.size() > 0)
		{
			for(String key : (Set<String>) weeklySpecials.keySet())
			{			
				Hashtable<?,?> deal = (Hashtable<?,?>) weeklySpecials.get(key);
				bfgpromodashboardWeeklyDeal obj = new bfgpromodashboardWeeklyDeal();
				obj.initFromDictionary(deal, key);
				if (obj.url != null)
				{
					deals.add(obj);
				}
			}
		}
		return deals.size() > 0;
	}
	
	/**
	 * The first dated deal whose range strictly contains now wins, so exactly at start or end does
	 * not count. If none matches, the last "default" seen is used, and null is returned if there
	 * is none.
	 */
	public bfgpromodashboardWeeklyDeal getActiveDeal()
	{
		Date current = new Date();
		bfgpromodashboardWeeklyDeal ret = null;
		//look for date range; the last "default" deal is the fallback
		for (bfgpromodashboardWeeklyDeal i : deals)
		{			
			if (i.symbolicname.compareTo("default") == 0)
			{
				ret = i;
				continue;
			}
			if (i.start == null || i.end == null)
			{
				continue;
			}
			
			Date currentStart = i.start;
			Date currentEnd = i.end;			
			if (current.compareTo(currentStart) > 0 && current.compareTo(currentEnd) < 0)
			{
				ret = i;
				break;
			}			
		}			
		return ret;
	}
}
