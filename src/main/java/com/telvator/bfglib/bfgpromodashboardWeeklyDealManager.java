/*
 * Loads weekly deals from settings or a bundled JSON fallback, keeping those with a URL, and picks
 * the dated deal covering the current time, else the last one named "default".
 */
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
	
	private boolean loadDeals()
	{
		deals = new Vector< bfgpromodashboardWeeklyDeal >();
		Hashtable<?,?> weeklySpecials = (Hashtable<?,?>)bfgSettings.get("weekly_specials");
		
		if (weeklySpecials == null)
		{
			// Used only when settings hold no "weekly_specials" table.
			weeklySpecials = bfgIconManager.sharedInstance().loadJSONUseDefaultOnException("weeklyspecial.json");
		}
		
		if (weeklySpecials != null && weeklySpecials.size() > 0)
		{
			for(String key : (Set<String>) weeklySpecials.keySet())
			{			
				Hashtable<?,?> deal = (Hashtable<?,?>) weeklySpecials.get(key);
				bfgpromodashboardWeeklyDeal weeklyDeal = new bfgpromodashboardWeeklyDeal();
				weeklyDeal.initFromDictionary(deal, key);
				if (weeklyDeal.url != null)
				{
					deals.add(weeklyDeal);
				}
			}
		}
		return deals.size() > 0;
	}
	
	public bfgpromodashboardWeeklyDeal getActiveDeal()
	{
		Date current = new Date();
		bfgpromodashboardWeeklyDeal activeDeal = null;
		//look for date range; the last "default" deal is the fallback
		for (bfgpromodashboardWeeklyDeal deal : deals)
		{			
			// A default is remembered but scanning continues, so a later default replaces it. A
			// dated match, strictly between start and end, stops the scan. Hashtable order is
			// unspecified, so ties depend on it.
			if (deal.symbolicname.compareTo("default") == 0)
			{
				activeDeal = deal;
				continue;
			}
			if (deal.start == null || deal.end == null)
			{
				continue;
			}
			
			if (current.compareTo(deal.start) > 0 && current.compareTo(deal.end) < 0)
			{
				activeDeal = deal;
				break;
			}			
		}			
		return activeDeal;
	}
}
