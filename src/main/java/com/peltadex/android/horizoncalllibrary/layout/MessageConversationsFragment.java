/*
 * Shows the user's message conversations as an expandable list. Each group row summarises one chat
 * and its newest message, and each chat's single child row holds the actions for that chat.
 * Lifecycle methods build a shared SQLite cursor through RequeryCursor, wrap it in
 * ConversationsAdapter, and close it in onPause and onStop. Search text, the group toggle and
 * deletions all feed back through RequeryCursor or ReadConversations, which swap in a new cursor.
 * Views, cursor, adapter and voicemail player live in static fields, so the static helpers act on
 * whichever instance last ran onCreateView. A tapped voicemail plays through
 * VoicemailPlayerConversations, which draws progress into its row and lowers the unread counters
 * when it finishes.
 */
package com.peltadex.android.horizoncalllibrary.layout;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CursorTreeAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.peltadex.android.horizoncalllibrary.AppStrings;
import com.peltadex.android.horizoncalllibrary.Preference;
import com.peltadex.android.horizoncalllibrary.Preferences;
import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.Strings;
import com.peltadex.android.horizoncalllibrary.asynctask.BitmapLoaderTask;
import com.peltadex.android.horizoncalllibrary.asynctaskmessaging.ListViewHelper;
import com.peltadex.android.horizoncalllibrary.asynctaskmessaging.ListViewUpdater;
import com.peltadex.android.horizoncalllibrary.database.AppDb;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageSegmentType;
import com.peltadex.android.horizoncalllibrary.dialogs.AlertDialogConfirmCancel;
import com.peltadex.android.horizoncalllibrary.dialogs.AlertDialogMenu;
import com.peltadex.android.horizoncalllibrary.dialogs.AlertDialogOk;
import com.peltadex.android.horizoncalllibrary.messaging.GroupTextMessage;
import com.peltadex.android.horizoncalllibrary.network.ServerHub;
import com.peltadex.android.horizoncalllibrary.support.ButtonMenuItem;
import com.peltadex.android.horizoncalllibrary.support.Convert;
import com.peltadex.android.horizoncalllibrary.support.FileSystem;
import com.peltadex.android.horizoncalllibrary.support.PatchedExpandableListView;
import com.peltadex.android.horizoncalllibrary.support.PhoneModel;
import com.peltadex.android.horizoncalllibrary.support.StartType;
import com.peltadex.android.horizoncalllibrary.viewprofile.BaseViewProfile;
import com.peltadex.android.horizoncalllibrary.viewprofile.ProgressBarProfile;
import com.peltadex.android.horizoncalllibrary.viewprofile.TextViewProfile;
import com.peltadex.android.horizoncalllibrary.voicemail.VoicemailPlayer;
import com.peltadex.android.horizoncalllibrary.voicemail.VoicemailStatus;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

public class MessageConversationsFragment extends HorizonListFragment
{

    private static final String logTag = MessageConversationsFragment.class.getName();
    /**
     * Filter prefix that means "no match": it ANDs GroupID=-1 into a WHERE clause, so only rows
     * with that GroupID pass. SearchConversations returns it when nothing matches, UpdateScreen
     * passes it along, and ReadConversations compares against it to choose which empty-state view
     * to show.
     */
    protected static final String NO_SEARCH_REULTS = " GroupID=-1 AND ";
    /**
     * Labels read from resources in onCreate. AlertDialogDelete and ShowMessageOptions use them,
     * so they stay null until the first onCreate.
     */
    public static String Text_Call;
    public static String Text_Cancel;
    public static String Text_Delete;
    public static String Text_Delete_Conversation;
    /**
     * Set in onCreate. The static keyboard helpers, date formatting and dialogs all use it, so
     * they need onCreate to have run first.
     */
    protected static Activity activity;
    /**
     * Most recently created instance, set in onCreateView. UpdateScreen does nothing while it is
     * null. onPause and onStop release the shared cursor and adapter only when they belong to this
     * instance.
     */
    private static MessageConversationsFragment instance;
    /**
     * Views are static so the static helpers can reach them. Each onCreateView overwrites them
     * with the newest view tree.
     */
    protected static RelativeLayout relativeLayoutNoConversations;
    protected static LinearLayout linearLayoutFilter;
    protected static EditText editTextFilter; 
    protected static PatchedExpandableListView listViewConversations;
    protected static TextView textViewNewMessages;
    protected static TextView textViewNoSearchResults;

    protected static LinearLayout linearLayoutSearch;
    protected static LinearLayout linearLayoutQuickFloatingMenu;
    protected static ToggleButton toggleButtonSearch; 
    protected static ToggleButton toggleButtonGroup; 
    protected static Button buttonAddGroup;
    
 
    protected static Button buttonCancelSearch; 
    protected LayoutInflater inflater;
    

    protected static Button buttonClearSearch;

    /**
     * Runs once when the class loads and sets the inherited activityType for this screen.
     */
    static
    {
        activityType = "I1";
    }

    
    /**
     * The settings toggle, options panel and title are handed together to MainActivity's show and
     * hide animations.
     */
    protected static ToggleButton toggleButtonSettings;
    protected static LinearLayout linearLayoutOptions;
    protected static TextView textViewTitle;
    protected static Button buttonMarkAsRead;
    protected static Button buttonDelete;
    
    

    /**
     * Rounded placeholder images, decoded only while the field is still null. Every instance in
     * the process reuses the first decoded copies.
     */
    protected static Bitmap defaultContact;
    protected static Bitmap defaultGroup;
    protected static Bitmap defaultContactEmail;
    protected static Bitmap appIcon;

    /**
     * Refreshed by RequeryCursor and SearchConversations on every query. GetNumberOfConversations
     * reads db, so it relies on a query having run first.
     */
    protected static AppDb appDb = null;
    protected static SQLiteDatabase db = null;
    /**
     * Shared result set behind conversationsAdapter. It is replaced on every requery and closed in
     * ReadConversations, onPause and onStop.
     */
    protected static Cursor conversatsionsCursor = null;
    protected static ConversationsAdapter conversationsAdapter = null;
    /**
     * The current voicemail playback, if any. CancelCurrentOnTouch stops it while it is still
     * running.
     */
    protected static VoicemailPlayerConversations player = null;
    protected static AudioManager audioManager;
    
    /**
     * Menu opened by ShowConversationOptions. It is kept static so the menu items' handlers can
     * cancel it.
     */
    protected static AlertDialogMenu alertDialogConversations;
    
    

    protected static String constraint = "";
    
    /**
     * Tail of a correlated subquery. For each chat row it picks the newest Messages row with the
     * same GroupID (Date descending, LIMIT 1). Each select string below fetches one column of that
     * same newest message.
     */
    protected static final String InnerMessageSelect = " FROM Messages WHERE " + AppDb.GetTableColumn("Messages", "GroupID") + "=" + AppDb.GetTableColumn("Chats", "GroupID") + " ORDER BY " + AppDb.GetTableColumn("Messages", "Date") + " DESC LIMIT 1";
    
    protected static final String messageSelect = "SELECT " + AppDb.GetTableColumn("Messages", "Message") + InnerMessageSelect;
    protected static final String typeSelect = "SELECT " + AppDb.GetTableColumn("Messages", "Type") + InnerMessageSelect;
    protected static final String rowIdSelect = "SELECT " + AppDb.GetTableColumn("Messages", "_id")  + InnerMessageSelect;
    protected static final String directionSelect = "SELECT " + AppDb.GetTableColumn("Messages", "Direction") + InnerMessageSelect;
    protected static final String isNewSelect = "SELECT " + AppDb.GetTableColumn("Messages", "Is_New") + InnerMessageSelect;
    protected static final String statusSelect = "SELECT " + AppDb.GetTableColumn("Messages", "Status") + InnerMessageSelect;
    protected static final String filePathSelect = "SELECT " + AppDb.GetTableColumn("Messages", "Reference") +InnerMessageSelect;
    
    /**
     * Seven subquery columns in a fixed order: text, type, row id, direction, is-new flag, status,
     * reference. Each one ends with a comma so PrettyName can follow. In the final query they sit
     * at cursor indexes 10 to 16, which bindGroupView reads by position.
     */
    protected static final String MessageSelects = "(" + messageSelect + "), " +
            "(" + typeSelect + "), " +
            "(" + rowIdSelect + "), " +
            "(" + directionSelect + "), " +
            "(" + isNewSelect + "), " +
            "(" + statusSelect + "), " +
            "(" + filePathSelect + "), ";
    

    
    @Override
     public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    {
        long startTime = System.currentTimeMillis();
        
        View view = inflater.inflate(R.layout.message_conversations, container, false);

        // The fragment's inflater is kept because newChildView inflates with it. onCreateView must
        // therefore run before the adapter builds any child row.
        this.inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Marks this as the current instance for the static helpers and for the cursor ownership
        // checks in onPause and onStop.
        instance = this;
        
        listViewConversations = (PatchedExpandableListView) view.findViewById(android.R.id.list);
        
        relativeLayoutNoConversations =  (RelativeLayout) view.findViewById(R.id.relativeLayoutNoConversations);
        linearLayoutSearch =  (LinearLayout) view.findViewById(R.id.linearLayoutSearch);
        textViewNoSearchResults = (TextView) view.findViewById(R.id.textViewNoSearchResults);
        

        listViewConversations.setTextFilterEnabled(true);
        listViewConversations.requestFocus();

        textViewNewMessages = (TextView) view.findViewById(R.id.textViewNewMessages);
        toggleButtonSearch = (ToggleButton) view.findViewById(R.id.toggleButtonSearch);
        buttonAddGroup = (Button) view.findViewById(R.id.buttonAddGroup);
        
        toggleButtonSettings = (ToggleButton) view.findViewById(R.id.toggleButtonSettings);
        toggleButtonSettings.setChecked(false);
        linearLayoutOptions = (LinearLayout) view.findViewById(R.id.linearLayoutOptions);
        textViewTitle = (TextView) view.findViewById(R.id.textViewTitle);
        buttonMarkAsRead = (Button) view.findViewById(R.id.buttonMarkAsRead);
        buttonDelete = (Button) view.findViewById(R.id.buttonDelete);
        
        // The footer is added once and stays at the end of the list. Tapping it opens tab 2, or
        // the quick message screen in the SMS-only build. Row clicks later check for footers, and
        // this one is always there.
        View listViewFooter = inflater.inflate(R.layout.list_footer,  null);
        
        listViewFooter.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                if(!Session.isSMSOnlyApp)
                {
                    MainActivity.SetCurrentTab(2);
                }
                else
                {
                    MainActivity.ShowQuickMessageActivity(null);   
                }
            }
        });
        
        listViewConversations.addFooterView(listViewFooter);
        
        buttonDelete.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                // The settings panel is closed before the confirm dialog opens.
                HideSettings();
                ShowDeleteAll();
            }
        });
        
        buttonMarkAsRead.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                HideSettings();
                ShowMarkAllAsRead();
            }
        });
        
        toggleButtonSettings.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                ToggleShowSettings();
            }
            
        });
        
        toggleButtonSearch.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                // Opening or closing search also closes the settings panel.
                ToggleShowSearch();
                HideSettings();
            }
            
        });
        
        buttonAddGroup.setOnClickListener(new OnClickListener()
        {  
            @Override
            public void onClick( View v )
            {
                // Starts group creation, except in SMS-only builds, where it opens a quick message
                // instead.
                if(!Session.isSMSOnlyApp)
                {
                    ShowGroups();
                }
                else
                {
                    MainActivity.ShowQuickMessageActivity(null);   
                }
            }
            
        });
        
        
       // Builds the floating menu for this view tree. onResume builds it again on the same layout.
       linearLayoutQuickFloatingMenu = (LinearLayout) view.findViewById(R.id.linearLayoutQuickFloatingMenu);
       QuickFloatingMenu floatingMenu = new QuickFloatingMenu(getActivity(), view, linearLayoutQuickFloatingMenu);
       floatingMenu.ConfigureMenu(true, true, true, true);
        
        linearLayoutFilter = (LinearLayout) view.findViewById(R.id.linearLayoutFilter);
        editTextFilter = (EditText) view.findViewById(R.id.editTextFilter);
        

        
        editTextFilter.addTextChangedListener( new TextWatcher()
        {
            @Override
            public void afterTextChanged( Editable s )
            {

                
            }

            @Override
            public void beforeTextChanged( CharSequence s, int start, int count, int after )
            {

            }

            @Override
            public void onTextChanged( CharSequence text, int start, int before, int count )
            {

                String search = text.toString();
                             
                // The clear button shows only while there is text. buttonClearSearch is assigned
                // further down in this method, before any typing can fire this handler.
                if(search.length() == 0)
                {
                    buttonClearSearch.setVisibility(View.GONE);
                }
                else
                {
                    buttonClearSearch.setVisibility(View.VISIBLE);
                }
                
                // Every keystroke re-runs the full query. RequeryCursor reads the filter text from
                // editTextFilter itself, and changeCursor swaps in the new cursor and closes the
                // old one. When there is no adapter, nothing is redrawn.
                if(conversationsAdapter != null)
                {                   
                    RequeryCursor(false, search);
                    
                    conversationsAdapter.changeCursor(conversatsionsCursor);
                    conversationsAdapter.notifyDataSetChanged();
                }
                
                
            }
       });
        
        
        
        toggleButtonGroup =  (ToggleButton) view.findViewById(R.id.toggleButtonGroup);
        toggleButtonGroup.setOnClickListener(new OnClickListener()
        {

            @Override
            public void onClick( View v )
            {
                // The checked state goes to UpdateScreen as groupsOnly. That restricts the query
                // to the user's own chats that have a PrettyName.
                ToggleGroupFilter();
            }
            
        });
        
        buttonClearSearch = (Button) view.findViewById(R.id.buttonClearSearch);
        buttonClearSearch.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                // Setting empty text fires onTextChanged, which hides this button and reloads the
                // unfiltered list.
                editTextFilter.setText("");
            }
        });
        

        
        buttonCancelSearch = (Button) view.findViewById(R.id.buttonCancelSearch);
        buttonCancelSearch.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                // The text is cleared first so the list becomes unfiltered, then the bar and
                // keyboard are hidden.
                editTextFilter.setText("");
                ToggleShowSearch();     
            }
            
        });

        floatingMenu.getButtonOptionQuickMessage().setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                MainActivity.ShowQuickMessageActivity(null);  
            }
        });

        floatingMenu.getButtonOptionQuickVoicemail().setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
               MainActivity.ShowQuickVoicemailActivity(MainActivity.instance, true);    
            }
        });

        floatingMenu.getButtonOptionQuickVideo().setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
               MainActivity.ShowQuickContactChoosterActivity("captureVideo", null);  
            }
        });

        floatingMenu.getButtonOptionQuickCamera().setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
              MainActivity.ShowQuickContactChoosterActivity("takePicture", null);  
            }
        });

        relativeLayoutNoConversations.setOnClickListener(new OnClickListener()
        {
            
            @Override
            public void onClick( View v )
            {
               MainActivity.SetCurrentTab(2);
  
            }
        });

        // The last flag passed for the floating-menu permissions is true only when
        // MessagesActivity has no current group id (null, empty or -1).
        MessagingMenuHelper.EnactQuickPermissions(view, floatingMenu, (Strings.isNullOrEmpty(MessagesActivity.groupId) || MessagesActivity.groupId.equals("-1")));
        
        long endTime = System.currentTimeMillis();
        Session.logMessage(logTag, "onCreateView() total execution time: " + ( endTime - startTime ) + "ms");
        
        return view;
    }

    protected void HideSMSOnlyFeatures()
    {
        // Only the floating menu is hidden in SMS-only builds. onResume calls this after
        // rebuilding the menu.
        if(Session.isSMSOnlyApp)
        {
            linearLayoutQuickFloatingMenu.setVisibility(View.GONE);
        }
        
    }


    public void ShowGroups()
    {
        Intent contactsCheckboxIntent = new Intent(getActivity(), com.peltadex.android.horizoncalllibrary.layout.CreateGroupActivity.class);
        startActivity(contactsCheckboxIntent);
    }


    protected void ShowDeleteAll()
    {
        // Confirm in AlertDialogDelete deletes every conversation, refreshes the list and closes
        // the settings panel.
        AlertDialogDelete dialogDelete = new AlertDialogDelete(MainActivity.instance, MainActivity.Text_Delete_All_Conversations, MainActivity.Text_Delete_All_Conversations_Confirm);
        dialogDelete.Show();      
    }

    protected void ShowMarkAllAsRead()
    {
        // Marks everything read in storage, then requeries so the unread styling and the badge
        // update.
        Session.MarkAllConversationsAsRead();
        MessageConversationsFragment.UpdateScreen();    
    }

    /**
     * Builds a three-item menu. alertDialogConversations is assigned before Show, and each item's
     * handler cancels it after acting, so the field must point at this menu while it is open.
     */
    protected static void ShowConversationOptions()
    {
        ButtonMenuItem optionDelete = new ButtonMenuItem(MainActivity.instance, MainActivity.Text_Delete_All_Conversations);
        ButtonMenuItem optionMarkRead = new ButtonMenuItem(MainActivity.instance, MainActivity.Text_Mark_All_As_Read);
        ButtonMenuItem optionSearch = new ButtonMenuItem(MainActivity.instance, MainActivity.Text_Search);

        
        optionDelete.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
  
                AlertDialogDelete dialogDelete = new AlertDialogDelete(MainActivity.instance, MainActivity.Text_Delete_All_Conversations, MainActivity.Text_Delete_All_Conversations_Confirm);
                dialogDelete.Show();
                
                alertDialogConversations.Cancel();
                
            }
            
        });

        
        optionMarkRead.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                Session.MarkAllConversationsAsRead();
                MessageConversationsFragment.UpdateScreen();
                
                alertDialogConversations.Cancel();
                
            }
            
        });


        optionSearch.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                ToggleShowSearch();
                alertDialogConversations.Cancel();
            }
            
        });

        
        ArrayList<ButtonMenuItem> options = new ArrayList<ButtonMenuItem>();
        options.add(optionDelete);
        options.add(optionMarkRead);
        options.add(optionSearch);

        alertDialogConversations = new AlertDialogMenu(MainActivity.instance, "", options);
        alertDialogConversations.Show();
    }


    
    protected void HideSearchBarIfVisible()
    {
        // The toggle is unchecked even when the bar was already hidden, so it never keeps a stale
        // checked state.
        if(IsSearchVisible())
        {
            ToggleShowSearch();
        }
        
        toggleButtonSearch.setChecked(false);
    }
    
    public static void HideIconsDuringSearch()
    {
        buttonAddGroup.setVisibility(View.GONE);
        toggleButtonGroup.setVisibility(View.GONE);
    }
    
    public static void ShowIconsAfterSearch()
    {
        buttonAddGroup.setVisibility(View.VISIBLE);
        toggleButtonGroup.setVisibility(View.VISIBLE);
    }
    
    public static boolean IsSearchVisible()
    {
        // VISIBLE and INVISIBLE both count as showing. Only GONE, or a filter layout that does not
        // exist yet, counts as hidden.
        return ( (linearLayoutFilter != null) && (linearLayoutFilter.getVisibility() != View.GONE))?true:false;
    }
    
  
    protected static void ToggleGroupFilter()
    {
        // A null toggle, before onCreateView has run, falls back to the full list.
        UpdateScreen(toggleButtonGroup==null?false:toggleButtonGroup.isChecked());
    }
    

    
    protected static void ShowKeyboard()
    {
        // Forces the keyboard up for the filter field and hides the tabs; HideKeyboard undoes
        // both. Both helpers need activity from onCreate and do nothing while editTextFilter is
        // null.
        if(editTextFilter != null)
        {
            InputMethodManager inputMethodManager  = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.toggleSoftInputFromWindow(editTextFilter.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
            
            MainActivity.HideTabs();
        }
    }

    protected static void HideKeyboard()
    {
        if(editTextFilter != null)
        {
            InputMethodManager manager = (InputMethodManager)  activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            manager.hideSoftInputFromWindow(editTextFilter.getWindowToken(), 0);
            
            MainActivity.ShowTabs();
        }
    }
  
    
    protected static void HideSettings()
    {   
        MainActivity.AnimateHideSettings(toggleButtonSettings, linearLayoutOptions, textViewTitle);
    }
    
    protected static void ShowSettings()
    {
        MainActivity.AnimateShowSettings(toggleButtonSettings, linearLayoutOptions, textViewTitle);
    }

    protected static void ToggleShowSettings()
    {
    
        // Nothing happens until onCreateView has set the panel. VISIBLE means it is shown; any
        // other state opens it.
        if(linearLayoutOptions != null)
        {
            if(linearLayoutOptions.getVisibility() == View.VISIBLE)
            {
                HideSettings();
            }
            else
            {  
                ShowSettings();
            }
        }
        
    }
    

    /**
     * Returns the new state. It is true when the bar was hidden and is now shown with focus and
     * keyboard. It is false when the bar was showing and is now gone, with the keyboard hidden
     * before the layouts.
     */
    public static boolean ToggleShowSearch()
    {
        boolean visible = false;
        
        if(!IsSearchVisible())
        {
            linearLayoutSearch.setVisibility(View.VISIBLE);
            linearLayoutFilter.setVisibility(View.VISIBLE);
            editTextFilter.requestFocus();
            visible  = true;
            
            ShowKeyboard();
        }
        else
        {
            HideKeyboard();
            linearLayoutSearch.setVisibility(View.GONE);
            linearLayoutFilter.setVisibility(View.GONE);
            visible  = false;
        }
        
        return visible;
    }
    
    public static void ClearSearch()
    {
        // Goes through the text watcher, so the list reloads unfiltered.
        editTextFilter.setText("");
    }
    
    public void ClickOptionMessage(View v)
    {
        AddContact(v);
      
    }


    protected void AddContact(View v)
    {
        // Acts only outside a call. It flags contacts as changed, then opens the system
        // insert-contact screen if some app handles it; otherwise nothing opens. The result comes
        // back with PICK_CONTACT_CODE.
        if (!Session.IsCallInProgress())
        {
            Session.contactsChanged = true;
        
            Intent intent = new Intent(android.content.Intent.ACTION_INSERT);
            intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
            
            if(MainActivity.CanHandleIntent(intent))
            {
                startActivityForResult(intent, Session.PICK_CONTACT_CODE);
            }
            
        }
    }
   

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // The static activity reference is refreshed on every create, so the static helpers use
        // the live activity.
        activity = this.getActivity();
        
        if (defaultContact == null)
        {
            defaultContact = Session.createRoundedBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.default_avatar));
        }
        if (defaultGroup == null)
        {
            defaultGroup = Session.createRoundedBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.default_group_avatar));
        }
        if (defaultContactEmail == null)
        {
            defaultContactEmail = Session.createRoundedBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.default_avatar_email));
        }
        if (appIcon == null)
        {
            appIcon = Session.createRoundedBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_app_user));
        }
        
        // Re-read on each create so the labels follow the current resources.
        Text_Delete_Conversation = this.getResources().getString(R.string.Text_Delete_Conversation);
        Text_Delete = this.getResources().getString(R.string.Text_Delete);
        Text_Cancel = this.getResources().getString(R.string.Text_Cancel);
        Text_Call = this.getResources().getString(R.string.Text_Call);

    }

    protected void FilterConversations()
    {
        ReadConversations();
    } 
    
    
    protected void RemoveTemporaryConversation()
    {
        // The conversation stored under the number 00 is deleted whenever an id above -1 comes
        // back for it.
        long tempConversation = Session.GetConversationId("00");
        
        if(tempConversation > -1)
        {
            Session.DeleteConversationFromDb(tempConversation);
        }
    }

    @Override
    public void onResume() 
    {
        long startTime = System.currentTimeMillis();
        
        super.onResume();
        
        
        // Either the view or the server user info may be missing; the count is shown only when
        // both exist.
        if(textViewNewMessages != null  && ServerHub.userInfo != null)
        {
            textViewNewMessages.setText("" + ServerHub.userInfo.GetMessageCount());
        }

        
        MainActivity.UpdateUnreadMessagesBadge();
        
        // Audio setup for voicemail playback. On models where ChangeVoIPProfile is true, the mode
        // switches to in-call, and onStop sets it back to normal. The volume keys then control the
        // voice-call stream while this screen is up.
        audioManager = (AudioManager) Session.getContext().getSystemService(Context.AUDIO_SERVICE);
        

        if(audioManager != null) 
        {
            if(PhoneModel.ChangeVoIPProfile())
            {
                audioManager.setMode(AudioManager.MODE_IN_CALL);
            }
        }
        
        Session.ActivateBluetooth(audioManager);
        
        activity.setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);       

        // Runs before the load, so the removed conversation never appears in the new list.
        RemoveTemporaryConversation();
        
        // Rebuilds the cursor and adapter. Any filter text still in editTextFilter continues to
        // apply.
        FilterConversations();
        
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        
        
        // getView() returns the tree from onCreateView, which always runs before onResume.
        View currentView = getView();
        
        linearLayoutQuickFloatingMenu = (LinearLayout) currentView.findViewById(R.id.linearLayoutQuickFloatingMenu);
        QuickFloatingMenu floatingMenu = new QuickFloatingMenu(getActivity(), currentView, linearLayoutQuickFloatingMenu);
        floatingMenu.ConfigureMenu(true, true, true, true);
        
        MessagingMenuHelper.EnactQuickPermissions(currentView, floatingMenu, true);
        
        HideSMSOnlyFeatures();
        
        long endTime = System.currentTimeMillis();
        Session.logMessage(logTag, "onResume() total execution time: " + ( endTime - startTime ) + "ms");
    }

    
    @Override
    public void onStop()
    {

        // The cursor and adapter are shared: once a newer list has taken them (the tab tapped
        // again), they are that list's to close.
        if(conversatsionsCursor!= null && instance == this)
        {
            conversatsionsCursor.close();
        }
        
        // Undoes onResume's Bluetooth and audio-mode changes, using the audioManager fetched in
        // onResume.
        Session.DeactivateBluetooth(audioManager);
        
        if(PhoneModel.ChangeVoIPProfile())
        {
            audioManager.setMode(AudioManager.MODE_NORMAL);
        }
        

        // Only the owning instance clears the adapter, so a newer list keeps working. UpdateScreen
        // and the text watcher skip the requery while the adapter is null.
        if(instance == this)
        {
            conversationsAdapter = null;
        }
        
        super.onStop();

        
    }
      
    
    /**
     * Ignores its arguments and always shows the login error. Calls made inside
     * ConversationsAdapter go to the adapter's own private ShowContact instead.
     */
    public void ShowContact(String id, String username)
    {  
        ShowMessageWithOk(MainActivity.Error_Login);
    }


    public static void UpdateScreen()
    {
        UpdateScreen(false);
    }

    /**
     * Requeries and swaps the cursor only when a list adapter exists. The unread badge updates
     * whenever an instance exists. Filter text still in the box applies, because RequeryCursor
     * reads it directly. Errors are logged, not thrown.
     */
    private static void UpdateScreen(boolean groupsOnly)
    {
        try
        {
            if(instance != null)
            {
                if (conversationsAdapter != null)
                {           
                    RequeryCursor(groupsOnly, NO_SEARCH_REULTS);
         
                    conversationsAdapter.changeCursor(conversatsionsCursor);
                    conversationsAdapter.notifyDataSetChanged();
                }
         
                MainActivity.UpdateUnreadMessagesBadge();
            }
        }
        catch(Exception ex)
        {
            Session.logMessage(logTag, "Exception updating screen", ex);
        }
        

    }


    /**
     * Returns true only when it stopped a running player. PlayVoicemail uses that result to treat
     * a tap during playback as a stop.
     */
    public static boolean CancelCurrentOnTouch()
    {
        
        boolean result = false;
        
        if(player != null)
        {
            if(player.IsRunning())
            {
                player.Stop();
                result = true;
            }
        }
        
        return result;
      
    }


    /**
     * A tap while something is playing only stops it and refreshes the list; otherwise a new
     * player starts. Direction 0 takes the file from the inbox folder, direction 1 from the outbox
     * folder, and any other value uses the bare file path. The current speakerphone state is
     * passed in. Failures are logged and shown as a playback error.
     */
    public void PlayVoicemail(int rowID, int groupID, int messageID, int direction, boolean isNew, int status, String filepath)
    {
        
        try
        {
            if(!CancelCurrentOnTouch())
            {
                
                if(activity != null)
                {
                    
                    boolean loudspeakerOn = audioManager.isSpeakerphoneOn();
                    
                    
                    String voicemailDirectory = "";
                    
                    if(direction == 0)
                    {
                        voicemailDirectory = FileSystem.GetUserVoicemailInboxDir();
                    }
                    else if (direction == 1)
                    {
                        voicemailDirectory = FileSystem.GetUserVoicemailOutboxDir();
                    }
    
                    player =  new VoicemailPlayerConversations( rowID,
                                        groupID,
                                        messageID,
                                        direction, 
                                        isNew, 
                                        status, 
                                        voicemailDirectory + filepath,
                                        loudspeakerOn );
                    player.Execute(new VoicemailStatus[]
                    {
                    } );
                    
                    
                }
                
            }
            else
            {
                UpdateScreen();
            }
        }
        catch(Exception ex)
        {
            Session.logMessage(logTag, "PlayVoicemail Exception", ex);
            MainActivity.ShowMessageError(activity, AppStrings.Error_Playback);
        }
       
    }
    
    /**
     * Finds every group with a message containing the text, case-insensitively, through a bound
     * LIKE parameter. For groups 3 and 7 the result is " (GroupID=3 OR GroupID=7) AND ", ready to
     * prefix the next condition. No matches give NO_SEARCH_REULTS. Because the result ends in AND,
     * another condition must follow it.
     */
    protected static String SearchConversations(String search)
    {
        appDb = AppDb.getInstance();
        db = appDb.getWritableDatabase();
        

        String filterMessages = "SELECT DISTINCT GroupID FROM Messages WHERE lower(Message) LIKE lower(?)";
        
        Cursor filterCursor = db.rawQuery(filterMessages, new String[] { "%" + search + "%" });
        
        String searchFilter = " (";
        
        int count = filterCursor.getCount();
        
        if(count == 0)
        {
            searchFilter = NO_SEARCH_REULTS;
        }
        else
        { 
            int index = 0;
            while(index < count)
            {
                // Starting before the first row, moveToNext walks exactly count rows.
                filterCursor.moveToNext();
                int groupId = filterCursor.getInt(0);
                searchFilter += "GroupID=" + groupId;
                

                // The last id closes the bracket; every earlier id is joined to the next with OR.
                if(index == count-1)
                {
                    searchFilter += ") AND ";
                }
                else
                {
                    searchFilter += " OR ";
                }
                
                ++index;
                
            }
        }
        
        
        filterCursor.close();
        return searchFilter;
    }

    /**
     * Builds and runs the list query and stores the cursor in conversatsionsCursor. All three
     * branches select the same 18 columns in the same order: chat fields 0-7, group _id at 8,
     * group Number at 9, the newest-message subqueries at 10-16, and PrettyName at 17. All sort
     * newest chat first. bindGroupView reads the columns by index, so any change must keep that
     * order. The branch depends on groupsOnly and on the text in editTextFilter.
     */
    protected static void RequeryCursor(boolean groupsOnly, String searchFilter)
    {
        appDb = AppDb.getInstance();
        db = appDb.getWritableDatabase();

        String query;
        String search = editTextFilter.getText().toString();
        
        if(groupsOnly)
        {
            // The user's own Users row is found by matching Number against the UserExt preference.
            // This branch keeps only that user's chats that have a non-empty PrettyName.
            String selectId = "SELECT _id FROM Users WHERE Number=" + Preferences.getLong(Preference.UserExt); 
            query = "SELECT " + AppDb.GetTableColumn("Chats", "UserID") + ", " + AppDb.GetTableColumn("Chats", "GroupID") + ", " + AppDb.GetTableColumn("Chats", "Date") + ", " +
                    AppDb.GetTableColumn("Chats", "NewTextMessages") + ", " + AppDb.GetTableColumn("Chats", "NewVoicemails") + ", " + AppDb.GetTableColumn("Chats", "UnsentMessages") + ", " +
                    AppDb.GetTableColumn("Chats", "UseSMS") + ", " + AppDb.GetTableColumn("Chats", "FromLabel") + ", " + AppDb.GetTableColumn("Groups", "_id") + ", " + AppDb.GetTableColumn("Groups", "Number") + ", " +
                    MessageSelects + 
                    AppDb.GetTableColumn("Chats", "PrettyName") + " " +
                    "FROM Chats, Groups WHERE " + 
                    AppDb.GetTableColumn("Chats", "UserID") + " IN (" + selectId + ") AND " +
                    AppDb.GetTableColumn("Chats", "PrettyName") + "!='' AND " +
                    AppDb.GetTableColumn("Chats", "GroupID") + "=" + AppDb.GetTableColumn("Groups", "_id") + " " +
                    "ORDER BY " + AppDb.GetTableColumn("Chats", "Date") + " DESC;"; 
                        
        }
        else if (search!=null && search.equalsIgnoreCase(""))
        {
            // With empty filter text, every chat is joined to its group, with no user restriction.
            String selectId = "SELECT _id FROM Users WHERE Number=" + Preferences.getLong(Preference.UserExt); 
            query = "SELECT " + AppDb.GetTableColumn("Chats", "UserID") + ", " + AppDb.GetTableColumn("Chats", "GroupID") + ", " + AppDb.GetTableColumn("Chats", "Date") + ", " +
                           AppDb.GetTableColumn("Chats", "NewTextMessages") + ", " + AppDb.GetTableColumn("Chats", "NewVoicemails") + ", " + AppDb.GetTableColumn("Chats", "UnsentMessages") + ", " +
                           AppDb.GetTableColumn("Chats", "UseSMS") + ", " + AppDb.GetTableColumn("Chats", "FromLabel") + ", " + AppDb.GetTableColumn("Groups", "_id") + ", " + AppDb.GetTableColumn("Groups", "Number") + ", " +
                           MessageSelects + 
                           AppDb.GetTableColumn("Chats", "PrettyName") + " " +
                           "FROM Chats, Groups WHERE " + 
                           AppDb.GetTableColumn("Chats", "GroupID") + "=" + AppDb.GetTableColumn("Groups", "_id") + " " +
                           "ORDER BY " + AppDb.GetTableColumn("Chats", "Date") + " DESC;";             
        }
        else
        {
            // With non-empty filter text, the prefix from SearchConversations narrows the list to
            // matching groups, and chats are limited to the user's own.
            String searchResults = SearchConversations(search);        
            String selectId = "SELECT _id FROM Users WHERE Number=" + Preferences.getLong(Preference.UserExt); 
            query = "SELECT " + AppDb.GetTableColumn("Chats", "UserID") + ", " + AppDb.GetTableColumn("Chats", "GroupID") + ", " + AppDb.GetTableColumn("Chats", "Date") + ", " +
                AppDb.GetTableColumn("Chats", "NewTextMessages") + ", " + AppDb.GetTableColumn("Chats", "NewVoicemails") + ", " + AppDb.GetTableColumn("Chats", "UnsentMessages") + ", " +
                AppDb.GetTableColumn("Chats", "UseSMS") + ", " + AppDb.GetTableColumn("Chats", "FromLabel") + ", " + AppDb.GetTableColumn("Groups", "_id") + ", " + AppDb.GetTableColumn("Groups", "Number") + ", " +
                MessageSelects + 
                AppDb.GetTableColumn("Chats", "PrettyName") + " " +
                "FROM Chats, Groups WHERE " + 
                searchResults + 
                AppDb.GetTableColumn("Chats", "UserID") + " IN (" + selectId + ") AND " +
                AppDb.GetTableColumn("Chats", "GroupID") + "=" + AppDb.GetTableColumn("Groups", "_id") + " " +
                "ORDER BY " + AppDb.GetTableColumn("Chats", "Date") + " DESC;"; 
        }
        

        // The previous cursor is not closed here. changeCursor closes it for the text watcher and
        // UpdateScreen, and ReadConversations closes it before calling this.
        conversatsionsCursor = db.rawQuery(query, null);
    }

    protected void ReadConversations()
    {
        ReadConversations(false);
    } 
    

    /**
     * Full reload: detaches the adapter, closes the old cursor, requeries, then either builds a
     * new adapter or shows an empty state. Exceptions are logged and leave the list as it was
     * after the detach.
     */
    protected void ReadConversations(boolean groupsOnly)
    {
        long startTime = System.currentTimeMillis();
 
        try
        {   
            String searchFilter = NO_SEARCH_REULTS;
 
            // Detaching first means the list never draws from the cursor that is about to close.
            listViewConversations.setAdapter((BaseExpandableListAdapter) null);
            if(conversatsionsCursor != null && !conversatsionsCursor.isClosed())
            {
                conversatsionsCursor.close();
            }
            
            RequeryCursor(groupsOnly, searchFilter);

          
            if (( conversatsionsCursor != null ) && ( conversatsionsCursor.getCount() > 0 ))
            {

                // When rows were found, the list is shown and both empty-state views are hidden.
                listViewConversations.setVisibility(View.VISIBLE);
                relativeLayoutNoConversations.setVisibility(View.GONE);
                textViewNoSearchResults.setVisibility(View.GONE);
                
                // A fresh adapter is made for each load. The static field lets UpdateScreen and
                // the text watcher swap its cursor later.
                conversationsAdapter = new ConversationsAdapter(activity, conversatsionsCursor);
                
                listViewConversations.setAdapter(conversationsAdapter);
                // Keeps a single row expanded: expanding a different group collapses the previous
                // one. previousGroup belongs to each listener, so every reload starts again from
                // -1.
                listViewConversations.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener()
                {
                      int previousGroup = -1;
                      
                       @Override
                        public void onGroupExpand(int groupPosition)
                        {
                          if(previousGroup != groupPosition)
                          {
                              listViewConversations.collapseGroup(previousGroup);
                          }
                          
                          previousGroup = groupPosition;
                          
                        }
                });
            }
            else
            {
                listViewConversations.setVisibility(View.GONE);
                
                // Total number of chats, ignoring the filter. searchFilter stays NO_SEARCH_REULTS
                // here, so the choice depends only on this count. With filter text that matches
                // nothing but 5 chats stored, the no-search-results text shows. With 0 chats, the
                // empty-conversations layout shows.
                int numberOfConversations = GetNumberOfConversations();
                
                if(( searchFilter.equalsIgnoreCase(NO_SEARCH_REULTS)) && (numberOfConversations != 0))
                {
                    relativeLayoutNoConversations.setVisibility(View.GONE);
                    textViewNoSearchResults.setVisibility(View.VISIBLE);
                }
                else
                {  
                    relativeLayoutNoConversations.setVisibility(View.VISIBLE);
                    textViewNoSearchResults.setVisibility(View.GONE);
                }
  
            }
            
        }
        catch(Exception ex)
        {
            Session.logMessage(logTag, "Messages Table error!", ex);
        }
        
        long endTime = System.currentTimeMillis();
        Session.logMessage(logTag, "Adapter total execution time: " + ( endTime - startTime ) + "ms");
    }

    /**
     * Uses the static db set by RequeryCursor, so it must be called after a query has run.
     */
    protected static int GetNumberOfConversations()
    {
        Cursor conversationCursor  = db.rawQuery("SELECT Count(*) FROM Chats", null);
        conversationCursor.moveToFirst();

        int count = conversationCursor.getInt(0);
        conversationCursor.close();

        return count;
    }

    
    /**
     * Two-level adapter over the shared cursor. Each group row is one chat from RequeryCursor, and
     * getChildrenCursor supplies a one-row cursor whose child view holds that chat's action
     * buttons. The bind methods capture row values into click handlers, which call back into the
     * fragment's static refresh methods.
     */
    public class ConversationsAdapter extends CursorTreeAdapter
    {

        /**
         * longFormat and shortFormat get the default time zone in the constructor. FormatDate uses
         * simpleDateFormatter, whose pattern matches the stored yyyy-MM-dd HH-mm-ss text.
         */
        final protected SimpleDateFormat longFormat = new SimpleDateFormat("dd/MM", Locale.getDefault());
        final protected SimpleDateFormat shortFormat = new SimpleDateFormat("H:mm", Locale.getDefault());
        final protected TimeZone defaultTimezone = TimeZone.getDefault();
        final protected Locale defaultLocale = Locale.getDefault();
        final protected SimpleDateFormat simpleDateFormatter = new SimpleDateFormat( "yyyy-MM-dd HH-mm-ss", defaultLocale);
        /**
         * isToday reuses calendarDate. today is fixed when the adapter is built, so rows are
         * compared against the day of the last reload.
         */
        Calendar calendarDate = Calendar.getInstance();
        Calendar today = Calendar.getInstance();
        
        protected class AlertDialogMenuConversations extends AlertDialogMenu
        {
            public AlertDialogMenuConversations(Activity activity, String title, ArrayList<ButtonMenuItem> options )
            {
                super(activity, title, options);
            }
            
        }

        
        /**
         * Loaded once per adapter and shared by the notification buttons of all child rows.
         */
        protected Drawable drawableNotificationsOn;
        protected Drawable drawableNotificationsOff;

        protected AlertDialogMenuConversations alertDialogMenuConversations;

        protected LayoutInflater layoutInflater;
        
        public ConversationsAdapter(Context context, Cursor cursor)
        {
            super(cursor, context);

            layoutInflater = LayoutInflater.from(context);
            
            shortFormat.setTimeZone(defaultTimezone);
            longFormat.setTimeZone(defaultTimezone);
            
            drawableNotificationsOn = getResources().getDrawable(R.drawable.notifications_on);
            drawableNotificationsOff = getResources().getDrawable(R.drawable.notifications_off);
              
        }
        
        
        /**
         * Opens the contact screen with the id and name as extras; failures are logged.
         */
        private void ShowContact(String id, String username)
        {
            try
            {
                Bundle b = new Bundle();
                b.putString("ARG_CONTACT_ID", id);
                b.putString("ARG_CONTACT_NAME", username);
                Intent intent = new Intent(MainActivity.getInstance(), ViewContactActivity.class);
                intent.putExtras(b);
                startActivity(intent);
            }
            catch(Exception ex)
            {
                Session.logMessage(logTag, "Error Selecting Contact", ex);
            }
        }
    
        

        
        /**
         * Builds the child cursor for one chat. The group row's _id column is used as
         * Chats.GroupID and joined to Groups with LIMIT 1, so each chat has at most one child. The
         * columns are chat _id, group _id, chat GroupID and group Number; bindChildView reads
         * indexes 2 and 3.
         */
        @Override
        protected Cursor getChildrenCursor(Cursor groupCursor)
        {

            int idColumn = groupCursor.getColumnIndex("_id");
            String id = groupCursor.getString(idColumn);
           
            AppDb db = AppDb.getInstance();
            
            Cursor childCursor = db.getReadableDatabase().rawQuery("SELECT " + AppDb.GetTableColumn("Chats", "_id") + ", " + AppDb.GetTableColumn("Groups", "_id") + ", " + AppDb.GetTableColumn("Chats", "GroupID") + ", " + AppDb.GetTableColumn("Groups", "Number") + " FROM Chats, Groups WHERE " + AppDb.GetTableColumn("Chats", "GroupID") + "=" + id + " AND " + AppDb.GetTableColumn("Chats", "GroupID") + "=" + AppDb.GetTableColumn("Groups", "_id") + " LIMIT 1", null);

            return childCursor;
        }
        
        
        @Override
        protected View newChildView(Context context, Cursor cursor, boolean isLastChild, final ViewGroup parent)
        {

            // Inflates with the fragment's inflater from onCreateView. The holder fills only its
            // four button fields.
            View view = inflater.inflate(R.layout.message_conversations_options_listitem, parent, false);
            
     
            ViewHolder viewHolder = new ViewHolder();

            viewHolder.buttonViewContact = (Button) view.findViewById(R.id.buttonViewContact);
            viewHolder.buttonDelete = (Button) view.findViewById(R.id.buttonDelete);
            viewHolder.buttonDisableNotifications = (Button) view.findViewById(R.id.buttonDisableNotifications);
            viewHolder.buttonCall = (Button) view.findViewById(R.id.buttonCall);
            
            view.setTag(viewHolder);
            
            return view;
            
        }
        
        @Override
        protected void bindChildView(View view, Context context, Cursor cursor, boolean isLastChild)
        {
      
            
            
            // Always binds the first row, since the child cursor has at most one. An empty cursor
            // leaves the view as it was.
            if (cursor.moveToFirst())
            {
                final ViewHolder viewHolder = (ViewHolder) view.getTag();

                cursor.getLong(0);
                cursor.getLong(1);
                // The conversation to delete is identified by Chats.GroupID
                final long id = cursor.getLong(2);
                final String number = cursor.getString(3);

                final long contactId = Session.GetContactIdFromPhoneNumber(number);
          
                // A group chat has no single contact, so the view and call buttons are hidden.
                // Visibility is set both ways because views are reused.
                if(GroupTextMessage.IsGroupMessage(number))
                {
                    viewHolder.buttonViewContact.setVisibility(View.GONE);
                    viewHolder.buttonCall.setVisibility(View.GONE);                    
                }
                else
                {
                    viewHolder.buttonViewContact.setVisibility(View.VISIBLE);
                    viewHolder.buttonCall.setVisibility(View.VISIBLE);               
                }

                viewHolder.buttonViewContact.setOnClickListener(new OnClickListener()
                {
                    @Override
                    public void onClick( View v )
                    {
                            // The name is looked up at tap time. If it is blank after
                            // ReplaceInvalidDigits and a contact id exists, the contact opens
                            // through the adapter's ShowContact. In every other case the name goes
                            // to SaveContact.
                            String displayName = Session.GetNameFromPhoneNumber(number,false);
                                                        
                            if(Strings.isNullOrEmpty(Session.ReplaceInvalidDigits(displayName)))
                            {
                                    if(contactId > -1)
                                    {
                                        ShowContact(String.valueOf(contactId), displayName);
                                    }
                                    else
                                    {
                                        //Add contact
                                        MessagesActivity.SaveContact(displayName, MainActivity.instance);
                                    }
                                            
                            }
                            else
                            {
                                //Add contact
                                MessagesActivity.SaveContact(displayName, MainActivity.instance);
                            }
                    }
                });
                
                
                viewHolder.buttonDelete.setOnClickListener(new OnClickListener()
                {
                    @Override
                    public void onClick( View v )
                    {
    
                        // Deletes by Chats.GroupID and refreshes only when the delete reports
                        // success.
                        if(Session.DeleteConversationFromDb(id))
                        {
                            UpdateScreen();
                        }
                    
                    }
                });
 
              
                boolean isGroup = GroupTextMessage.IsGroupMessage(number);
                    
                // The initial icon comes from the stored preference. Below API 16 the button keeps
                // its layout background, because setBackground needs API 16.
                boolean notificationsEnabled = GetNotifications(isGroup, String.valueOf(Session.GetConversationId(number)), number);
                    
                if(notificationsEnabled)
                {
                    if(Build.VERSION.SDK_INT >= 16)
                    {
                        viewHolder.buttonDisableNotifications.setBackgroundResource(0);
                        viewHolder.buttonDisableNotifications.setBackground(drawableNotificationsOn);
                    }
                }
                else
                {
                    if(Build.VERSION.SDK_INT >= 16)
                    {
                        viewHolder.buttonDisableNotifications.setBackgroundResource(0);
                        viewHolder.buttonDisableNotifications.setBackground(drawableNotificationsOff);
                    }
                }
                    
                viewHolder.buttonDisableNotifications.setOnClickListener(new OnClickListener()
                {

                    @Override
                    public void onClick( View v )
                    { 
                        boolean isGroup = GroupTextMessage.IsGroupMessage(number);
                        long groupID = Session.GetConversationId(number);
                        // Flips the stored preference, sets the icon from the new value on API 16
                        // and up, then requeries the list.
                        boolean notificationsEnabled = ToggleNotifications(isGroup, String.valueOf(groupID), number);
                        
                        if(Build.VERSION.SDK_INT >= 16)
                        {
                            if(notificationsEnabled)
                            {
                                v.setBackgroundResource(0);
                                v.setBackground(drawableNotificationsOn);
                            }
                            else
                            {
                                v.setBackgroundResource(0);
                                v.setBackground(drawableNotificationsOff);
                            }
                        }
                            
                        UpdateScreen();
                    }
                    
                });
 
                
                viewHolder.buttonCall.setOnClickListener(new OnClickListener()
                {
                       @Override
                       public void onClick( View v )
                       {           
                           MakeCall(number);
                       }
                });
                
                if(Session.isSMSOnlyApp)
                {
                    // The notifications control is hidden in SMS-only builds.
                    viewHolder.buttonDisableNotifications.setVisibility(View.GONE);
                }
                
            }
                
            
        }
        
               /**
                * Dials straight away unless the country-code prompt takes over. Unlike
                * CallContact, it does not run the credit check.
                */
               public void MakeCall(String phoneNumber)
               {
                   
                   if(!PromptForCountryCode(phoneNumber))
                   {
                       MainActivity.CreateCall(MainActivity.getInstance(), phoneNumber, true);
                       
                       MainActivity.ShowTabs();
                   }
               }

        /**
         * The preference key depends only on userext, the chat number; the group arguments do not
         * change it. For number 123 the key is NotificationsEnabled123.
         */
        protected boolean GetNotifications(boolean isGroupMessage, String groupId, String userext)
        {
            String key = "NotificationsEnabled" + userext;
            boolean notificationsEnabledForConversation = Preferences.getBoolean(key);
                
            return notificationsEnabledForConversation;
        }
        

        /**
         * Stores and returns the negated value: a stored false becomes true, and true is returned.
         */
        protected boolean ToggleNotifications(boolean isGroupMessage, String groupId, String userext)
        {
            String key = "NotificationsEnabled" + userext;
            boolean notificationsEnabledForConversation = Preferences.getBoolean(key);
            Preferences.setBoolean(key, !notificationsEnabledForConversation);
                
            return( notificationsEnabledForConversation==true?false:true );
        }

        
        @Override
        protected View newGroupView(Context context, Cursor cursor, boolean isExpanded, ViewGroup parent)
        {
            
            // Group rows use their own layoutInflater. The holder fills the text, image and count
            // fields.
            View convertView = layoutInflater.inflate(R.layout.message_conversations_list_item, parent, false);
            
            ViewHolder viewHolder = new ViewHolder();

            viewHolder.textViewContactId = (TextView) convertView.findViewById(R.id.textViewContactId);
            viewHolder.textViewContactPhoneNumber = (TextView) convertView.findViewById(R.id.textViewContactPhoneNumber);
            viewHolder.textViewContactDisplayName = (TextView) convertView.findViewById(R.id.textViewContactDisplayName);

            viewHolder.textViewLastMessage = (TextView) convertView.findViewById(R.id.textViewLastMessage);
            viewHolder.progressBarPlayback = (ProgressBar) convertView.findViewById(R.id.progressBarPlayback);
    
            viewHolder.imageViewContact = (ImageView) convertView.findViewById(R.id.imageViewContact);
            viewHolder.imageViewShowOptions = (ImageView) convertView.findViewById(R.id.imageViewShowOptions);

    
            viewHolder.linearLayoutUnread = (LinearLayout) convertView.findViewById(R.id.linearLayoutUnread);
            viewHolder.linearLayoutUnsent = (LinearLayout) convertView.findViewById(R.id.linearLayoutUnsent);      
            viewHolder.textViewUnreadCount = (TextView) convertView.findViewById(R.id.textViewUnreadCount);
            viewHolder.textViewUnsentCount = (TextView) convertView.findViewById(R.id.textViewUnsentCount);
    
            viewHolder.textViewTimeStamp = (TextView) convertView.findViewById(R.id.textViewTimeStamp);
            

            convertView.setTag(viewHolder);
            
            return convertView;
        }
        

        /**
         * Binds one chat row from the columns RequeryCursor defines: 2 date, 3 and 4 new counts, 7
         * FromLabel, 8 group _id, 9 Number, 10 message, 11 type, 14 is-new, 17 PrettyName. The
         * final locals captured here feed the click handlers, so every bind installs fresh
         * listeners for the row's current data.
         */
        @Override
        protected void bindGroupView(View convertView, Context context, Cursor cursor, final boolean isExpanded)
        {
            long startTime = System.currentTimeMillis();

            // The name map is emptied on every row bind, so cached names do not carry over from
            // one bind to the next.
            Session.NumberNameMap.clear();
            
            final ViewHolder viewHolder = (ViewHolder) convertView.getTag();

            final int position = cursor.getPosition();
            
            String date = cursor.getString(2);
            
            
            //Unprocessed New Message Column
            int newTextMessages = cursor.getInt(3);
            
            int newVoicemails = cursor.getInt(4);
            String from = cursor.getString(7);
            
            final int conversationId = cursor.getInt(8);
            
            final String number = cursor.getString(9);
            String message = cursor.getString(10);
            final byte type = (byte) cursor.getInt(11);
            boolean isNew = Convert.IntToBoolean(cursor.getInt(14));
            
            String prettyName = cursor.getString(17);
            
            Bitmap defaultImage = defaultContact;
            
            
            // The placeholder depends on the kind of number: group, email address, or plain
            // contact.
            if (GroupTextMessage.IsGroupMessage(number))
            {
                defaultImage = defaultGroup;
            }
            else if (ViewContactActivity.isAnEmailAddress(number))
            {
                defaultImage = defaultContactEmail;
            }
            
            
            // The contact id is also stored in NumberIDMap for this number. In the checks below,
            // -1 counts as no contact.
            final long contactId = Session.GetContactIdFromPhoneNumber(number);
            
            Session.NumberIDMap.put(number, contactId);
            
            // Name order: PrettyName for a group, otherwise the cached name. A non-empty FromLabel
            // overrides both. If the name is still blank, the contact id's name is tried, then the
            // number's contact name (only when the id is above 1), then the raw number.
            String name;
            if (GroupTextMessage.IsGroupMessage(number))
            {
                name = prettyName;
            }
            else
            {
                name = Session.GetCachedName(number);
            }
            if (Strings.isNotNullAndNotEmpty(from))
            {
                name = from;
            }
            
            
            
            if (Strings.isNullOrWhitespace(name))
            {
                name = Session.GetNameFromContactID(contactId);
                if(contactId > 1 && Strings.isNullOrWhitespace(name))
                {
                    name = Session.GetNameFromPhoneNumber(number, false);
                }
                
                if(Strings.isNullOrWhitespace(name))
                {
                    name = number;
                }
            }


        
            // The photo loads asynchronously only for known contacts, numbers with a friendly
            // name, or groups. Everything else gets the placeholder chosen above.
            if(contactId > -1 || Strings.isNotNullAndNotEmpty(Session.findFriendlyName(number)) || GroupTextMessage.IsGroupMessage(number))
            {
                // Each bind gives the image view a new tag.
                viewHolder.imageViewContact.setTag("R" + new Random(System.currentTimeMillis() ));
                
                
                // The number's digits go to the loader. A number that will not parse leaves 0.
                long intNumber = 0;
                
                if(Strings.isNotNullAndNotEmpty(number))
                {                   
                    try
                    {
                        intNumber = Long.parseLong(Session.ReplaceInvalidDigits(number));
                    }
                    catch(Exception ex)
                    {
                        
                    }
                }
                
                // Numbers with this prefix show the app icon instead of a loaded photo. The
                // options arrow further down is hidden for them too.
                if(number.startsWith("009991"))
                {
                    viewHolder.imageViewContact.setImageBitmap(appIcon);
                }
                else
                {
                    BitmapLoaderTask bitmapTask = new BitmapLoaderTask(MessageConversationsFragment.activity, viewHolder.imageViewContact, defaultImage, intNumber);
                    bitmapTask.Execute(new Long[]{contactId});
                }
              
            }
            else
            {
                viewHolder.imageViewContact.setImageBitmap(defaultImage);
            }
            

            // A leading 00 becomes +, so 00123 shows as +123. Only the first occurrence, which is
            // the prefix, is replaced.
            if(name != null && name.startsWith("00"))
            {
                name = name.replaceFirst("00", "+");
            }

            final String contactName = name;
            
            viewHolder.textViewContactDisplayName.setText(name);
            viewHolder.textViewContactId.setText(String.valueOf(contactId));

            
            viewHolder.imageViewContact.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick( View v )
                {
                    // Taps on a group chat's photo do nothing. The contact id cache is cleared
                    // before a known contact opens; unknown numbers go to SaveContact.
                    if(!GroupTextMessage.IsGroupMessage(number))
                    {
                        if(contactId > -1)
                        {
                            Session.ClearContactIdCache();
                            ShowContact(String.valueOf(contactId), contactName);
                        }
                        else
                        {
                                //Add contact
                            MessagesActivity.SaveContact(contactName, MainActivity.instance);
                        }
                    }
                }
                
            });
                
            
            if(number.startsWith("009991") || ViewContactActivity.isAnEmailAddress(number))
            {
                viewHolder.imageViewShowOptions.setVisibility(View.GONE);
            }
            else
            {
                viewHolder.imageViewShowOptions.setVisibility(View.VISIBLE);

                viewHolder.imageViewShowOptions.setOnClickListener(new OnClickListener()
                    {

                        @Override
                        public void onClick( View v )
                        {
                            // Climbs four parents to reach the list. This depends on the view
                            // nesting in message_conversations_list_item; changing that layout
                            // breaks the cast. isExpanded is the state at bind time.
                            PatchedExpandableListView listView = (PatchedExpandableListView) v.getParent().getParent().getParent().getParent();
                            
                            if(!isExpanded)
                            {
                                listView.expandGroup(position);
                            }
                            else
                            {
                                listView.collapseGroup(position);
                            }
                        }
                
                    });
                
            }
 
            
            // Cleared first, so a reused row shows no text for any type not handled below.
            viewHolder.textViewLastMessage.setText("");
            viewHolder.textViewContactPhoneNumber.setText(number);
            
            viewHolder.textViewContactDisplayName.setText(name);
            
            viewHolder.textViewTimeStamp.setText(FormatDate(date));
  
            // Text-like types are shown as HTML, with newlines turned into <br/> so line breaks
            // survive Html.fromHtml. The bold set here is replaced by ShowMessageStatus, which
            // runs after every branch.
            if ((type == DataMessageSegmentType.Text.getProtocolValue())  ||
                (type == DataMessageSegmentType.Sms.getProtocolValue())  ||
                        (type == DataMessageSegmentType.EmailFrom.getProtocolValue())  ||
                        (type == DataMessageSegmentType.EmailTo.getProtocolValue())  ||
                    (type == DataMessageSegmentType.Sticker.getProtocolValue()) )
            {           
                if (message != null)
                {
                    message = message.replace("\n", "<br/>");
                    
                    Spanned sMessage = Html.fromHtml( message );
                    
                    viewHolder.textViewLastMessage.setText(sMessage);
                    viewHolder.textViewLastMessage.setTypeface(null, Typeface.BOLD);
                }
            }
            else if (type == DataMessageSegmentType.VoiceMail.getProtocolValue())
            {
                viewHolder.textViewLastMessage.setText(Convert.EncloseInSquareBrackets(AppStrings.Text_Voicemail));
            }
            else if (type == DataMessageSegmentType.Jpeg.getProtocolValue() ||
                     type == DataMessageSegmentType.Png.getProtocolValue() )
            {
                viewHolder.textViewLastMessage.setText(Convert.EncloseInSquareBrackets(AppStrings.TEXT_IMAGE));
            }
            else if (type ==DataMessageSegmentType.Mp4.getProtocolValue()) 
            {
                viewHolder.textViewLastMessage.setText(Convert.EncloseInSquareBrackets(AppStrings.TEXT_VIDEO));
            }
            else if (type == DataMessageSegmentType.Binary.getProtocolValue())
            {
                viewHolder.textViewLastMessage.setText(Convert.EncloseInSquareBrackets(AppStrings.TEXT_FILE));
            }
            
            // The unread total is new texts plus new voicemails. A total of 1 or more gives bold
            // orange text; 0 gives plain grey.
            ShowMessageStatus(viewHolder, newTextMessages + newVoicemails);
                
            // A new voicemail keeps the space of its progress bar (INVISIBLE) so playback can draw
            // into it; other rows drop the bar entirely (GONE).
            if ((type == DataMessageSegmentType.VoiceMail.getProtocolValue()) && isNew)
            {
                viewHolder.progressBarPlayback.setVisibility(ProgressBar.INVISIBLE);
            }
            else
            {
                viewHolder.progressBarPlayback.setVisibility(ProgressBar.GONE);
            }

            convertView.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick( View v )
                {
                    
                    try
                    {
                        // The list always has the footer added in onCreateView, so it is hidden
                        // while the message screen opens. That screen also receives the current
                        // filter text.
                        if(listViewConversations != null && ((listViewConversations.getFooterViewsCount() )> 0))
                        {
                            listViewConversations.setVisibility(View.INVISIBLE);
                        }
                        
                        String searchString = editTextFilter.getText().toString();
                        MainActivity.ShowMessageActivity(number, StartType.MESSAGE, null, searchString);
                
                    }
                    catch(Exception ex)
                    {
                        Session.logMessage(logTag, "Error Selecting Contact", ex);
                    }
                }
            });

            convertView.setOnLongClickListener(new OnLongClickListener()
            {

                @Override
                public boolean onLongClick( View v )
                {
                    // A long press opens the delete and call options for the row's group _id.
                    // Returning true consumes the event, so no click follows.
                    ShowMessageOptions(conversationId, number);
                    
                    return true;
                }
            });

            long stopTime = System.currentTimeMillis();                
            Log.d(logTag, "drawView Execution time" + (stopTime - startTime) + "ms");
    
        }
        
        
        /**
         * A stored country code of 0 means none is set. The prompt opens, the number is kept in
         * callDetails, and true tells the caller not to dial now.
         */
        private boolean PromptForCountryCode(String numberDialled)
        {
        
            boolean isPrompting = false;
        
            int countryCode = Preferences.getInt(Preference.CountryCode);
        
            if(countryCode == 0)
            {
                MainActivity.ShowMessageAskForCountryCode(MainActivity.getInstance(), 2);
                ServerHub.callDetails.SetPhoneNumber(numberDialled);
                 
                isPrompting = true;
            }
            
            return isPrompting;
            
        }
            
            
            
        public void CallContact(String phoneNumber)
        {
            // The no-credit check runs first. Either that alert or the country-code prompt stops
            // the call.
            if(!MainActivity.AlertNoCredit(getActivity(), null, phoneNumber))
            {
                if(!PromptForCountryCode(phoneNumber))
                {
                    MainActivity.CreateCall(getActivity(), phoneNumber, true);
                }
            }
           
        }


        /**
         * Button sizes come from dimension resources, with a 3px top margin each. Delete is always
         * offered and, on success, reloads the whole list through ReadConversations. Call is added
         * only for numbers that are neither groups nor email addresses.
         * alertDialogMenuConversations is set before Show so both handlers can cancel it.
         */
        @SuppressLint("NewApi")
        protected void ShowMessageOptions(final long id, final String number)
        {
                ArrayList<ButtonMenuItem> options = new ArrayList<ButtonMenuItem>();
                ButtonMenuItem optionCall = new ButtonMenuItem(activity, Text_Call);
                ButtonMenuItem optionDelete = new ButtonMenuItem(activity, Text_Delete);

                int buttonWidth = (int) ( activity.getResources().getDimension(R.dimen.MenuButtonWidth) );
                int buttonHeight = (int) ( activity.getResources().getDimension(R.dimen.MenuButtonHeight) );

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(buttonWidth, buttonHeight);
                params.setMargins(0,3,0,0);

                optionCall.setLayoutParams(params);
                optionDelete.setLayoutParams(params);

                optionDelete.setOnClickListener(new OnClickListener()
                    {
                        @Override
                        public void onClick( View v )
                        {
                            if(Session.DeleteConversationFromDb(id))
                            {
                                ReadConversations();
                            }

                            alertDialogMenuConversations.Cancel();
                        }

                    } );

                optionCall.setOnClickListener(new OnClickListener()
                    {
                        @Override
                        public void onClick( View v )
                        {
                            if(!GroupTextMessage.IsGroupMessage(number))
                            {
                                CallContact(number);
                            }

                            alertDialogMenuConversations.Cancel();
                        }

                    } );


                options.add(optionDelete);
                
                if((GroupTextMessage.IsGroupMessage(number)==false) && (ViewContactActivity.isNotAnEmailAddress(number)))
                {
                    options.add(optionCall);
                }

                alertDialogMenuConversations = new AlertDialogMenuConversations(activity, "", options);
                alertDialogMenuConversations.Show();
        }
        
        /**
         * Colons become hyphens, so HH:mm:ss times parse with the single HH-mm-ss pattern. The
         * instant is shifted forward by the default zone's offset at that moment (3600000 ms in a
         * zone one hour ahead) before formatting. Today's messages show only the time; older ones
         * show the abbreviated month and day with no year. Unparseable text comes back with its
         * hyphen replacements, and a null input comes back as null.
         */
        protected String FormatDate(String dateString)
        {
            //yyyy-MM-dd HH-mm-ss
         
            String datetimeStamp;
            
            try
            {
                dateString = dateString.replace(":", "-");
                 
                Date date = simpleDateFormatter.parse(dateString);
                
                long when = date.getTime();
                int flags=0;
        
                if (!isToday( date ))
                {
                    flags |= DateUtils.FORMAT_ABBREV_MONTH;
                    flags |= DateUtils.FORMAT_NO_YEAR;
                }
                else
                {
                    flags |= DateUtils.FORMAT_SHOW_TIME;
                }
        
                datetimeStamp = DateUtils.formatDateTime(MessageConversationsFragment.activity, when + defaultTimezone.getOffset(when), flags);
            }
            catch(Exception ex)
            {
                Session.logMessage(logTag, "Bad Date");
                
                datetimeStamp = dateString;
                
            }
                
            return datetimeStamp;
        }

        protected boolean isToday( Date date )
        {

            // True when the date has the same era, year and day of year as the adapter's today
            // value.
            calendarDate.setTime(date);

            return (( calendarDate.get(Calendar.ERA) == today.get(Calendar.ERA) ) &&
                    ( calendarDate.get(Calendar.YEAR) == today.get(Calendar.YEAR) ) &&
                    ( calendarDate.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR) ));
        }
                        
        protected void ShowMessageStatus(ViewHolder viewHolder, int newMessages)
        {

            if(newMessages > 0)
            {
                viewHolder.textViewLastMessage.setTypeface(Typeface.DEFAULT_BOLD);
                viewHolder.textViewLastMessage.setTextColor(AppStrings.Color_Notification_Orange);
            }
            else
            {
                viewHolder.textViewLastMessage.setTypeface(Typeface.DEFAULT);
                viewHolder.textViewLastMessage.setTextColor(Color.GRAY );                 
            }
        }
        

        /**
         * Shared by both kinds of row. Group rows fill the layout, image and text fields; child
         * rows fill only the four buttons.
         */
        public class ViewHolder
        {
            protected LinearLayout linearLayoutUnread;
            protected LinearLayout linearLayoutUnsent;
            
            protected ImageView imageViewContact;
            protected ImageView imageViewShowOptions;

            protected TextView textViewContactDisplayName;
            protected TextView textViewContactId;
            protected TextView textViewContactPhoneNumber;
            protected TextView textViewLastMessage;
            protected TextView textViewTimeStamp;
            protected TextView textViewUnreadCount;
            protected TextView textViewUnsentCount;
            protected ProgressBar progressBarPlayback;
            
            
            protected Button buttonViewContact;
            protected Button buttonDelete;
            protected Button buttonDisableNotifications;
            protected Button buttonCall;

        }

    }
    
    @Override
    public void onPause()
    {

        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        
        // Closes the shared cursor only for the current instance and only if it is still open,
        // because a newer instance may have replaced it. onStop, which runs later, handles the
        // adapter.
        if(conversatsionsCursor!= null && instance == this)
        {
            if(!conversatsionsCursor.isClosed())
            {
                conversatsionsCursor.close();
            }
        }
        
        super.onPause();
    }

    public boolean ShowMessageWithOk(String message)
    {
        AlertDialogOk alertDialogOk;
        
        alertDialogOk = new AlertDialogOk(activity, "", message);
        alertDialogOk.Show();
        
        return true;
    }

    /**
     * Confirm-delete dialog whose OK button is relabelled Text_Delete, which onCreate must already
     * have loaded.
     */
    protected static class AlertDialogDelete extends AlertDialogConfirmCancel
    {
        public AlertDialogDelete(Activity activity, String title, String message)
        {
            super(activity, title, message);

            buttonOk.setText(Text_Delete);
        }

        @Override
        public void Confirm()
        {
            super.Confirm();

            // After the base confirm runs, removes every conversation, refreshes the list and
            // closes the settings panel.
            Session.DeleteAllConversationsFromDb();
                    
            MessageConversationsFragment.UpdateScreen();
            MessageConversationsFragment.HideSettings();
        }

    }

    
    /**
     * Positive seconds give, for example, 45 → "45 secs"; 0 or less gives empty text.
     */
    protected String DisplayDuration(int duration)
    {
        String result = "";
        
        if(duration > 0)
        {
            result = duration + " secs";
        }
        
        return result;
        
    }
    
    /**
     * Plays one voicemail through VoicemailPlayer's pre, progress and post hooks and mirrors
     * progress into its list row. The constructor captures the visible range and the row's current
     * text. Later draw calls reuse that range to find the row by rowId. onPostExecute updates the
     * counters before refreshing.
     */
    protected class VoicemailPlayerConversations extends VoicemailPlayer implements ListViewUpdater
    {
        protected int progress = 0;
        protected boolean loudspeakerOn = false;
        protected String textValue ;
        protected int groupId;
        protected int messageId;
        protected int firstVisibleIndex;
        protected int lastVisibileIndex;
        
        public VoicemailPlayerConversations( int rowID, int groupID, int messageID, int voicemailDirection, boolean isNew, int status, String filepath, boolean isSpeakerOn )
        {
            super(rowID, voicemailDirection, isNew, status, filepath);       
            groupId = groupID;
            messageId = messageID;
            
            // Finding the row needs it to be on screen. The range is captured once here and reused
            // by every draw.
            firstVisibleIndex = listViewConversations.getFirstVisiblePosition();
            lastVisibileIndex = listViewConversations.getLastVisiblePosition();     
            View rowView = ListViewHelper.GetRowView(rowID, listViewConversations, firstVisibleIndex, lastVisibileIndex);
            TextView textView = (TextView) rowView.findViewById(R.id.textViewLastMessage);
            
            textValue = textView.getText().toString();
            loudspeakerOn = isSpeakerOn;
        }
        
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            // Turns the speakerphone on for playback; onPostExecute turns it off again. The
            // loudspeakerOn field changes only through ToggleLoudspeaker.
            if(audioManager != null)
            {
                audioManager.setSpeakerphoneOn(true);
            }
                    
        }
        
        public boolean ToggleLoudspeaker()
        {
            loudspeakerOn = !loudspeakerOn;
            return loudspeakerOn;
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            // The counters are updated before UpdateScreen requeries, so the refreshed row
            // reflects the played message.
            UpdateMessage();
            ResetRowView();
            
            UpdateScreen();
            
            if(audioManager != null)
            {
                audioManager.setSpeakerphoneOn(false);
            }
        }

        @Override
        protected void onProgressUpdate( Integer... values )
        {          
            // The first value is the progress to draw. UpdateRowView then repaints the play time
            // and the progress bar.
            this.progress = values[0];         
            UpdateRowView();            
        }
        
             
        /**
         * Elapsed time since the inherited startTime, as mm:ss. 125000 ms gives secs 5 and mins 2,
         * so the result is 02:05. Minutes wrap at 60.
         */
        protected String GetPlayTime()
        {
            String time = "";
            
          
            long ms = System.currentTimeMillis() - startTime;
            int secs = ((int)(ms/1000)) % 60;
            int mins = (int)((ms/60000) % 60);
            
            time = String.format("%02d", mins) + ":" + String.format("%02d", secs);
            
            return time;
        }


        @Override
        public void UpdateRowView(int firstVisibleIndex, int lastVisibleIndex)
        {
            //there is nothing to do
        }

        public void UpdateRowView()
        {
          // Redraws only the play-time text and progress bar of the row that matches rowId within
          // the captured range.
          ArrayList<BaseViewProfile> viewProfiles = new ArrayList<BaseViewProfile>();
          viewProfiles.add(new TextViewProfile(R.id.textViewPlayTime, View.VISIBLE, GetPlayTime()));
          viewProfiles.add(new ProgressBarProfile(R.id.progressBarPlayback, View.VISIBLE, progress));
          ListViewHelper.DrawRow(rowId, listViewConversations, firstVisibleIndex, lastVisibileIndex, viewProfiles); 
        }
        


        @Override
        public void ResetRowView()
        {
            // Restores the row after playback: the duration text from DisplayDuration and a hidden
            // progress bar.
            ArrayList<BaseViewProfile> viewProfiles = new ArrayList<BaseViewProfile>();
            viewProfiles.add(new TextViewProfile(R.id.textViewPlayTime, View.VISIBLE, DisplayDuration(duration)));
            viewProfiles.add(new ProgressBarProfile(R.id.progressBarPlayback, View.INVISIBLE));
            ListViewHelper.DrawRow(rowId, listViewConversations, firstVisibleIndex, lastVisibileIndex, viewProfiles);       
        }

        
        @Override
        public void UpdateMessage()
        {   
            // Only an unplayed inbound voicemail is marked as not new, and only then are the chat
            // counters lowered.
            if(( direction == 0 ) && isNew)
            {
                // Both chat counters drop by one, so the unread total that bindGroupView sums for
                // this chat drops by two.
                Session.UpdateMessageIsNew(messageId, false);
                Session.UpdateChatNewVoicemails(groupId, -1);
                Session.UpdateChatNewTextMessages(groupId, -1);
            }
            
        }
        
        
    }
    
    
}
