/*
 * Hosts the messaging screen and decides at creation whether to reopen the messages view or show
 * the conversation list. The fragment manager, the layout frames, the tablet flag and the current
 * instance are kept in static fields, so static helpers called from elsewhere can add, pop or
 * clear fragments. These fields are set in onCreate and cleared in onDestroy only by the instance
 * that set them. ShowMessages is also static and is refreshed from the state that
 * onSaveInstanceState writes. A screen recreated while the messages view was visible therefore
 * reopens it.
 */
package com.peltadex.android.horizoncalllibrary.layout;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import com.peltadex.android.horizoncalllibrary.Preference;
import com.peltadex.android.horizoncalllibrary.Preferences;
import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.database.AppDb;
import com.peltadex.android.horizoncalllibrary.support.StartType;

public class MessageConversationsFragmentActivity extends HorizonActivity {
	private static final String logTag = "MessageContactsActivityGroup";
	private static final String ConversationFragmentTag = "TagConversationFragment";
	private static final String MessagesActivityTag = "TagMessagesActivity";
	public static Activity instance;
	
	protected static FrameLayout fragment_content_top;
	protected static FrameLayout fragment_content_bottom;
	protected static boolean isTablet;
	protected static FragmentManager fragmentManager = null;
	protected static final String CreatedFromParent = "CreateFromParent";
	public static final String EXTRA_CONTACT_NAME = "EXTRA_CONTACT_NAME";
	public static final String EXTRA_CONTACT_ID = "EXTRA_CONTACT_ID";
	protected static boolean ShowMessages = false;
	protected static final String SAVE_FRAGMENTTOSHOW = "SAVE_FRAGMENTTOSHOW";
	
	{
		// Set in the instance initializer, so the value is in place before HorizonActivity.onCreate
		// checks it.
		activityType = "A";
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		instance = this;
		
		// These statics must be set before ShowConversationsFragment runs below, since that method
		// does nothing while fragmentManager is null.
		fragmentManager = getFragmentManager();

		isTablet = getResources().getBoolean(R.bool.isTablet);
		
		// The layout must be set before the lookups below, or findViewById finds no frames. On
		// tablets ShowConversationsFragment uses fragment_content_bottom.
		setContentView(R.layout.contact_fragment_display);

		fragment_content_top = (FrameLayout) findViewById(R.id.fragment_content_top);
		fragment_content_bottom = (FrameLayout) findViewById(R.id.fragment_content_bottom);

		// Without the saved key, the static ShowMessages keeps its last value in this process,
		// which is false on first load.
		if(savedInstanceState != null && savedInstanceState.containsKey(SAVE_FRAGMENTTOSHOW)){
			ShowMessages = savedInstanceState.getBoolean(SAVE_FRAGMENTTOSHOW);
		}
		
		if (ShowMessages)
		{
			MainActivity.ShowMessageActivity(MessagesActivity.GetContactUserext(), StartType.MESSAGE, null, null);
		}
		else
		{
			// If the query finds no chat rows or fails, no fragment is added here.
			if (HasConversations())
			{
				ShowConversationsFragment();
			}
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState){
		super.onSaveInstanceState(outState);
		
        // True is saved whenever the messages view is not hidden, which makes the next onCreate
        // reopen it through MainActivity instead of the conversation list.
        if(MessagesActivity.IsHidden){
        	outState.putBoolean(SAVE_FRAGMENTTOSHOW, false);
        }
        else{
        	outState.putBoolean(SAVE_FRAGMENTTOSHOW, true);
        }
	}
	
	/**
	 * Checks the messages tag first, so when both tags are present the messages fragment is
	 * returned. Returns null when neither tag is found.
	 */
	public static Fragment GetVisibleFragment(FragmentManager manager)
	{
		Fragment t = manager.findFragmentByTag(MessagesActivityTag);
		if (t == null) {
			t = manager.findFragmentByTag(ConversationFragmentTag);
		}
		
		return t;
	}
	
	public void ShowConversations(View view){
		ShowConversationsFragment();
	}
	
	/**
	 * popBackStack only queues the pop, so true means a pop was requested while at least one entry
	 * existed. False means there is no manager or the stack is empty.
	 */
	public static boolean PopBackStack() {
		boolean wasPopped = false;
		if(fragmentManager != null && fragmentManager.getBackStackEntryCount() >= 1){
			
			fragmentManager.popBackStack();
			wasPopped = true;
		}
		
		return wasPopped;
	}

	@Override
	protected void onDestroy() {
		// Only the instance that last set the statics clears them, so an older instance destroyed
		// after a newer one was created leaves the newer references in place.
		if (instance == this) {
			fragmentManager = null;
			instance = null;
			fragment_content_top = null;
			fragment_content_bottom = null;
		}
		super.onDestroy();
	}
	
	/**
	 * Does nothing while fragmentManager is null. On tablets both branches replace the dialpad
	 * tagged MessagesActivityTag. On phones the list is added once and replaced after that.
	 */
	public static void ShowConversationsFragment() {
		/*
		 *  Log Backstack Count
		 */
		if (fragmentManager != null){
			Session.logMessage(logTag, "BackStack Count: "
					+ fragmentManager.getBackStackEntryCount());

			// This transaction is not added to the back stack, so PopBackStack and ClearBackStack
			// do not undo it.
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			DialpadFragment dialpad;
			MessageConversationsFragment conversations;
			
			Fragment existing = fragmentManager.findFragmentByTag(ConversationFragmentTag);

			if (existing == null) {
				// If the conversations fragment has not been added, then we need to add it.
				if (isTablet) {
					fragment_content_bottom.setVisibility(FrameLayout.VISIBLE);
					dialpad = new DialpadFragment();
					fragmentTransaction.replace(R.id.fragment_content_bottom, dialpad, MessagesActivityTag);
				} else {
					conversations = new MessageConversationsFragment();
					fragmentTransaction.add(R.id.fragment_content_top, conversations, ConversationFragmentTag);
				}
			} else {
				// Conversation list already added, so replace it with a new one.
				if (isTablet) {
					fragment_content_bottom.setVisibility(FrameLayout.VISIBLE);
					dialpad = new DialpadFragment();
					fragmentTransaction.replace(R.id.fragment_content_bottom, dialpad, MessagesActivityTag);
				} else {
					conversations = new MessageConversationsFragment();
					fragmentTransaction.replace(R.id.fragment_content_top, conversations, ConversationFragmentTag);
				}
			}

			// commitAllowingStateLoss does not throw when called after the state has been saved,
			// but the change may then be lost when the activity is restored.
			fragmentTransaction.commitAllowingStateLoss();
		}	
	}
	
	/**
	 * Returns true when joining Chats with Users finds at least one row for the stored UserExt
	 * number. The cursor is closed in the finally block even on the early return, and any
	 * exception is logged and gives false.
	 */
	protected boolean HasConversations() {
		try {
			AppDb recentCallsDb = AppDb.getInstance();
			SQLiteDatabase Db = recentCallsDb.getWritableDatabase();
			String sql = "SELECT * FROM Chats, Users WHERE Users.Number="
					+ Preferences.getLong(Preference.UserExt)
					+ " AND Chats.UserID=Users._id";
			Cursor chats = Db.rawQuery(sql, null);
			try {
				if (chats.moveToFirst()) {
					return true;
				}
			} finally {
				chats.close();
			}

		} catch (Exception ex) {
			Session.logMessage("Session", "SaveNumberToDb Exception", ex);
		}

		return false;
	}	
	
	public static void ClearBackStack(){
		// A null name with POP_BACK_STACK_INCLUSIVE pops every entry on the back stack.
		if (fragmentManager != null)	fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
	}
}
