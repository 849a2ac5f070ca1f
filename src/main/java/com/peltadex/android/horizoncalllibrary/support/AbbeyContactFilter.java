package com.peltadex.android.horizoncalllibrary.support;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.FilterQueryProvider;
import android.widget.LinearLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.Session;

/**
 * Recipient field: a text field (R.id.editTextFilterContact) for a name or number that suggests
 * matching phone contacts. Picking a suggestion puts the contact's number in the field and shows
 * the contact's name beside it. GetText returns what the field holds.
 */
public class AbbeyContactFilter extends LinearLayout
{
	private static final String logTag = AbbeyContactFilter.class.getName();

	protected static final String[] PROJECTION = new String[] {
		ContactsContract.CommonDataKinds.Phone._ID,
		ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
		ContactsContract.CommonDataKinds.Phone.NUMBER };

	protected TextView textViewContactName;
	protected AutoCompleteTextView editTextFilterContact;

	public AbbeyContactFilter(Context context)
	{
		super(context);
		Init(context);
	}

	public AbbeyContactFilter(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		Init(context);
	}

	protected void Init(final Context context)
	{
		setOrientation(LinearLayout.HORIZONTAL);

		textViewContactName = new TextView(context);
		textViewContactName.setVisibility(View.GONE);
		addView(textViewContactName, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		editTextFilterContact = new AutoCompleteTextView(context);
		editTextFilterContact.setId(R.id.editTextFilterContact);
		editTextFilterContact.setSingleLine(true);
		editTextFilterContact.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
		editTextFilterContact.setThreshold(1);
		addView(editTextFilterContact, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

		SimpleCursorAdapter adapter = new SimpleCursorAdapter(context, android.R.layout.simple_list_item_2, null,
				new String[] { ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER },
				new int[] { android.R.id.text1, android.R.id.text2 }, 0);
		adapter.setFilterQueryProvider(new FilterQueryProvider()
		{
			@Override
			public Cursor runQuery(CharSequence constraint)
			{
				return QueryContacts(context, constraint);
			}
		});
		adapter.setCursorToStringConverter(new SimpleCursorAdapter.CursorToStringConverter()
		{
			@Override
			public CharSequence convertToString(Cursor cursor)
			{
				return DialableNumber(cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)));
			}
		});
		editTextFilterContact.setAdapter(adapter);

		editTextFilterContact.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				Cursor cursor = (Cursor)parent.getItemAtPosition(position);
				if (cursor != null)
				{
					SetContactName(cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)));
				}
			}
		});
	}

	/**
	 * A layout may not hold its own field with this id as well: any such child is dropped so the
	 * id finds this view's field.
	 */
	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();
		for (int i = getChildCount() - 1; i >= 0; i--)
		{
			View child = getChildAt(i);
			if (child != editTextFilterContact && child.getId() == R.id.editTextFilterContact)
			{
				removeViewAt(i);
			}
		}
	}

	/**
	 * Phone numbers whose name or number matches the typed text, through the contacts provider's
	 * own filter. An empty constraint gives no suggestions.
	 */
	protected static Cursor QueryContacts(Context context, CharSequence constraint)
	{
		if (constraint == null || constraint.toString().trim().length() == 0)
		{
			return null;
		}
		try
		{
			Uri uri = Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_FILTER_URI, Uri.encode(constraint.toString().trim()));
			return context.getContentResolver().query(uri, PROJECTION, null, null,
					ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC");
		}
		catch (Exception ex)
		{
			Session.logMessage(logTag, "Error filtering contacts", ex);
			return null;
		}
	}

	/**
	 * Keeps only digits and a "+", so "+44 (20) 7946-0000" becomes "+442079460000".
	 */
	public static String DialableNumber(String number)
	{
		if (number == null)
		{
			return "";
		}
		return number.replaceAll("[^0-9+]", "");
	}

	public String GetText()
	{
		return editTextFilterContact.getText().toString();
	}

	/**
	 * Shows the chosen contact's name beside the field; an empty name hides it.
	 */
	public void SetContactName(String name)
	{
		textViewContactName.setText(name);
		textViewContactName.setVisibility((name == null || name.length() == 0) ? View.GONE : View.VISIBLE);
	}

	public void SetTextColour(int colour)
	{
		editTextFilterContact.setTextColor(colour);
		textViewContactName.setTextColor(colour);
	}
}
