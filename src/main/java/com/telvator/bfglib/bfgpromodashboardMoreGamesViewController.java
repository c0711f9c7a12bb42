/*
 * Dashboard controller for the more-games screen. It installs bfgpromodashboardMoreGamesView as
 * the main title view, and on init it switches to windowed mode and subscribes to app-resume
 * notifications. A tap on that view's promo button opens an email chooser with a cross-sell
 * message, while other clicks go to the base controller.
 */
package com.telvator.bfglib;

import android.content.Intent;
import android.view.View;

public class bfgpromodashboardMoreGamesViewController extends bfgpromodashboardViewController {

	//-------------------------------------------------
	//
	//                  Constants
	//
	//-------------------------------------------------

	protected static final int MOREGAMESVIEW_ID   	= 0x0FA0; // 4000


	//-------------------------------------------------
	//
	//                   Factory
	//
	//-------------------------------------------------

	@Override
	protected void createViews() {
		// Set before the base createViews runs.
		mMainTitle = new bfgpromodashboardMoreGamesView(this);
		
		super.createViews();
	}

	//-------------------------------------------------
	//
	//                 Dashboard Events
	//
	//-------------------------------------------------

	@Override
	protected void onInitDashboard() {

		bfgManager.sharedInstance().setWindowed(true);
		// Registers this controller for bfg_app_resume, delivered to its
		// notification_application_resumed handler.
		NSNotificationCenter.defaultCenter().addObserver(this, "notification_application_resumed", "bfg_app_resume", null);
		bfgReporting.sharedInstance().logDataIncrement(18);
		
	}

	@Override
	public void onStart() {
		super.onStart();

		// Set after super.onStart, so it overrides any value the base sets there.
		onlyDismissDashboard = true;
	}

	//------------------------------------------------
	//
	//             Notifications and Callbacks
	//
	//------------------------------------------------

	@Override
	public void onClick(View view) {
		if(view.getId() == bfgpromodashboardMoreGamesView.PROMOBUTTON_ID) {		
			bfgReporting.sharedInstance().logDataIncrement(29);
			displayMoreGamesMail();
		}
		else {
			super.onClick(view);
		}
	}


	private void displayMoreGamesMail() {

		Intent sendIntent = new Intent(Intent.ACTION_SEND);

		String subject      = bfgStrings.stringFromKey("bfgpromodashboard/dbgcrosssell_emailtitle");
		String address      = bfgStrings.stringFromKey("bfgpromodashboard/dbgcrosssell_emailaddress");

		String gameId = bfgUtils.lastPartOfBundleIdentifier();

		String message    = bfgStrings.stringFromKey("bfgpromodashboard/dbgcrosssell_emailtext");
		// The localized template is filled both positionally, game id then UDID, and through the
		// VAR_GAME_ID and VAR_UDID placeholders, so either form in the string gets the values.
		message           = String.format(message, gameId, bfgUtils.bfgUDID());		
		message           = message.replace("VAR_GAME_ID", gameId);
		message           = message.replace("VAR_UDID", bfgUtils.bfgUDID());

		// set the content type
		sendIntent.setType("message/rfc822");
		// The recipient comes from the localized strings, and the message/rfc822 type steers the
		// chooser toward email apps.
		sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { address });
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		sendIntent.putExtra(Intent.EXTRA_TEXT, message);

		// Request code 1001 identifies this chooser's result.
		startActivityForResult(Intent.createChooser(sendIntent, "Send mail..."), 1001);
	}
}
