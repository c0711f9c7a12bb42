/*
 * Tests of the rating popup as the game's integration opens it: choosing to rate closes the popup,
 * opens the review URL with VAR_BUNDLE_ID replaced by the package name, and marks the game as
 * rated so rating is skipped later; dismissing the popup records a decline instead.
 */
package com.telvator.bfglib;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.dordeza.AppTest;
import com.dordeza.DevilsTriangleIntegration;
import com.dordeza.androiddevilstrianglefull.DevilsTriangleActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rate-this-game popup as the game's scripts open it. */
@RunWith(RobolectricTestRunner.class)
public class RatingTest extends AppTest
{
	@Test
	public void rateOpensTheReviewPageAndTheGameSkipsRatingAfterwards() throws Exception
	{
		// The review_url setting carries the VAR_BUNDLE_ID keyword that the click must replace.
		DevilsTriangleActivity game = launchGame("review_url", "market://details?id=VAR_BUNDLE_ID");
		DevilsTriangleIntegration.showRatePopupNow();
		Dialog popup = ShadowDialog.getLatestDialog();
		assertTrue(popup.isShowing());
		// The first child of the rate button's parent is the message text, which must name the
		// app's display name.
		assertTrue(((TextView) ((android.view.ViewGroup) popup.findViewById(bfgRating.RATE_ID).getParent()).getChildAt(0))
				.getText().toString().contains(bfgUtils.getAppDisplayName()));

		popup.findViewById(bfgRating.RATE_ID).performClick();
		// idle runs the work posted by the click before the checks below.
		idle();
		assertFalse(popup.isShowing());
		Intent review = shadowOf(game).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, review.getAction());
		assertEquals("market://details?id=" + game.getPackageName(), review.getDataString());
		assertTrue(DevilsTriangleIntegration.hasRated());
		assertTrue(DevilsTriangleIntegration.shouldSkipRating());
	}

	@Test
	public void dismissingThePopupDeclines() throws Exception
	{
		launchGame();
		DevilsTriangleIntegration.showRatePopupNow();
		// Dismissing without pressing any button must count as declining.
		ShadowDialog.getLatestDialog().dismiss();
		idle();
		assertTrue(DevilsTriangleIntegration.hasDeclinedToRate());
		assertFalse(DevilsTriangleIntegration.hasRated());
	}
}
