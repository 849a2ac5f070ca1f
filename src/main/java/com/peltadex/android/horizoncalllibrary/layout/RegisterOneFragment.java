/*
 * Runs the first registration step as a fragment: the user picks a country, enters a number,
 * accepts the agreement and starts a RegisterTask. onCreateView fills the parallel country lists
 * and wires the views. onResume then chooses the country index. A picker choice stored through the
 * static SetSelectedIndex comes first, then the SIM country, then the default, and the chosen
 * index fills the name, code and number. A text watcher enables Next only once the number reaches
 * the minimum length. On success, FragmentOneRegisterTask marks the registration as in progress,
 * copies its values into NewRegisterActivity's static fields and asks that activity to show step
 * two.
 */
package com.peltadex.android.horizoncalllibrary.layout;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;
import android.widget.ViewFlipper;

import com.peltadex.android.horizoncalllibrary.AppStrings;
import com.peltadex.android.horizoncalllibrary.Preference;
import com.peltadex.android.horizoncalllibrary.Preferences;
import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.Strings;
import com.peltadex.android.horizoncalllibrary.asynctask.RegisterTask;
import com.peltadex.android.horizoncalllibrary.dialogs.AlertDialogError;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class RegisterOneFragment extends Fragment
{	
    protected static String Text_Next;
    protected static String Text_Enter_Phone_Number;
    
    protected List<String> countryCodes = new ArrayList<String>();
    protected List<String> countryList = new ArrayList<String>();
    protected List<String> countryIsoList = new ArrayList<String>();
    
    protected TextView textViewCountryCode;
    protected TextView textViewCountryName;
    protected TextView textViewNumberCountryCode;
    protected EditText editTextNumber;
    protected TextView textViewViewEula;
    protected ToggleButton toggleButtonAgree;
    protected Button buttonNext;
    protected ViewFlipper viewFlipperAdverts;
    protected RelativeLayout relativeLayoutLocation;
    
    protected TelephonyManager telephonyManager;
    
    protected static CountryCodeHelper cch;
    protected static int maxDigits = 16;
    /**
     * Replaced in onCreateView with the resource value; the field is static, so every instance
     * shares it.
     */
    protected static int MinPhoneNumberLength = 7;
    protected static int defaultIndex = 0;
    
    public static final int ChooseCountryRequest = 10001;
    public static final String EXTRA_SELECTION = "EXTRA_SELECTION";
    /**
     * -1 means no picker choice has been made. The field is static, so a choice outlives any
     * single fragment instance.
     */
    protected static int selectedIndex = -1;
    
    /**
     * Sets the index that onResume uses instead of SIM detection; passing -1 brings back the
     * SIM-based choice.
     */
    public static void SetSelectedIndex(int selectedIndex)
    {
	RegisterOneFragment.selectedIndex = selectedIndex;
    }
    
    /**
     * Returns -1 when the SIM's upper-cased ISO code, e.g. "US", is not in countryIsoList.
     */
    protected int GetCountryCodeIndex()
    {
	String countryCode = telephonyManager.getSimCountryIso().toUpperCase(Locale.getDefault());
	int index = -1;
	
	if (countryCode != null)
	{
	    index = countryIsoList.indexOf(countryCode);
	}
	
	return index;
    }
    
    @Override
    public void onResume()
    {
	super.onResume();	
	
	int index;
	if (selectedIndex == -1)
	{
	    index = GetCountryCodeIndex();
    	    
	    if (index < 0)
	    {
		index = defaultIndex;
	    }
	}
	else
	{
	    index = selectedIndex;
	}

	// Runs once the index is settled. The label lines below write the same code again, together
	// with the name.
	GetNumberAndCountryCode(index);
	
	if (Preferences.getBoolean(Preference.RegisterInProgress))
	{

	}
	
	// The index must be valid for all three lists; a -1 from SIM lookup was already replaced by
	// defaultIndex.
	String name = countryList.get(index);
	String code = countryCodes.get(index);
	
	textViewCountryName.setText(name);
	textViewCountryCode.setText(code);
	textViewNumberCountryCode.setText(code);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
	View view = inflater.inflate(R.layout.register_1, container, false);
	
	MinPhoneNumberLength = this.getActivity().getResources().getInteger(R.integer.Preference_Min_Phone_Number_Size);
	
	Text_Next = this.getActivity().getResources().getString(R.string.Text_Registration_1_Submit);
	Text_Enter_Phone_Number = this.getActivity().getResources().getString(R.string.Text_Registration_1_Hint_Enter_Phone_Number);
	
	textViewCountryName = (TextView) view.findViewById(R.id.textViewCountryName);
	textViewCountryCode = (TextView) view.findViewById(R.id.textViewCountryCode);
	textViewNumberCountryCode = (TextView) view.findViewById(R.id.textViewNumberCountryCode);
	textViewViewEula = (TextView) view.findViewById(R.id.textViewViewEula);
	editTextNumber = (EditText) view.findViewById(R.id.editTextNumber);
	buttonNext = (Button) view.findViewById(R.id.buttonNext);
	toggleButtonAgree = (ToggleButton) view.findViewById(R.id.toggleButtonAgree);
	viewFlipperAdverts = (ViewFlipper) view.findViewById(R.id.viewFlipperAdverts);
	viewFlipperAdverts.setInAnimation(this.getActivity(), R.anim.flipper_slide_in_right);
	viewFlipperAdverts.setOutAnimation(this.getActivity(), R.anim.flipper_slide_out_left);
	
	// Fills the three parallel lists before onResume indexes into them.
	CountryCodeHelper cch = new CountryCodeHelper();
	cch.ReadCountryCodes(this.getActivity(), countryCodes, countryList, countryIsoList);
	defaultIndex = cch.GetDefaultIndex();
	
	// Shows the default country until onResume applies its choice.
	textViewCountryName.setText(countryList.get(defaultIndex));
	textViewCountryCode.setText(countryCodes.get(defaultIndex));
	
	editTextNumber.addTextChangedListener(new TextWatcher()
	{	    
	    @Override
	    public void onTextChanged(CharSequence s, int start, int before, int count)
	    {}
	    
	    @Override
	    public void beforeTextChanged(CharSequence s, int start, int count, int after)
	    {}
	    
	    @Override
	    public void afterTextChanged(Editable s)
	    {
		// With a minimum length of 7, "555012" disables Next and shows the prompt, while "5550123"
		// enables it.
		if (s.length() >= MinPhoneNumberLength)
		{
		    buttonNext.setEnabled(true);
		    buttonNext.setText(Text_Next);
		}
		else
		{
		    buttonNext.setEnabled(false);
		    buttonNext.setText(Text_Enter_Phone_Number);
		}
	    }
	});
	
	buttonNext.setOnClickListener(new View.OnClickListener()
	{	    
	    @Override
	    public void onClick(View v)
	    {
		String phoneNumber = editTextNumber.getText().toString();
		
		// Length is checked again on click, in addition to the watcher.
		if (phoneNumber.length() >= MinPhoneNumberLength)
		{		    
		    // The label holds the bare code for the selected country, set in onResume.
		    String code = textViewCountryCode.getText().toString();
		    
		    boolean agreedToEULA = toggleButtonAgree.isChecked();
		    
		    if (agreedToEULA)
		    {
			// This step passes an empty voucher code.
			StartRegister("", code, phoneNumber);
		    }
		    else
		    {
			AlertDialogError error = new AlertDialogError(RegisterOneFragment.this.getActivity(), "", AppStrings.Error_Accept_Terms_And_Conditions);
			error.Show();
		    }
		}
		else
		{
		    NewRegisterActivity.ShowToast(getActivity(), R.string.Error_Phone_Number_Too_Short);
		}
	    }
	});
	
	relativeLayoutLocation = (RelativeLayout) view.findViewById(R.id.relativeLayoutLocation);
	relativeLayoutLocation.setOnClickListener(new View.OnClickListener()
	{	    
	    @Override
	    public void onClick(View v)
	    {
		Intent intent = new Intent(RegisterOneFragment.this.getActivity(), RegisterCountryPicker.class);
		// Opens the country picker with request code ChooseCountryRequest.
		startActivityForResult(intent, ChooseCountryRequest);
	    }
	});
	
	textViewViewEula.setOnClickListener(new View.OnClickListener()
	{	    
	    @Override
	    public void onClick(View v)
	    {
		MainActivity.ShowEULAPage(RegisterOneFragment.this.getActivity());
	    }
	});
	
	// Set before returning the view, so it is ready when onResume calls GetCountryCodeIndex.
	telephonyManager = (TelephonyManager) getActivity().getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
	
	return view;
    }
    
    protected void StartRegister(String voucherCode, String prefix, String phoneNumber)
    {
	RegisterTask task = new FragmentOneRegisterTask(voucherCode, prefix, phoneNumber);
	task.Execute();
    }
    
    protected void GetNumberAndCountryCode(int index)
    {
	// Takes the code straight from the list instead of from a spinner.
	String prefix = countryCodes.get(index);

	String phoneNumber = telephonyManager.getLine1Number();

	if (!Strings.isNullOrEmpty(phoneNumber))
	{
	    if (phoneNumber.length() > maxDigits)
	    {

	    }
	    else
	    {
		// Removes every '+' from numbers up to maxDigits long (16 here).
		phoneNumber = telephonyManager.getLine1Number().replace("+", "");
	    }
	}

	if (!Strings.isNullOrEmpty(phoneNumber))
	{
	    // Strips the country code once from the front, e.g. prefix "1" turns "12125550100" into
	    // "2125550100".
	    if (phoneNumber.startsWith(prefix))
	    {
		phoneNumber = phoneNumber.replaceFirst(prefix, "");
	    }
	    editTextNumber.setText(phoneNumber);
	}

	textViewCountryCode.setText(prefix);
    }
    
    protected class FragmentOneRegisterTask extends RegisterTask
    {

	public FragmentOneRegisterTask(String voucherCode, String prefix, String phoneNumber)
	{
	    super(RegisterOneFragment.this.getActivity(), voucherCode, prefix, phoneNumber);	    
	}

	@Override
	protected void OnSuccessfulRegister()
	{
	    // Marks the registration as in progress and hands the sent values to the host activity
	    // through its static fields for step two.
	    Preferences.setBoolean(Preference.RegisterInProgress, true);
	    
	    NewRegisterActivity.VoucherCode = voucherCode;
	    NewRegisterActivity.Prefix = prefix;
	    NewRegisterActivity.PhoneNumber = phoneNumber;
	    
	    // The cast requires that the host activity is a NewRegisterActivity.
	    NewRegisterActivity activity = (NewRegisterActivity)RegisterOneFragment.this.getActivity();
	    activity.ShowRegisterTwo(true);
	}
    }
}
