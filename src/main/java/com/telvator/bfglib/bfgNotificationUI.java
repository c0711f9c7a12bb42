package com.telvator.bfglib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Shows the server's prompts (settings key "prompts": a Vector of Hashtables with "id", "title"
 * and "message") after each startup settings update. A plain alert with an OK button per prompt;
 * each id is shown at most once ever (the shown ids are kept in settings).
 */
public class bfgNotificationUI
{
	private static final String TAG = "bfgNotificationUI";
	private static final String kShownPromptsKey = "prompts_shown";

	private static bfgNotificationUI z_sharedInstance = null;

	public static void initialize()
	{
		if (z_sharedInstance == null)
		{
			z_sharedInstance = new bfgNotificationUI();
			NSNotificationCenter.defaultCenter().addObserver(z_sharedInstance,
					"notification_startup_settings_updated", bfgManager.BFG_NOTIFICATION_STARTUP_SETTINGS_UPDATED, null);
		}
	}

	public static void destroy()
	{
		if (z_sharedInstance != null)
		{
			NSNotificationCenter.defaultCenter().removeObserver(z_sharedInstance);
			z_sharedInstance = null;
		}
	}

// notification that bfgManager has stored new startup settings
	public void notification_startup_settings_updated(NSNotification notification)
	{
		Vector<?> prompts = (Vector<?>)bfgSettings.get("prompts");
		if (prompts == null)
		{
			return;
		}

		Vector<Object> shown = new Vector<Object>();
		if (bfgSettings.get(kShownPromptsKey) != null)
		{
			shown.addAll((Vector<?>)bfgSettings.get(kShownPromptsKey));
		}

		for (Object entry : prompts)
		{
			Hashtable<?,?> prompt = (Hashtable<?,?>)entry;
			// Ids are compared as text: JSON may carry them as numbers or strings.
			String id = String.valueOf(prompt.get("id"));
			if (!shown.contains(id))
			{
				shown.add(id);
				showPrompt((String)prompt.get("title"), (String)prompt.get("message"));
			}
		}

		bfgSettings.set(kShownPromptsKey, shown);
		bfgSettings.write();
	}

	private void showPrompt(String title, String message)
	{
		Log.d(TAG, "showPrompt: " + title);

		Activity activity = bfgManager.sharedInstance().getTopMostViewController();
		if (activity == null)
		{
			activity = bfgManager.getParentViewController();
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				dialog.dismiss();
			}
		});

		AlertDialog dialog = builder.create();
		dialog.setOwnerActivity(activity);
		dialog.show();
	}
}
