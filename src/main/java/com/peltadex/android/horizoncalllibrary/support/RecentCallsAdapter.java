/*
 * Shows the rows of a Recent_Calls cursor as an expandable list, where each call is a group with
 * exactly one child holding Call, Message and Delete buttons for that call's number. Every read
 * goes through MoveTo, which positions the one shared cursor before any column is read. A null or
 * closed cursor therefore gives zero groups, empty numbers and views left as they are, rather than
 * exceptions. getGroupView formats the stored date with LocalTime and the length and charge with
 * DisplayDetails. Delete removes the row by its _id and then asks RecentsFragment to update.
 */
package com.peltadex.android.horizoncalllibrary.support;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.peltadex.android.horizoncalllibrary.AppStrings;
import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.layout.MainActivity;
import com.peltadex.android.horizoncalllibrary.layout.RecentsFragment;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Recent calls from a Recent_Calls cursor (_id, Type, Number, Date, Duration, Units, Data_Used).
 * Each call is a row (layout recent_calls_listitem, number in R.id.textViewPhoneNumber) whose id
 * is the table's _id; expanding it shows Call, Message and Delete for that number.
 */
public class RecentCallsAdapter extends BaseExpandableListAdapter
{
	protected final Context context;
	protected final Activity activity;
	/**
	 * All methods share this cursor and MoveTo moves it, so a column read is only valid right
	 * after a successful MoveTo for that row.
	 */
	protected final Cursor cursor;

	public RecentCallsAdapter(Context context, Activity activity, Cursor cursor)
	{
		this.context = context;
		this.activity = activity;
		this.cursor = cursor;
	}

	@Override
	public int getGroupCount()
	{
		// A null or closed cursor counts as an empty list, so the list can be shown before a
		// cursor is set or after it is closed.
		return (cursor == null || cursor.isClosed()) ? 0 : cursor.getCount();
	}

	@Override
	public int getChildrenCount(int groupPosition)
	{
		// Every call has exactly one child: the options row with its three buttons.
		return 1;
	}

	@Override
	public Object getGroup(int groupPosition)
	{
		return GetNumber(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition)
	{
		return GetNumber(groupPosition);
	}

	@Override
	public long getGroupId(int groupPosition)
	{
		if (!MoveTo(groupPosition))
		{
			// When the row cannot be reached, the position itself is returned as the id.
			return groupPosition;
		}
		// With the table's _id as the group id, a row keeps its id when rows above it are deleted,
		// which is what hasStableIds reports.
		return cursor.getLong(cursor.getColumnIndex("_id"));
	}

	@Override
	public long getChildId(int groupPosition, int childPosition)
	{
		return childPosition;
	}

	@Override
	public boolean hasStableIds()
	{
		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition)
	{
		return true;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
	{
		View view = convertView;
		if (view == null)
		{
			// The layout is inflated only when there is no recycled view; a recycled view keeps
			// the previous row's texts until they are overwritten below.
			view = LayoutInflater.from(context).inflate(R.layout.recent_calls_listitem, parent, false);
		}
		if (!MoveTo(groupPosition))
		{
			return view;
		}

		// Columns are looked up by name on every bind, so the cursor must contain Type, Number,
		// Date, Duration and Units.
		String type = cursor.getString(cursor.getColumnIndex("Type"));
		String number = cursor.getString(cursor.getColumnIndex("Number"));
		int duration = cursor.getInt(cursor.getColumnIndex("Duration"));
		int units = cursor.getInt(cursor.getColumnIndex("Units"));

		TextView textViewContactDisplayName = (TextView)view.findViewById(R.id.textViewContactDisplayName);
		TextView textViewPhoneNumber = (TextView)view.findViewById(R.id.textViewPhoneNumber);
		TextView textViewTimeStamp = (TextView)view.findViewById(R.id.textViewTimeStamp);
		TextView textViewDetails = (TextView)view.findViewById(R.id.textViewDetails);
		ImageView imageViewCallType = (ImageView)view.findViewById(R.id.imageViewCallType);

		textViewContactDisplayName.setText(Session.GetNameFromPhoneNumber(number, true));
		textViewPhoneNumber.setText(number);
		textViewTimeStamp.setText(LocalTime(cursor.getString(cursor.getColumnIndex("Date"))));
		textViewDetails.setText(DisplayDetails(duration, units));
		// Any type containing Missed shows the icon, which covers both Missed and MissedOutbound.
		// INVISIBLE keeps the icon's space, so rows line up.
		imageViewCallType.setVisibility((type != null && type.contains("Missed")) ? View.VISIBLE : View.INVISIBLE);
		return view;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
	{
		View view = convertView;
		if (view == null)
		{
			view = LayoutInflater.from(context).inflate(R.layout.recent_calls_options_listitem, parent, false);
		}
		// Number and id are captured as finals now because the listeners run later, when the
		// shared cursor may point at another row.
		final String number = GetNumber(groupPosition);
		final long id = getGroupId(groupPosition);

		Button buttonCall = (Button)view.findViewById(R.id.buttonCall);
		Button buttonMessage = (Button)view.findViewById(R.id.buttonMessage);
		Button buttonDelete = (Button)view.findViewById(R.id.buttonDelete);
		buttonDelete.setText(RecentsFragment.Text_Delete_Recent_Call);

		buttonCall.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The call is placed only when AlertNoCredit returns false.
				if (!MainActivity.AlertNoCredit(activity, null, number))
				{
					MainActivity.CreateCall(activity, number, true);
				}
			}
		});
		buttonMessage.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				MainActivity.ShowMessageActivity(number, StartType.MESSAGE, null, null);
			}
		});
		buttonDelete.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The delete uses the _id captured at bind time, then the recents screen is asked
				// to update.
				Session.DeleteCallFromDb(String.valueOf(id));
				RecentsFragment.UpdateScreen();
			}
		});
		return view;
	}

	protected boolean MoveTo(int position)
	{
		// The checks run in order, so moveToPosition is only called on an open cursor; it returns
		// false for a position out of range.
		return cursor != null && !cursor.isClosed() && cursor.moveToPosition(position);
	}

	protected String GetNumber(int position)
	{
		if (!MoveTo(position))
		{
			// Rows that cannot be reached yield empty text, which then serves as the group object,
			// the child object and the number the buttons act on.
			return "";
		}
		return cursor.getString(cursor.getColumnIndex("Number"));
	}

	/**
	 * "65 secs, 0.25" style: the duration when above zero, then the charge in units (stored in
	 * hundredths), or the free text when nothing was charged.
	 */
	public static String DisplayDetails(int duration, int units)
	{
		// Units are hundredths, so 25 gives 0.25 and 150 gives 1.50. Locale.US keeps the decimal
		// point a dot whatever the device locale. Zero or negative units show the free text.
		String charge = (units > 0) ? String.format(Locale.US, "%.2f", units / 100f) : RecentsFragment.Text_Free;
		if (duration > 0)
		{
			// Example: duration 65 and units 25 give "65 " + Text_Secs + ", 0.25", while duration
			// 0 gives only the charge.
			return duration + " " + AppStrings.Text_Secs + ", " + charge;
		}
		return charge;
	}

	/**
	 * The table stores UTC as "yyyy-MM-dd HH:mm:ss"; it is shown in local time. Text in any
	 * other form is shown as it is.
	 */
	public static String LocalTime(String utcDate)
	{
		if (utcDate == null)
		{
			return "";
		}
		// A new SimpleDateFormat is built on each call, since instances are not thread-safe to
		// share. Setting UTC makes the parse read the stored text as UTC.
		SimpleDateFormat utcFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		try
		{
			Date date = utcFormat.parse(utcDate);
			// The result uses short date and time styles in the device's default locale and time
			// zone.
			return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(date);
		}
		catch (ParseException e)
		{
			// Text that does not begin with the stored pattern is returned unchanged.
			return utcDate;
		}
	}
}
