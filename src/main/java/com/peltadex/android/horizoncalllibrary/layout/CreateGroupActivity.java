/*
 * Shows the device contacts who are app users as a checkbox list and collects one phone number per
 * ticked contact into the shared static numbersList. On Next it asks for a group name and sends a
 * create-group request. FilterContacts builds the list by turning the numbers in the Horizon_Users
 * table into contact ids and querying the contacts provider for just those ids; it runs from
 * onCreate and again, through messageHandler on the main thread, after the Find Users check ends.
 * The naming dialog converts the picked numbers to longs and hands them to CreateGroup on a
 * background thread, which sends the request and, on success, stores a local group message and
 * uploads a group status message. Much state is static, and instance must be set before
 * FilterContacts runs.
 */
package com.peltadex.android.horizoncalllibrary.layout;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.Context;
import android.content.Loader;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peltadex.android.horizoncalllibrary.AppStrings;
import com.peltadex.android.horizoncalllibrary.Preference;
import com.peltadex.android.horizoncalllibrary.Preferences;
import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.Strings;
import com.peltadex.android.horizoncalllibrary.asynctask.BulkContactCheckerTask2;
import com.peltadex.android.horizoncalllibrary.database.AppDb;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageId;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageSegmentType;
import com.peltadex.android.horizoncalllibrary.dialogs.AlertDialogEntry;
import com.peltadex.android.horizoncalllibrary.groupmessaging.GroupStatusDataMessageUploader;
import com.peltadex.android.horizoncalllibrary.messaging.GroupTextMessage;
import com.peltadex.android.horizoncalllibrary.messaging.IDbMessage;
import com.peltadex.android.horizoncalllibrary.network.ServerHub;
import com.peltadex.android.horizoncalllibrary.network_v2.GroupAdminNodeRequest;
import com.peltadex.android.horizoncalllibrary.network_v2.NodeStatus;
import com.peltadex.android.horizoncalllibrary.protocol_v2.GroupAdminSubInstruction;
import com.peltadex.android.horizoncalllibrary.support.Convert;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CreateGroupActivity extends HorizonActivity implements LoaderManager.LoaderCallbacks<Cursor>
{
    /**
     * Sentinel contact ids. getItemViewType treats a row whose first column equals either value as
     * a header row.
     */
    protected static final int FAVOURITE_HEADER_INDEX = -999;
    protected static final int CONTACTS_HEADER_INDEX = -888;
    {activityType="B1";}
    private static final String logTag = CreateGroupActivity.class.getName();

    /**
     * The widgets, the adapter and the picked numbers are static, so every instance of this
     * activity shares them and they stay set after it finishes. onCreate reassigns the widgets
     * each time.
     */
    protected static Button buttonNext;
    protected static Button buttonBack;
    protected static Button buttonFindUsers;
    protected static ListView listViewContacts;
    protected static EditText editTextDummy;
    protected static CreateGroupActivity instance;
    public static View anchorView;
    protected static ContactsCheckboxAdapter contactsCheckboxAdapter;
    /**
     * Numbers picked so far, as stored in the contacts provider; dialling rules are applied only
     * when the group is created. FilterContacts empties it, and so does a group request.
     */
    protected static List<String> numbersList = new ArrayList<String>();
    /**
     * Starts empty; onCreateLoader rewrites it when the device locale is Simplified Chinese.
     */
    protected static String constraint = "";
    /**
     * Orders contacts by display name, ascending, with the provider's localized collation.
     */
    protected final static String sortOrder = "display_name COLLATE LOCALIZED ASC";
    /**
     * Read once when the class is initialised, so a later change of the default locale is not seen
     * here.
     */
    protected static Locale userLocale = Locale.getDefault();
    protected static Locale chineseLocale = Locale.SIMPLIFIED_CHINESE;
    protected static String Text_Finish;
    protected static String Text_Group_Name;
    protected static String Text_Enter_A_Group_Name;
    protected static String Text_Error;
    protected static String Error_Select_Members;

    protected static String sortKey;

    /**
     * Any message, whatever its content, rebuilds the contact list. Because the handler runs on
     * the main looper, background code such as the contact checker's result can trigger a ListView
     * update, which must happen on the main thread.
     */
    protected static final Handler messageHandler = new Handler(Looper.getMainLooper())
    {
        @Override
        public void handleMessage(Message msg)
        {
            FilterContacts(GetInstance(), constraint);
        }
    };
    
    public enum RowType
    {
         LIST_ITEM, HEADER_ITEM
    }

    /**
     * Caches the child views of one inflated row. newView stores it as the row's tag and bindView
     * reads it back, so the views are looked up once per row view.
     */
    public class ViewHolder
    {
        public RowType rowType;
        public ImageView imageViewUser;
        public ImageView imageViewContact;
        public TextView textViewContactDisplayName;
        public TextView textViewContactId;
        public RelativeLayout relativeLayoutContact;
        public CheckBox checkboxSelected;
    }

    /**
     * Pairs a phone number with the raw value of its Phone.TYPE column, read as a string.
     */
    class ContactNumber
    {
        public ContactNumber(String label, String number)
        {
            this.type = label;
            this.number = number;
        }

        public String GetType()
        {
            return type;
        }

        public String GetNumber()
        {
            return number;
        }

        private final String type;
        private final String number;
    }

    class BulkContactCheckerTask2CreateGroup extends BulkContactCheckerTask2
    {
         public BulkContactCheckerTask2CreateGroup(Activity activity, boolean notifyUser, boolean allowOnlyApplicableNumbers)
         {
             super(activity, notifyUser, allowOnlyApplicableNumbers);
         }

         /**
          * After the base class handles the result, this posts an empty message so messageHandler
          * rebuilds the list on the main thread once the check has finished.
          */
         @Override
         protected void OnResult()
         {
            super.OnResult();
            messageHandler.sendMessage(new Message());
         }
    }
    
    public class ContactsCheckboxAdapter extends CursorAdapter 
    {
        protected Context context;
        protected LayoutInflater layoutInflater;
        /**
         * One flag per cursor position, set once a number of that row's contact is in numbersList.
         * bindView reads it to restore the checkbox when a row view is reused.
         */
        protected boolean[] selectedRow;
        protected List<String> selectedContacts = new ArrayList<String>();
        
        public ContactsCheckboxAdapter(Context context, Cursor cursor) 
        {
            super(context,cursor,false);
            // selectedRow is sized once from the cursor it is built with. A new adapter starts
            // with no rows ticked, and FilterContacts empties numbersList to match. A null cursor
            // throws here, and FilterContacts catches and logs it.
            this.selectedRow = new boolean[cursor.getCount()];
            layoutInflater = LayoutInflater.from(context);
            this.context = context;
        }

        @Override
        public int getViewTypeCount() 
        {
            // Two view types, one per RowType value, matching the ordinals that getItemViewType
            // returns.
            return RowType.values().length;
        }
        
        /**
         * Queries every phone number of the contact and keeps those that Session.IsAppUser
         * accepts. A single match is added to numbersList at once and the row is marked. Two or
         * more open a popup under anchorView, and only a tap on a number adds it and marks the
         * row. With no match, or a popup closed without a choice, nothing is added and the row
         * flag stays false.
         */
        protected void AddNumbers(long contactId, final int row)
        {
            // The contact id is a long, so the selection text holds only digits.
            Cursor phones = getContentResolver().query(Phone.CONTENT_URI, null, Phone.CONTACT_ID + " = " + contactId, null, null);

            List<ContactNumber> contactNumbers;
            contactNumbers = new ArrayList<ContactNumber>();
            final List<String> contactStrings;
            contactStrings = new ArrayList<String>();

            // A null or empty cursor skips the search; the else branch closes an empty one.
            if (phones != null && phones.getCount() > 0)
            {
                String label;
                String number;

                while (phones.moveToNext())
                {
                    int typeColumnIndex = phones.getColumnIndex(Phone.TYPE);
                    label = phones.getString(typeColumnIndex);
                    int numberColumnIndex = phones.getColumnIndex(Phone.NUMBER);
                    number = phones.getString(numberColumnIndex);

                    if (Session.IsAppUser(number))
                    {
                        ContactNumber contactNumber = new ContactNumber(label, number);

                        contactNumbers.add(contactNumber);
                        contactStrings.add(contactNumber.GetNumber());
                    }
                }

                if (phones != null && !phones.isClosed())
                {
                    phones.close();
                }

                if (contactStrings.size() > 0)
                {
                    if (contactStrings.size() == 1)
                    {
                        String phoneNumberWithoutSpaces = contactStrings.get(0);
                        numbersList.add(phoneNumberWithoutSpaces);
                        selectedRow[row] = true;
                    }
                    else
                    {
                        ArrayAdapter<String> numberList = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, contactStrings);
                        
                        final ListPopupWindow numberPopup = new ListPopupWindow(context);

                        // Anchored to the title bar view that onCreate stores in anchorView.
                        numberPopup.setAnchorView(anchorView);
                        numberPopup.setAdapter(numberList);
                        numberPopup.setOnItemClickListener(new AdapterView.OnItemClickListener() 
                        {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
                            {
                                // position indexes contactStrings, the same list the popup's
                                // adapter shows, so the tapped entry is the number added.
                                String phoneNumber = contactStrings.get(position);
                                numbersList.add(phoneNumber);
                                selectedRow[row] = true;
                                numberPopup.dismiss();
                            }
                        });
                        
                        numberPopup.show();
                    }
                }
            }
            else if (phones != null)
            {
                phones.close();
            }
        }
        
        /**
         * Collects every number of the contact, not only app users, and removes each from
         * numbersList. List.remove drops only the first equal entry, so a number added twice keeps
         * one copy. The row flag is cleared only when the contact has at least one number.
         */
        protected void RemoveNumbers(long contactId, int row)
        {
            Cursor phones = getContentResolver().query(Phone.CONTENT_URI, null, Phone.CONTACT_ID + " = " + contactId, null, null);

            List<ContactNumber> contactNumbers;
            contactNumbers = new ArrayList<ContactNumber>();
            List<String> contactStrings;
            contactStrings = new ArrayList<String>();

            if (phones != null && phones.getCount() > 0)
            {
                String label;
                String number;

                while (phones.moveToNext())
                {
                    int typeColumnIndex = phones.getColumnIndex(Phone.TYPE);
                    label = phones.getString(typeColumnIndex);
                    int numberColumnIndex = phones.getColumnIndex(Phone.NUMBER);
                    number = phones.getString(numberColumnIndex);

                    ContactNumber contactNumber = new ContactNumber(label, number);

                    contactNumbers.add(contactNumber);
                    contactStrings.add(contactNumber.GetNumber());
                }

                if (phones != null && !phones.isClosed())
                {
                    phones.close();
                }

                selectedRow[row] = false;
                
                for(int i=0; i < contactStrings.size(); i++) 
                {
                    String phoneNumber = contactStrings.get(i);
                    numbersList.remove(phoneNumber);
                }
            }
            else if (phones != null)
            {
                phones.close();
            }
        }

        /**
         * Moves the shared cursor to the position and reads column 0, which is _ID in both
         * projections. For example, id -888 gives HEADER_ITEM's ordinal 1, while any other id
         * gives LIST_ITEM's ordinal 0.
         */
        @Override
        public int getItemViewType(int position) 
        {
            Cursor cursor = getCursor();
            cursor.moveToPosition(position);

            long id = cursor.getLong(0);

            return (id == CreateGroupActivity.CONTACTS_HEADER_INDEX || id == CreateGroupActivity.FAVOURITE_HEADER_INDEX) ?
                   RowType.HEADER_ITEM.ordinal() : RowType.LIST_ITEM.ordinal();
        }
        
        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent)
        {
            final ViewHolder viewHolder = new ViewHolder();
            View view = layoutInflater.inflate(R.layout.contacts_checkbox_list_item, parent, false);
            // Every inflated view is tagged as a list row.
            viewHolder.rowType = RowType.LIST_ITEM; 
            viewHolder.relativeLayoutContact = (RelativeLayout)view.findViewById(R.id.linearLayoutContact);  
            viewHolder.textViewContactDisplayName = (TextView)view.findViewById(R.id.textViewContactDisplayName);
            viewHolder.textViewContactId = (TextView)view.findViewById(R.id.textViewContactId);
            viewHolder.checkboxSelected = (CheckBox)view.findViewById(R.id.checkboxSelected);
            view.setTag(viewHolder);
            return view;
        }
        
        @Override
        public void bindView(View view, Context context, Cursor cursor)
        {
            final ViewHolder viewHolder = (ViewHolder)view.getTag();
            // The cursor sits on this row, so its position indexes selectedRow. The click
            // listeners below capture this position and contactId.
            final int position = cursor.getPosition();

            int displayNameColumnIndex = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
            int contactIdColumnIndex = cursor.getColumnIndex(ContactsContract.Contacts._ID);

            String displayName = cursor.getString(displayNameColumnIndex);
            final long contactId = cursor.getLong(contactIdColumnIndex);

            
            if(viewHolder.rowType == RowType.HEADER_ITEM)
            {
                TextView textViewHeaderText = (TextView)view.findViewById(R.id.textViewHeaderText);
                textViewHeaderText.setText(displayName);
            }
            else
            {
                viewHolder.textViewContactDisplayName.setText(displayName);
                viewHolder.textViewContactId.setText(contactId + "");

                // Restores the tick from selectedRow, since a reused view may still show the
                // previous row's state.
                boolean selected = selectedRow[position];

                viewHolder.checkboxSelected.setChecked(selected);
                
                // A tap on the row body toggles the box by hand, then adds or removes numbers to
                // match the new state.
                viewHolder.relativeLayoutContact.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View clickedView)
                    {
                       if (viewHolder.checkboxSelected.isChecked())
                       {
                            viewHolder.checkboxSelected.setChecked(false);
                            RemoveNumbers(contactId, position);
                       }
                       else
                       {
                            viewHolder.checkboxSelected.setChecked(true);
                            AddNumbers(contactId, position);
                       }
                    }
                });
                
                // For a tap on the box itself, the CheckBox has already toggled before onClick
                // runs, so isChecked gives the new state.
                viewHolder.checkboxSelected.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View clickedView)
                    {
                        if(viewHolder.checkboxSelected.isChecked())
                        {
                            AddNumbers(contactId, position);
                        }
                        else
                        {
                            RemoveNumbers(contactId, position);
                        }
                    }
                });                   
            }
        }    
    }

    /**
     * Naming dialog opened by Next; its OK button is relabelled with the finish text.
     */
    class AlertDialogNameGroup extends AlertDialogEntry
    {
        public AlertDialogNameGroup(Activity activity, String title, String message)
        {
            super(activity, title, message);
            buttonOk.setText(Text_Finish);
        }

        /**
         * Returns false, leaving the dialog open, for an empty name or an empty numbersList.
         * Otherwise each number goes through the dialling rules and Long.parseLong, and a number
         * that does not parse is logged and left out. The request starts only if at least one
         * member parsed, but numbersList is cleared and true is returned in both cases.
         */
        protected boolean CreateNewGroup(String groupName)
        {
            if (Strings.isNullOrEmpty(groupName))
            {
                MainActivity.ShowMessageWithOk(weakActivity.get(), "Error", "Please enter a group name");
                return false;
            }

            if(numbersList.size() > 0)
            {
                List<Long> memberList = new ArrayList<Long>();
                
                for(int i=0; i < numbersList.size(); i++)
                {
                    try
                    {
                       // For example, a result of "12345" parses to the long 12345; a result
                       // holding spaces or letters throws NumberFormatException.
                       String applyPhoneNumberRules = ServerHub.callDetails.ApplyDiallingRules(numbersList.get(i));
                       Long nextNumber = Long.parseLong(applyPhoneNumberRules);
                       memberList.add(nextNumber);
                    }
                    catch(NumberFormatException nfe)
                    {
                       Session.logMessage(logTag, "Invalid Group Member Number", nfe);
                    }
                }

                if(memberList.size() > 0)
                {
                    // Sent from its own thread, so the screen does not wait on the network.
                    new Thread(new Runnable()
                    {
                        // The thread captures groupName and memberList. memberList is a new list,
                        // so clearing numbersList below does not change it.
                        public void run()
                        {
                            CreateGroup(groupName, memberList);
                        }
                    }).start();
                }

                numbersList.clear();

                return true;
            }
            else
            {
                MainActivity.ShowMessageWithOk(weakActivity.get(), "Error", "You must select at least one group member");
                return false;
            }
        }

        @Override
        public void Confirm()
        {
            String groupName = editTextValue.getText().toString();
            if(CreateNewGroup(groupName))
            {
                MainActivity.ShowMessageWithOk("Create group request sent.");

                if (editTextValue != null)
                {
                    // Hides the keyboard that was opened for the name field, using that field's
                    // window token.
                    InputMethodManager imm = (InputMethodManager) CreateGroupActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);

                    imm.hideSoftInputFromWindow(editTextValue.getWindowToken(), 0);
                }

                super.Confirm();

                CreateGroupActivity.this.finish();
            }
        }

        @Override
        public void Cancel()
        {
            if (editTextValue != null)
            {
                InputMethodManager imm = (InputMethodManager) CreateGroupActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);

                imm.hideSoftInputFromWindow(editTextValue.getWindowToken(), 0);
            }

            super.Cancel();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Strings are cached in static fields for the dialog and error calls made from the
        // listeners below.
        Text_Finish = getResources().getString(R.string.Text_Finish);
        Text_Group_Name = getResources().getString(R.string.Text_Group_Name);
        Text_Enter_A_Group_Name = getResources().getString(R.string.Text_Enter_A_Group_Name);
        Text_Error = getResources().getString(R.string.Error_Error);
        Error_Select_Members = getResources().getString(R.string.Error_Select_Members);

        setContentView(R.layout.contacts_chooser);

        // Anchor for the popup shown when a contact has several app-user numbers.
        anchorView = this.findViewById(R.id.linearLayoutTitleBar);

        // API level 7 gets a projection without SORT_KEY_PRIMARY. In both projections _ID is
        // column 0, which getItemViewType relies on.
        if (Build.VERSION.SDK_INT == 7)
        {
            sortKey = ContactsContract.Contacts.DISPLAY_NAME;
            projection = new String[]
            {
                ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME
            };
        }
        else 
        {
            sortKey = ContactsContract.Contacts.SORT_KEY_PRIMARY;
            projection = new String[] 
            {
                ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.SORT_KEY_PRIMARY
            };
        }

        // Set before the listeners and FilterContacts, which reach the activity through
        // GetInstance.
        instance = this;

        buttonBack = (Button) this.findViewById(R.id.buttonBack);
        buttonNext = (Button) this.findViewById(R.id.buttonNext);
        buttonFindUsers = (Button) this.findViewById(R.id.buttonFindUsers);
        listViewContacts = (ListView) this.findViewById(R.id.listViewContacts);

        listViewContacts.setTextFilterEnabled(true);
        listViewContacts.requestFocus();
        editTextDummy = (EditText)this.findViewById(R.id.editTextDummy);
       
        //Setup button actions
        buttonBack.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });
        buttonNext.setOnClickListener(new View.OnClickListener()
        {
             @Override
             public void onClick(View v)
             {
                 // Next needs at least one picked number before asking for a name; CreateNewGroup
                 // checks again.
                 if(numbersList.size() > 0)
                 {
                     AlertDialogNameGroup nameGroupDialog = new AlertDialogNameGroup(CreateGroupActivity.instance
                                                                                     , Text_Group_Name
                                                                                     , Text_Enter_A_Group_Name);
                     nameGroupDialog.Show();
                     
                     InputMethodManager inMgr2 = (InputMethodManager)CreateGroupActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                     // The dummy field supplies a window token so the keyboard can be forced open
                     // for the name entry.
                     inMgr2.toggleSoftInputFromWindow(editTextDummy.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
                 }
                 else
                 {
                     MainActivity.ShowErrorDialog(CreateGroupActivity.instance, Text_Error, Error_Select_Members);
                 }
             }
        });
        
        buttonFindUsers.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Get horizon user status
                BulkContactCheckerTask2CreateGroup bcc = new BulkContactCheckerTask2CreateGroup(instance, true, true);
                // Its OnResult override posts to messageHandler, so the list is rebuilt when the
                // check ends.
                bcc.Execute(new String[] {});
            }
            
        });
        
        // Loader id 0 leads to onCreateLoader below.
        getLoaderManager().initLoader(0, null, this);
        
        // Builds the first list synchronously on the main thread.
        FilterContacts(GetInstance(), constraint);
    }

    @Override
    public void onPause()
    {
       // Asks for the keyboard to stay hidden when this window next gains focus.
       getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

       super.onPause();
    }

    /**
     * Sends the create request on a separate thread but waits on get(), so the calling thread
     * blocks until the send finishes; CreateNewGroup calls it from a thread of its own. A failed
     * send is recorded as NodeStatus.Error rather than thrown. Errors here are only logged, not
     * shown to the user.
     */
    protected void CreateGroup(String groupName, List<Long> groupMembers)
    {
        try
        {
            final GroupAdminNodeRequest createGroup = new GroupAdminNodeRequest(GroupAdminSubInstruction.CreateGroup, groupName, groupMembers);
            // A single-thread executor runs the send, and get() blocks this thread until it
            // returns. An InterruptedException or ExecutionException falls to the outer catch.
            ExecutorService executor = Executors.newSingleThreadExecutor();

            Callable<GroupAdminNodeRequest> callable = new Callable<GroupAdminNodeRequest>()
            {
              private final GroupAdminNodeRequest request = createGroup;

              @Override
              public GroupAdminNodeRequest call() throws Exception
              {
                try
                {
                  // The status that SendRequest returns is stored on the request itself, so the
                  // caller reads the outcome from the returned object.
                  request.setStatus(request.SendRequest());
                }
                catch(Exception e)
                {
                  request.setStatus(NodeStatus.Error);
                }

                return request;
              }
            };

            GroupAdminNodeRequest createGroupResult = executor.submit(callable).get();
            executor.shutdown();

            // OK, KeepOpen and CloseSocket all count as a created group. Any other status, Error
            // included, ends here with nothing stored or logged.
            if(createGroupResult.getStatus() == NodeStatus.OK ||
               createGroupResult.getStatus() == NodeStatus.KeepOpen ||
               createGroupResult.getStatus() == NodeStatus.CloseSocket)
            {
                String localDate = Convert.GetGMTString(Calendar.getInstance());

                // The same token goes into the stored message and into the uploader, tying the
                // upload to that local message.
                long messageUid = DataMessageId.createToken();

                IDbMessage newGroupChat = new GroupTextMessage(
                        createGroupResult.getGroupId(),
                        1,
                        AppStrings.Text_Group_Created,
                        DataMessageSegmentType.GroupDetails.getProtocolValue(),
                        localDate,
                        localDate,
                        255, true, "", "", messageUid, 0L, false);

                // The row id returned here is passed to the uploader below, together with the
                // permissions map.
                long rowId = Session.WriteMessageToDb(newGroupChat,
                                                      groupName,
                                                      GroupAdminSubInstruction.userPermissionsFromMap(createGroupResult.getUserPermissions()));

                Map<Long, Integer> userPermissions = createGroupResult.getUserPermissions();

                GroupStatusDataMessageUploader groupStatusDataMessageUploader = new GroupStatusDataMessageUploader(this, rowId, newGroupChat, messageUid, Preferences.getLong(Preference.UserExt), GroupAdminSubInstruction.CreateGroup, userPermissions);
                groupStatusDataMessageUploader.setGroupId(createGroupResult.getGroupId());
                groupStatusDataMessageUploader.setPrettyName(groupName);
                groupStatusDataMessageUploader.Execute(new Void[] {});

                Session.logMessage(logTag, "Group created: " + createGroupResult.toString());
            }
        }
        catch(Exception nfe)
        {
            Session.logMessage(logTag, "Error getting group members.", nfe);
        }
    }

    /**
     * onCreate chooses the projection. selectionArgs stays null because FilterContacts writes the
     * ids into the selection text.
     */
    protected static final Uri uri = ContactsContract.Contacts.CONTENT_URI;
    protected static String[] projection;
    protected static String[] selectionArgs = null;

    protected static CreateGroupActivity GetInstance()
    {
       return instance;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args)
    {
       // For example, "abc" becomes "a%b%c": the regex matches each character not at the end, and
       // "$0%" writes it back with "%" after it. Because this rewrites the static field, each call
       // adds more marks.
       if(userLocale.equals(chineseLocale))
       {
           // insert a "%" symbol in between each character in the constraint
           constraint = constraint.replaceAll(".(?!$)", "$0%");
       }

       return new Loader<Cursor>(this);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) 
    {
        
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) 
    {
        
    }

    /**
     * Rebuilds the list from scratch: it reads every number in the Horizon_Users table, maps each
     * to a contact id, and queries the contacts provider for just those ids. thiz only serves to
     * create the inner adapter; the query goes through GetInstance.
     */
    public static void FilterContacts(CreateGroupActivity thiz, String constraint)
    {
        try
        {
            SQLiteDatabase sqlDb = AppDb.getInstance().getWritableDatabase();
            String appUserContactIds = "";

           int userextColumn;

           Cursor appUsers = sqlDb.rawQuery("SELECT * FROM Horizon_Users", null);

           userextColumn = appUsers.getColumnIndex("Number");

           while (appUsers.moveToNext())
           {
                String phoneNumber = appUsers.getString(userextColumn);
                long id = Session.GetContactIdFromPhoneNumber(phoneNumber);
                // A number with no matching contact gives a negative id and is skipped.
                if(id > -1)
                {
                    appUserContactIds += (id + ", ");
                }
           }

           // For example, ids 12 and 34 build "12, 34, ", which is trimmed to "12, 34" and gives
           // the selection " _id IN (12, 34)". With no matches, the parentheses are empty.
           if(appUserContactIds.endsWith(", "))
           {
                appUserContactIds = appUserContactIds.substring(0, appUserContactIds.length() - 2);
           }

           //And exclude all non-app users
            String selection =  " " + ContactsContract.Contacts._ID + " IN (" + appUserContactIds + ")";

            if (GetInstance() == null)
            {
                Session.logMessage(logTag, "Activity was null");
            }
            else
            {
                Cursor filteredCursor = GetInstance().getContentResolver().query(uri, projection, selection, selectionArgs, sortOrder);
                // The new adapter ticks no row, so no number stays picked.
                numbersList.clear();
                //Create a new Adapter an bind it to the List View
                contactsCheckboxAdapter = thiz.new ContactsCheckboxAdapter(GetInstance(), filteredCursor);
                // Replaces the adapter, so every row starts unticked.
                listViewContacts.setAdapter(contactsCheckboxAdapter);
            }
        }
        catch (Exception e)
        {
            // Any failure here, such as a null provider cursor reaching the adapter constructor,
            // is logged and leaves the previous adapter in the list.
            Session.logMessage(logTag, "Exception getting app users", e);
        }
    }
}
