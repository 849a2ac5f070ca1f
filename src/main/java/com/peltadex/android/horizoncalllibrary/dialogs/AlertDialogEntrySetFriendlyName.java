/*
 * A text-entry dialog for setting a display name. BuildDialog takes the base view and sets up its
 * edit field for person-name input with a 20-character cap and a hint. Confirm reads the field and
 * passes on to the base confirm only when the text is not empty. GetLayout names the layout the
 * base inflates, and that layout must contain editTextValue.
 */
package com.peltadex.android.horizoncalllibrary.dialogs;

import android.app.Activity;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.peltadex.android.horizoncalllibrary.AppStrings;
import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.Strings;

public class AlertDialogEntrySetFriendlyName extends AlertDialogEntry 
{
	protected String friendlyName;
	
	public AlertDialogEntrySetFriendlyName( Activity activity, String title, String message) 
	{
		super(activity, title, message);
	}

	@Override
	protected View BuildDialog()
	{
		View view;
		
		view = super.BuildDialog();

		// The field is looked up again in the view that BuildDialog just inflated from GetLayout's
		// layout.
		editTextValue = (EditText)view.findViewById(R.id.editTextValue);
		editTextValue.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
		InputFilter[] fArray = new InputFilter[1];
		// The length filter cuts typed or pasted text at 20 characters, so a 25-character paste
		// keeps its first 20.
		fArray[0]  = new InputFilter.LengthFilter(20);
		editTextValue.setFilters(fArray);
		editTextValue.addTextChangedListener(new TextWatcher() 	
		{	
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
				
			}
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) 
			{

			}	
			
			@Override
			public void afterTextChanged(Editable s) {
								
			}
		});
		editTextValue.setHint(AppStrings.Text_Friendly_Name);
		return view;
	}
	
	
	@Override
	public void Confirm()
	{
        try
        {
        	// friendlyName is overwritten on every confirm attempt with the current contents of
        	// the field.
        	friendlyName = editTextValue.getText().toString();
        }
        catch (NumberFormatException nfe)
        {
        	
        }
        // With empty input super.Confirm is not called, so the dialog stays open for another try.
        if(Strings.isNotNullAndNotEmpty(friendlyName))
        {
        	super.Confirm();
        }
	}
	
	@Override
	protected int GetLayout()
	{
		return R.layout.abbey_dialog_entry_username;
	}
}
