package com.telvator.bfglib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

/**
 * The newsletter sign-up screen: a translucent activity showing the sign-up dialog, finishing when
 * the dialog closes. A sign-up is kept in settings ("newsletter_sent", "newsletter_email"); the
 * server may also report the device as subscribed ("newsletter_subscribed").
 */
public class bfgSplash extends Activity
{
	private static final String TAG = "bfgSplash";

	public static boolean getNewsletterSent()
	{
		return bfgSettings.getBoolean("newsletter_sent", false) ||
				bfgSettings.getBoolean("newsletter_subscribed", false);
	}

	/**
	 * Opens the sign-up screen over activity. Sign Up with an address that is not an email
	 * address shows a Toast and keeps the dialog open; Cancel closes it and stores nothing.
	 */
	public static void displayNewsletter(Activity activity)
	{
		activity.startActivity(new Intent(activity, bfgSplash.class));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		final EditText emailField = new EditText(this);
		emailField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		emailField.setHint("you@example.com");
		emailField.setSingleLine(true);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Newsletter");
		builder.setMessage("Sign up for news about new games and special offers.");
		builder.setView(emailField);
		// The listener is replaced after show, so a refused address does not close the dialog.
		builder.setPositiveButton("Sign Up", null);
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				Log.d(TAG, "newsletter canceled");
				dialog.dismiss();
			}
		});

		final AlertDialog dialog = builder.create();
		dialog.setOwnerActivity(this);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			public void onDismiss(DialogInterface closed)
			{
				finish();
			}
		});
		dialog.show();

		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				String email = emailField.getText().toString().trim();
				if (!Patterns.EMAIL_ADDRESS.matcher(email).matches())
				{
					Toast.makeText(bfgSplash.this, "Please enter a valid email address.", Toast.LENGTH_SHORT).show();
					return;
				}

				Log.d(TAG, "newsletter sign-up");
				bfgSettings.set("newsletter_sent", true);
				bfgSettings.set("newsletter_email", email);
				bfgSettings.write();
				bfgReporting.sharedInstance().logEvent("newsletter_signup");
				dialog.dismiss();
			}
		});
	}
}
