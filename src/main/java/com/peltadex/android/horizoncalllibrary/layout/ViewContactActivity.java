/*
 * onCreate parses the contact id, shows the name and picture, and only for a valid id fills
 * linearLayoutNumbers through two AddRows queries to the contacts provider, phone numbers first
 * and e-mail addresses after. AddRow inflates one list item per value and sets its actions by
 * isAnEmailAddress. E-mail rows lose the call button, and phone values are cleaned with
 * Session.ReplaceInvalidDigits. Both kinds of row open the message screen with the same address.
 * isAnEmailAddress and isNotAnEmailAddress are public and static, so other screens can use them.
 */
package com.peltadex.android.horizoncalllibrary.layout;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.support.StartType;

/**
 * Shows one contact from the phone's contacts, given by the extras "ARG_CONTACT_ID" (the contacts
 * provider's contact id) and "ARG_CONTACT_NAME": its picture, name, phone numbers and e-mail
 * addresses. A number can be called or messaged; an e-mail address can be messaged.
 */
public class ViewContactActivity extends HorizonActivity
{
	{
		activityType = "Q";
	}

	private static final String logTag = ViewContactActivity.class.getName();
	private static final String ArgContactId = "ARG_CONTACT_ID";
	private static final String ArgContactName = "ARG_CONTACT_NAME";

	private LinearLayout linearLayoutNumbers;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.view_contact);

		String contactIdString = getIntent().getStringExtra(ArgContactId);
		String contactName = getIntent().getStringExtra(ArgContactName);
		// -1 stands for no valid id; a missing extra (parseLong(null) also throws
		// NumberFormatException) or a non-numeric one leaves it at -1 and skips both contact
		// queries.
		long contactId = -1;
		try {
			contactId = Long.parseLong(contactIdString);
		} catch (NumberFormatException ex) {
			Session.logMessage(logTag, "Invalid contact id: " + contactIdString);
		}

		((TextView) findViewById(R.id.textViewContactName)).setText(contactName);

		// Called even for -1; a null result leaves the layout's default picture.
		Bitmap photo = Session.LoadContactPhoto(this, contactId, true);
		if (photo != null)
			((ImageView) findViewById(R.id.imageViewContact)).setImageBitmap(photo);

		((Button) findViewById(R.id.buttonBack)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		linearLayoutNumbers = (LinearLayout) findViewById(R.id.linearLayoutNumbers);
		// Phone rows are added before e-mail rows, so numbers are listed first.
		if (contactId >= 0) {
			AddRows(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
					ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
					ContactsContract.CommonDataKinds.Phone.NUMBER, contactId);
			AddRows(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
					ContactsContract.CommonDataKinds.Email.CONTACT_ID,
					ContactsContract.CommonDataKinds.Email.ADDRESS, contactId);
		}
	}

	/**
	 * Adds one row per value of the contact's phone numbers or e-mail addresses.
	 */
	private void AddRows(Uri uri, String contactIdColumn, String valueColumn, long contactId)
	{
		Cursor cursor = null;
		try {
			// Selects only the value column, with the contact id passed as a bound argument; a
			// null cursor from the provider adds no rows.
			cursor = getContentResolver().query(uri, new String[] { valueColumn },
					contactIdColumn + "=?", new String[] { String.valueOf(contactId) }, null);
			while (cursor != null && cursor.moveToNext()) {
				String value = cursor.getString(0);
				if (value != null)
					AddRow(value);
			}
		} catch (Exception ex) {
			// A provider failure is logged, and the rows already added stay.
			Session.logMessage(logTag, "Error reading contact " + contactId, ex);
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}

	private void AddRow(String value)
	{
		// Inflated against the container but not attached, so it gets the container's layout
		// params; the addView at the end attaches it.
		View row = LayoutInflater.from(this).inflate(R.layout.view_contact_listitem, linearLayoutNumbers, false);
		((TextView) row.findViewById(R.id.textViewContactNumber)).setText(value);

		final boolean isEmail = isAnEmailAddress(value);
		// Phone numbers are cleaned before use, so the call and message actions use the cleaned
		// form while the row shows the raw value.
		final String address = isEmail ? value : Session.ReplaceInvalidDigits(value);

		Button buttonCall = (Button) row.findViewById(R.id.buttonCall);
		if (isEmail) {
			buttonCall.setVisibility(View.GONE);
		} else {
			buttonCall.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					MainActivity.CreateCall(ViewContactActivity.this, address, true);
				}
			});
		}
		((Button) row.findViewById(R.id.buttonMessage)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MainActivity.ShowMessageActivity(address, StartType.MESSAGE, null, null);
			}
		});

		linearLayoutNumbers.addView(row);
	}

	/**
	 * True when value is an e-mail address rather than a phone number, user ext or group number.
	 * Null or empty gives false.
	 */
	public static boolean isAnEmailAddress(String value)
	{
		// Matches the whole string against Android's e-mail pattern, so a value with other text
		// around an address gives false.
		return value != null && Patterns.EMAIL_ADDRESS.matcher(value).matches();
	}

	public static boolean isNotAnEmailAddress(String value)
	{
		return !isAnEmailAddress(value);
	}
}
