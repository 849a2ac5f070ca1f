/*
 * Builds and shows an AlertDialog listing ButtonMenuItem views, with an optional title and a
 * cancel button. The constructor builds the whole dialog through BuildDialog, and Show and Cancel
 * then act on that dialog. A static isShowing flag is shared by every instance and blocks a second
 * menu while one is up. Show sets the flag, and it is cleared by Cancel, by the dismiss listener,
 * or when the view leaves its window. The activity is held weakly, so a menu kept alive does not
 * keep its activity alive.
 */
package com.peltadex.android.horizoncalllibrary.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.support.ButtonMenuItem;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class AlertDialogMenu 
{
	protected String title;
	protected ArrayList<ButtonMenuItem> options;
	
	protected AlertDialog alertDialog;	
	/**
	 * get() can return null once the activity has been collected, which is why Show and Cancel
	 * check it each time.
	 */
	protected final WeakReference<Activity> weakActivity;
	protected TextView textViewTitle;
	protected Button buttonCancel;
	protected String textCancel;
	protected LinearLayout linearLayoutOptions;
	protected View view;
	
	/**
	 * Shared by all menus and subclasses, so only one of them shows at a time across the app.
	 */
	protected static boolean isShowing = false;
	
	public AlertDialogMenu(Activity activity, String title, ArrayList<ButtonMenuItem> options) 
	{
		weakActivity = new WeakReference<Activity>(activity);
		this.title = title;
		this.options = options;
		textCancel = activity.getResources().getString(R.string.Text_Cancel);
		// Called from the constructor, so a subclass override of BuildDialog or GetLayout runs
		// before the subclass's own constructor has assigned its fields.
		view = BuildDialog();
	}
	
	protected View BuildDialog( )
	{
		View view = null;
		if(weakActivity != null)
		{
			// getDimension gives pixels as a float, and the cast drops the fraction.
			int buttonWidth = (int)weakActivity.get().getResources().getDimension(R.dimen.MenuButtonWidth);
			int buttonHeight = (int)weakActivity.get().getResources().getDimension(R.dimen.MenuButtonHeight);
			LayoutInflater inflater = LayoutInflater.from(weakActivity.get());
			view = inflater.inflate(GetLayout(), null);
			
			buttonCancel = (Button)view.findViewById(R.id.buttonCancel);
			textViewTitle = (TextView)view.findViewById(R.id.textViewTitle);
			linearLayoutOptions = (LinearLayout)view.findViewById(R.id.linearLayoutOptions);
			
			// One params object is shared by every option: fixed width and height and a 3-pixel
			// top gap.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(buttonWidth,buttonHeight);
			params.setMargins(0, 3, 0, 0);
			
			AlertDialog.Builder builder = new AlertDialog.Builder(weakActivity.get());

			buttonCancel.setOnClickListener(new View.OnClickListener() 
			{			
				@Override
				public void onClick(View view) 
				{
					Cancel();
				}
			});
			// With a null or empty title, the title view keeps whatever visibility the layout
			// gives it.
			if((title != null) && (!title.equalsIgnoreCase("")))
			{
				textViewTitle.setText(title);
				textViewTitle.setVisibility(View.VISIBLE);
			}
			// Each option is a View, and a View can have only one parent, so the same list cannot
			// back two menus at once.
			for(ButtonMenuItem option:options)
			{
				option.setLayoutParams(params);
				linearLayoutOptions.addView(option);
			}
			
			builder.setView(view);
			// The window of a destroyed activity is removed without a dismiss, so a detach also
			// clears the shared flag.
			view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener()
			{
				@Override
				public void onViewAttachedToWindow(View v)
				{
				}

				@Override
				public void onViewDetachedFromWindow(View v)
				{
					isShowing = false;
				}
			});
			alertDialog = builder.create();
			alertDialog.setCancelable(true);
			alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() 
			{	  
				@Override
				public void onDismiss(DialogInterface dialog) 
				{
					isShowing = false;
				}
			});
		}	
		return view;
	}
	
	public void Show()
	{
		// Does nothing while any menu is showing, if the activity is gone or finishing, or if no
		// dialog was built.
		if((weakActivity.get() != null) && (!weakActivity.get().isFinishing()) && (alertDialog != null) && !isShowing)
		{
			alertDialog.show();
			isShowing = true;
		}
	}
	
	public void Cancel()
	{
		if((weakActivity.get() != null) && (!weakActivity.get().isFinishing()) && (alertDialog != null))
		{
			alertDialog.cancel();
		}
		// The flag is cleared even when the dialog could not be cancelled, so a later Show is not
		// blocked.
		isShowing = false;
	}
	
	/**
	 * Needs the dialog that BuildDialog created.
	 */
	public void SetCanCancel(boolean value)
	{
		alertDialog.setCancelable(value);
	}
	
	protected int GetLayout()
	{
		return R.layout.abbey_dialog_menu;
	}
}
