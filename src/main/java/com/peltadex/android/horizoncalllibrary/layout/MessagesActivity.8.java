package com.peltadex.android.horizoncalllibrary.layout;
import android.app.Activity;
import android.app.LoaderManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.hardware.SensorEventListener;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.peltadex.android.horizoncalllibrary.AppStrings;
import com.peltadex.android.horizoncalllibrary.MessageUpdateContext;
import com.peltadex.android.horizoncalllibrary.Preference;
import com.peltadex.android.horizoncalllibrary.Preferences;
import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.Strings;
import com.peltadex.android.horizoncalllibrary.database.AppDb;
import com.peltadex.android.horizoncalllibrary.messaging.GroupTextMessage;
import com.peltadex.android.horizoncalllibrary.network.ServerHub;
import com.peltadex.android.horizoncalllibrary.stickers.StickerSet;
import com.peltadex.android.horizoncalllibrary.support.Convert;
import com.peltadex.android.horizoncalllibrary.support.FileSystem;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Conversation screen. Most view and database state is static, so PopulateList and FormatDate can
 * run without an instance, and a new instance replaces the state of the previous one.
 */
public class MessagesActivity extends HorizonActivity implements
        LoaderManager.LoaderCallbacks<Cursor>, SensorEventListener {

    public static MessagesActivity activity = null;
    private static final String logTag;

    protected String prettyName = null;

    public static String groupId = null;

    protected static MessagesAdapter messagesAdapter;
    protected static StickersAdapter stickersAdapter;

    protected static TextView textViewContactName = null;
    protected static TextView textViewContactNumber = null;
    protected static TextView textViewTyping = null;
    protected String selectedTab = "";

    protected static LinearLayout linearLayoutStickerTabs = null;
    protected static GridView gridViewStickers = null;
    protected static ListView listViewMessages = null;

    protected static ImageButton imageButtonCall;

    protected static Cursor messagesCursor = null;
    protected static final String from = "";

    protected static String ContactUserext;

    public static long ConversationId;
    protected static AppDb appDb = null;
    protected static SQLiteDatabase sqlDb = null;

    protected static VoicemailPlayerMessaging player = null;

    protected static final SimpleDateFormat longFormat;
    protected static final SimpleDateFormat shortFormat;

    protected int GetUnsentMessagesCount() {
        int retVal = 0;
        try {
            appDb = AppDb.getInstance();
            sqlDb = appDb.getWritableDatabase();
            // Counts messages in the current conversation with Is_New=1, Direction 1 or 3 and no
            // acknowledgement. Returns 0 when the query fails.
            String sql = "SELECT * FROM Messages WHERE GroupID=" + ConversationId
                    + " AND Is_New=1 AND (Direction=1 OR Direction=3) AND AckCount<1";
            Cursor C = sqlDb.rawQuery(sql, null);
            if (C != null)
                retVal = C.getCount();
        } catch (Exception e) {
            Session.logMessage("Session", "SaveNumberToDb Exception", e);
        }
        return retVal;
    }

    protected void ResetTasks() {
        // The player is stopped only while it is running.
        if (player != null) {
            if (player.IsRunning())
                player.Stop();
        }
    }

    @Override
    public void onStop() {
        // CloseDb runs before the superclass stop.
        CloseDb();
        super.onStop();
    }

    public void CloseDb() {
    }

    protected Bitmap GetUserProfileImage() {
        return null;
    }

    @SuppressWarnings("deprecation")
    protected static String GetContactIdFromPhoneNumber(Activity activity,
                                                        String phoneNumber)
    {
        Cursor contactLookupCursor = activity.getContentResolver().query(Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber)), new String[] {ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup._ID}, null, null, null);
        int contactID = -1;
        try {
            if (contactLookupCursor != null) {
                if (contactLookupCursor.moveToFirst()) {
                    contactID = contactLookupCursor.getInt(contactLookupCursor.getColumnIndexOrThrow(ContactsContract.PhoneLookup._ID));
                }
            }
        } finally {
            if (contactLookupCursor != null && !contactLookupCursor.isClosed()) {
                contactLookupCursor.close();
            }
        }
        // Fall back to looking the value up as an e-mail address
        if (contactID == -1) {
            contactLookupCursor = activity.getContentResolver().query(Uri.withAppendedPath(ContactsContract.CommonDataKinds.Email.CONTENT_FILTER_URI, Uri.encode(phoneNumber)), new String[] {ContactsContract.CommonDataKinds.Email.DATA1, ContactsContract.CommonDataKinds.Email._ID}, null, null, null);
            contactID = -1;
            try {
                if (contactLookupCursor != null) {
                    if (contactLookupCursor.moveToFirst()) {
                        contactID = contactLookupCursor.getInt(contactLookupCursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Email._ID));
                    }
                }
            } finally {
                if (contactLookupCursor != null && !contactLookupCursor.isClosed()) {
                    contactLookupCursor.close();
                }
            }
        }
        return "" + contactID;
    }

    public static String GetBackground(String userext) {
        // Stays null when the chat has no row or its style has no background.
        String Background = null;
        long conversionId = Session.GetConversationId(userext);
        Cursor C = null;
        try {
            appDb = AppDb.getInstance();
            sqlDb = appDb.getWritableDatabase();
            ServerHub.callDetails.CompleteInboundPhoneNumber(userext);
            String sql = "SELECT Chats.StyleID FROM Chats WHERE Chats._id=" + conversionId;
            C = sqlDb.rawQuery(sql, null);
            if (C != null && C.moveToFirst()) {
                int styleId = C.getInt(0);
                String styleSql = "SELECT Style.ConversationBackground FROM Style WHERE Style._id=" + styleId;
                Cursor S = sqlDb.rawQuery(styleSql, null);
                if (S != null && S.moveToFirst()) {
                    Background = S.getString(0);
                }
            } else
                Session.logMessage(logTag, "This conversation has no style.");
        } catch (Exception e) {
            Session.logMessage(logTag, "Messages Table error!", e);
        } finally {
            if (C != null && !C.isClosed()) {
                C.close();
            }

        }
        return Background;
    }

    public static boolean GetUseSMS(String userext) {
        // Defaults to false when no chat row is found or the query fails.
        boolean UseSMS = false;
        long conversionId = Session.GetConversationId(userext);
        Cursor C = null;
        try {
            appDb = AppDb.getInstance();
            sqlDb = appDb.getWritableDatabase();


            ServerHub.callDetails.CompleteInboundPhoneNumber(userext);

            String sqlLocation = "SELECT Chats.UseSMS FROM Chats WHERE Chats._id=" + conversionId;
            C = sqlDb.rawQuery(sqlLocation, null);
            if (C != null && C.moveToFirst()) {

                UseSMS = Convert.IntToBoolean(C.getInt(0));

            } else
                Session.logMessage(logTag, "GroupID not found");
        } catch (Exception e) {
            Session.logMessage(logTag, "Messages Table error!", e);
        } finally {
            if (C != null && !C.isClosed()) {
                C.close();
            }

        }
        return UseSMS;
    }

    @SuppressWarnings("deprecation")
    public static void PopulateList(String filter, MessageUpdateContext context) {
        Cursor C = null;
        Cursor M = null;

        try {

            String[] userExts = new String[]{ContactUserext};
            SetLastSeen(userExts);

            boolean isOnline = AlreadySeenOnline(userExts);
            SetRefreshButtonLayout(isOnline);

            appDb = AppDb.getInstance();
            sqlDb = appDb.getWritableDatabase();

            // The "+" prefix is rewritten to "00" before the Groups lookup. This rewrites the
            // shared static ContactUserext for all later calls.
            ContactUserext = ContactUserext.replace("+", "00");

            // The query also returns any row whose Number is '00'. Only the first row returned is
            // used.
            String sqlLocation = "SELECT _id FROM Groups WHERE Number=? OR Number='00'";
            C = sqlDb.rawQuery(sqlLocation, new String[]{ContactUserext});

            String extension = Session.GetConversationFrom(ContactUserext);

            if (C != null && C.moveToFirst()) {
                long id = C.getInt(0);

                String PrettyNameSql = "SELECT PrettyName FROM Chats WHERE GroupID='" + id + "'";
                M = sqlDb.rawQuery(PrettyNameSql, null);
                String prettyName = "";
                if (M != null && M.moveToFirst()) {

                    prettyName = M.getString(0);

                }

                String displayName = ContactUserext;
                // Only the first "00" is turned back into "+" for display, so "0044..." shows as
                // "+44...".
                if (displayName != null && displayName.startsWith("00")) {
                    displayName = displayName.replaceFirst("00", "+");
                }

                // Email conversations hide the number field, the call button and the typing line.
                if (ViewContactActivity.isAnEmailAddress(ContactUserext)) {
                    textViewContactNumber.setVisibility(View.GONE);
                    textViewContactName.setVisibility(View.VISIBLE);
                    textViewContactName.setText(ContactUserext);

                    imageButtonCall.setVisibility(View.GONE);
                    textViewTyping.setVisibility(View.GONE);
                } else if (GroupTextMessage.IsGroupMessage(ContactUserext) && Strings.isNotNullAndNotEmpty(prettyName)) {

                    textViewContactNumber.setText(displayName);
                    textViewContactNumber.setVisibility(View.GONE);
                    textViewContactName.setText(prettyName);

                    // Group calls are offered only when conferencing is enabled.
                    if (Preferences.getBoolean(Preference.ConferencingEnabled))
                    {
                        imageButtonCall.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        imageButtonCall.setVisibility(View.GONE);
                    }

                    textViewTyping.setVisibility(View.VISIBLE);
                } else {

                    textViewContactNumber.setText(displayName);
                    if (Strings.isNotNullAndNotEmpty(extension))
                        textViewContactName.setText(extension);
                    else
                        textViewContactName.setText(Session.GetNameFromPhoneNumber(ContactUserext, false));

                }

                if (Strings.isNotNullAndNotEmpty(ContactUserext))
                {
                    // Numbers starting with "009991" get no "seen" line.
                    if (!ContactUserext.startsWith("009991"))
                    {
                        String lastSeen = Session.GetChatLastUpdated(ContactUserext);
                        Date curDate = new Date();
                        lastSeen = FormatDate(lastSeen, lastSeen, curDate);


                        if (Strings.isNotNullAndNotEmpty(lastSeen))
                        {
                            textViewTyping.setText(AppStrings.Text_Seen + " " + lastSeen);
                        }
                        else
                        {
                            textViewTyping.setText("");
                        }
                    }
                }

                // ConversationId must be set before UpdateChatNewTextMessages and
                // GetUnsentMessagesCount read it.
                ConversationId = id;

                if (context == MessageUpdateContext.Updating_From_Within_Conversation)
                    Session.UpdateChatNewTextMessages(ConversationId, 0);

                String SMessages = "SELECT * FROM Messages WHERE GroupID=" + id
                        + " AND lower(Message) LIKE lower(?) ORDER BY _id ASC";
                // The filter is wrapped for a case-insensitive substring match. An empty filter
                // matches every row with a non-null Message, and rows with a null Message never
                // match. A null filter becomes the literal text "%null%".
                messagesCursor = sqlDb.rawQuery(SMessages, new String[]{"%" + filter + "%"});

                // messagesCursor stays open here because the adapter reads from it. Only C is
                // closed in the finally block.
                messagesAdapter = new MessagesAdapter(activity, messagesCursor);
                listViewMessages.setAdapter(messagesAdapter);
            } else {

                String displayName = ContactUserext;
                if (displayName != null && displayName.startsWith("00")) {
                    displayName = displayName.replaceFirst("00", "+");
                }

                if (Strings.isNotNullAndNotEmpty(extension))
                    textViewContactName.setText(extension);
                else
                    textViewContactName.setText(Session.GetNameFromPhoneNumber(ContactUserext, true));


                Session.logMessage(logTag, "GroupID not found");

                listViewMessages.setAdapter(null);
            }
        } catch (Exception e) {
            Session.logMessage(logTag, "Messages Table error!", e);
        } finally {
            if (C != null && !C.isClosed()) {
                C.close();
            }

        }
    }

    protected void OnTabPressed(final String stickerSetID, final StickerSet tempStickerSet, final LinearLayout linearLayoutBackground) {
        linearLayoutBackground.setVisibility(View.VISIBLE);
        // PopulateStickers rebuilds every tab first. The grid is then filled for the pressed set
        // last, so it shows that set.
        PopulateStickers();
        PopulateStickersForTab(stickerSetID, tempStickerSet);
    }

    protected void AddTabToStickerMenu(final String stickerSetID, final StickerSet stickerSet) {
        Drawable drawable;

        if (stickerSet != null) {
            String TabImagePath = FileSystem.GetStickerDir(stickerSetID, stickerSet.GetTabGraphicID());
            drawable = Drawable.createFromPath(TabImagePath);
        } else {
            // With no parsed set, the tab icon falls back to the "fff" graphic.
            String TabImagePath = FileSystem.GetStickerDir(stickerSetID, "fff");
            drawable = Drawable.createFromPath(TabImagePath);
        }


        LayoutInflater inflater = LayoutInflater.from(this);
        View stickerSetTab = inflater.inflate(R.layout.sticker_set_tab, null, false);
        final LinearLayout linearLayoutBackground = (LinearLayout) stickerSetTab.findViewById(R.id.linearLayoutBackground);
        ImageView imageView = (ImageView) stickerSetTab.findViewById(R.id.imageViewTabIcon);

        // When no tab is selected yet, the first tab added becomes the selected one.
        if (selectedTab.equalsIgnoreCase(""))
            selectedTab = stickerSetID;

        if (selectedTab.equalsIgnoreCase(stickerSetID))
            linearLayoutBackground.setVisibility(View.VISIBLE);
        else
            linearLayoutBackground.setVisibility(View.GONE);

        // setBackground exists from API 16. Older versions need the deprecated call.
        if (Build.VERSION.SDK_INT >= 16) {//noinspection deprecation
            imageView.setBackground(drawable);
        } else {
            imageView.setBackgroundDrawable(drawable);
        }

        stickerSetTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // selectedTab must change before the menu is rebuilt so the highlight moves to
                // this tab.
                selectedTab = stickerSetID;

                OnTabPressed(stickerSetID, stickerSet, linearLayoutBackground);
            }
        });

        linearLayoutStickerTabs.addView(stickerSetTab);
    }

    protected void PopulateStickersForTab(String stickerSetID, StickerSet stickerSet) {
        // Sticker ids 'fff' and '000' are always excluded, and so is the set's tab graphic id when
        // the set is known, so tab icons do not appear in the grid. Ids sort as text.
        String SMessages = "SELECT * FROM Stickers WHERE fStickerSetID=?" +
                " AND StickerIDinSet <> 'fff' AND StickerIDinSet <> '000'";
        String[] selectionArgs;

        if (stickerSet != null) {
            SMessages += " AND StickerIDinSet <> ?";
            selectionArgs = new String[]{String.valueOf(stickerSetID), String.valueOf(stickerSet.GetTabGraphicID())};
        } else {
            selectionArgs = new String[]{String.valueOf(stickerSetID)};
        }

        SMessages += " ORDER BY StickerIDinSet ASC;";

        // sqlDb must already be open; this method does not open it.
        Cursor cursor = sqlDb.rawQuery(SMessages, selectionArgs);

        stickersAdapter = new StickersAdapter(this, cursor);
        gridViewStickers.setAdapter(stickersAdapter);
    }

    protected void SetSelectedTab() {
    }

    protected void PopulateStickers() {
        // Tabs are rebuilt from scratch, so each tab's highlight is recomputed from selectedTab.
        linearLayoutStickerTabs.removeAllViews();

        String sql = "SELECT * FROM StickerSet WHERE Downloaded='1'";
        Cursor C = sqlDb.rawQuery(sql, null);

        int stickerSetIDColumnIndex = C.getColumnIndex("SticketSetID");
        int jsonColumnIndex = C.getColumnIndex("JSON");

        // The first row's grid is always filled, and an empty JSON there gives a null set. Later
        // rows always parse their JSON and fill the grid only for the selected tab. A
        // JSONException stops adding the remaining tabs.
        if (C != null && C.moveToFirst()) {
            try {
                String stickerSetID = C.getString(stickerSetIDColumnIndex);
                String json = C.getString(jsonColumnIndex);

                if (!Strings.isNullOrEmpty(json)) {
                    JSONObject rawJson = new JSONObject(json);
                    StickerSet stickerSet = new StickerSet(rawJson);
                    PopulateStickersForTab(stickerSetID, stickerSet);
                    AddTabToStickerMenu(stickerSetID, stickerSet);
                } else {
                    PopulateStickersForTab(stickerSetID, null);
                    AddTabToStickerMenu(stickerSetID, null);
                }

                while (C.moveToNext()) {
                    json = C.getString(jsonColumnIndex);
                    JSONObject rawJson = new JSONObject(json);
                    StickerSet stickerSet = new StickerSet(rawJson);
                    stickerSetID = C.getString(stickerSetIDColumnIndex);

                    if (selectedTab.equals(stickerSetID))
                        PopulateStickersForTab(stickerSetID, stickerSet);

                    AddTabToStickerMenu(stickerSetID, stickerSet);
                }
            } catch (JSONException e) {
            }
        }
    }

    public static String FormatDateFromHeaderId(long headerId, Date markedAsReadTime)
    {
        String headerIdString = String.valueOf(headerId);

        // The header id is read as twelve decimal digits laid out yyMMddHHmmss: characters 0-1
        // year, 2-3 month, 4-5 day, 6-7 hour, 8-9 minute, 10-11 second. Fewer than twelve digits
        // throws StringIndexOutOfBoundsException.
        String seconds = headerIdString.substring(10,12);
        String minutes = headerIdString.substring(8,10);
        String hours = headerIdString.substring(6,8);

        String month = headerIdString.substring(2,4);
        String date = headerIdString.substring(4,6);
        String year = headerIdString.substring(0,2);

        DateFormatSymbols dfs = new DateFormatSymbols();
        String[] months = dfs.getMonths();
        // Month "01" maps to index 0. A month of "00" gives index -1 and throws.
        String rawMonth = months[Integer.valueOf(month)-1];
        String shortMonth = rawMonth;

        if (rawMonth.length() > 3) {
            shortMonth = rawMonth.substring(0, 3);
        }

        // The two-digit year is prefixed with "20", so "09" becomes 2009. The time uses dashes,
        // which FormatDate accepts.
        String rawDate = "20" + year + "-" + month + "-" + date + " " + hours + "-" + minutes + "-" + seconds;

        String formattedDtae = FormatDate(rawDate, rawDate, markedAsReadTime);


        return formattedDtae;
    }

    @SuppressWarnings("deprecation")
    public static String FormatDate(String rawDate, String rawDate2, Date markedAsReadTime)
    {
        String d2  = "";
        TimeZone tz = TimeZone.getDefault();
        shortFormat.setTimeZone(tz);
        longFormat.setTimeZone(tz);

        try
        {
            // Colons become dashes so "HH:mm:ss" and "HH-mm-ss" input both match the pattern
            // below. On any failure the method returns this dash form of the input, not a
            // formatted string.
            rawDate = rawDate.replace(":", "-");
            SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss", Locale.getDefault());
            Date date = inputFormat.parse(rawDate);
            // markedAsReadTime is an output parameter: it is overwritten with the parsed instant,
            // so callers must pass a mutable Date they own. A null here throws inside the try, and
            // the raw text is returned.
            markedAsReadTime.setTime(date.getTime());
            long when = date.getTime();

            int flags = 0;


            // Dates from today show only the time. Any other day also shows the date with an
            // abbreviated month.
            if (!isToday(date))
            {
                flags |= android.text.format.DateUtils.FORMAT_SHOW_TIME;
                flags |= android.text.format.DateUtils.FORMAT_SHOW_DATE;
                flags |= android.text.format.DateUtils.FORMAT_ABBREV_MONTH;
            }
            else
            {
                flags |= android.text.format.DateUtils.FORMAT_SHOW_TIME;
            }

            if (Strings.isNotNullAndNotEmpty(rawDate2))
            {
                rawDate2 = rawDate2.replace(":", "-");
                SimpleDateFormat inputFormat2 = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss", Locale.getDefault());
                Date date2 = inputFormat2.parse(rawDate2);
                long when2 = date2.getTime();

                // The bracketed second time is added only when date is more than 60 whole seconds
                // later than date2. When both arguments are the same string, as every caller here
                // passes, the difference is 0 and nothing is added.
                if (isOneMinuteDiff(date, date2))
                    d2 = " (" + DateUtils.formatDateTime(MessagesActivity.activity, when2 + TimeZone.getDefault().getOffset(when2), flags) + " )";
            }

            // The default zone's offset for that instant is added to the epoch time before
            // formatting. formatDateTime uses the static activity as its Context.
            String d1 = DateUtils.formatDateTime(MessagesActivity.activity, when + TimeZone.getDefault().getOffset(when), flags);
            rawDate = d1 + d2;
        }
        catch (Exception e)
        {
            Session.logMessage(logTag, "Bad Date");
        }

        return rawDate;
    }

    protected static boolean isOneMinuteDiff(Date d1, Date d2) {
        // The difference is signed and truncated to whole seconds. 60,999 ms becomes 60 and is not
        // counted, and a d1 earlier than d2 is never counted.
        long diff = d1.getTime() - d2.getTime();
        return TimeUnit.MILLISECONDS.toSeconds(diff) > 60;
    }

    public static boolean isToday(Date inputDate) {
        Calendar inputCalenday = Calendar.getInstance();
        inputCalenday.setTime(inputDate);
        Calendar todayCalendar = Calendar.getInstance();
        // Same era, year and day of year in the default calendar and time zone means today.
        return inputCalenday.get(Calendar.ERA) == todayCalendar.get(Calendar.ERA)
                && inputCalenday.get(Calendar.YEAR) == todayCalendar.get(Calendar.YEAR)
                && inputCalenday.get(Calendar.DAY_OF_YEAR) == todayCalendar.get(Calendar.DAY_OF_YEAR);
    }

    public void SendMessage(View v) {
        // The checks run in order: cancelling the current touch, then an active call, then a
        // missing country code, a null contact and an anonymous conversation. Each one prevents
        // the send.
        if (CancelCurrentOnTouch()) {
            UpdateScreen();
        } else {
            if (!Session.IsCallInProgress()) {
                if (!PromptForCountryCode(ContactUserext)) {
                    if (ContactUserext != null) {
                        if (!IsAnonymousConversation()) {
                            SendMessage();
                        }
                    }
                }
            }
        }
    }

    private boolean PromptForCountryCode(String numberDialled) {
        boolean retVal = false;
        // No country code set yet, so ask the user for one first
        int currentCountryCode = Preferences.getInt(Preference.CountryCode);
        // A country code of 0 means none is set. The dialled number is stored on callDetails, and
        // true is returned so the send does not go ahead.
        if (currentCountryCode == 0) {
            MainActivity.ShowMessageAskForCountryCode(this, 2);
            ServerHub.callDetails.SetPhoneNumber(numberDialled);
            retVal = true;
        }
        return retVal;
    }
}
