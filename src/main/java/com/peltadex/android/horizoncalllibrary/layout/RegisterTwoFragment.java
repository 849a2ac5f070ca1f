/*
 * Runs the registration step where the user enters the code sent by SMS. The code field is held in
 * a static EditText, so the static SetToken and onResume can fill it from
 * NewRegisterActivity.Token. The next button is enabled only at MinRegCodeLength characters or
 * more, and input is capped at MaxRegCodeLength. A two-minute countdown keeps resend disabled; a
 * resend re-runs the register task and restarts the countdown. On successful activation the host
 * shows step three, and back returns to step one.
 */
package com.peltadex.android.horizoncalllibrary.layout;

import android.app.Fragment;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.Strings;
import com.peltadex.android.horizoncalllibrary.asynctask.ActivateTask;
import com.peltadex.android.horizoncalllibrary.asynctask.RegisterTask;

public class RegisterTwoFragment extends Fragment {

	/**
	 * Read from integer resources in each onCreateView; static, so all instances share them.
	 */
	protected static int MinRegCodeLength;
	protected static int MaxRegCodeLength;

	protected static String Text_Next;
	protected static String Text_Enter_Code;
	protected static String Text_Enter_Code_Here;
	protected static String Text_Resend_SMS;
	protected static String Text_Registration_2_Countdown_Finished;
	protected static String Text_Timer_Seconds;

	protected TextView textViewResendCode;
	protected TextView textViewBack;
	protected TextView textViewCountdown;
	protected Button buttonNext;
	protected ViewFlipper viewFlipperAdverts;
	protected LinearLayout linearLayoutCountdown;
	protected LinearLayout linearLayoutResendCode;

	/**
	 * Static so that the static SetToken can reach it; it holds the field of the view created most
	 * recently.
	 */
	protected static EditText editTextCode;

	protected RegisterTwoCountDownTimer countdownTimer;

	@Override
	public void onResume() {
		super.onResume();
		
		// The field is filled only when the activity's token is neither null nor empty, so a code
		// typed by hand is kept otherwise.
		if (Strings.isNotNullAndNotEmpty(NewRegisterActivity.Token))
			editTextCode.setText(NewRegisterActivity.Token);
	}
	
	/**
	 * Does nothing until a view has been created, since the field is null before then.
	 */
	public static void SetToken(String token) {		
		if(editTextCode != null)
			editTextCode.setText(token);
	}
	
	@Override
	public void onPause() {
		// The timer is cancelled only when the activity is finishing; across an ordinary pause it
		// keeps ticking, which is why its callbacks check getActivity().
		if(countdownTimer != null && getActivity().isFinishing())
			countdownTimer.cancel();
		
		super.onPause();
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view =  inflater.inflate(R.layout.register_2, container, false);

		MinRegCodeLength 		= getActivity().getResources().getInteger(R.integer.Preference_Min_Reg_Code_Size);
		MaxRegCodeLength 		= getActivity().getResources().getInteger(R.integer.Preference_Max_Reg_Code_Size);

		Text_Next 				= getActivity().getResources().getString(R.string.Text_Registration_2_Button_Next);
		Text_Enter_Code 		= getActivity().getResources().getString(R.string.Text_Registration_2_Hint_Enter_Code);
		Text_Enter_Code_Here	= getActivity().getResources().getString(R.string.Text_Registration_2_Hint_Enter_Code_Here);
		Text_Resend_SMS			= getActivity().getResources().getString(R.string.Text_Registration_2_Button_Resend);
		Text_Registration_2_Countdown_Finished = getActivity().getResources().getString(R.string.Text_Registration_2_Countdown_Finished);
		Text_Timer_Seconds		= getActivity().getResources().getString(R.string.Text_Timer_Seconds);


		viewFlipperAdverts = (ViewFlipper) view.findViewById(R.id.viewFlipperAdverts);
		viewFlipperAdverts.setInAnimation(getActivity(), R.anim.flipper_slide_in_right);
		viewFlipperAdverts.setOutAnimation(getActivity(), R.anim.flipper_slide_out_left);

		editTextCode = (EditText) view.findViewById(R.id.editTextCode);

		textViewResendCode = (TextView) view.findViewById(R.id.textViewResendCode);
		textViewBack = (TextView) view.findViewById(R.id.textViewBack);
		textViewCountdown = (TextView) view.findViewById(R.id.textViewCountdown);
		buttonNext = (Button) view.findViewById(R.id.buttonNext);
		linearLayoutResendCode = (LinearLayout) view.findViewById(R.id.linearLayoutResendCode);
		linearLayoutCountdown = (LinearLayout) view.findViewById(R.id.linearLayoutCountdown);
		
		// Any earlier timer is cancelled first, so two timers never write to the same countdown
		// views.
		if(countdownTimer != null)
			countdownTimer.cancel();
		countdownTimer = new RegisterTwoCountDownTimer();
		countdownTimer.start();

		textViewResendCode.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SendRegisterRequest();
			}
		});

		linearLayoutCountdown.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SendRegisterRequest();
			}
		});

		textViewBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				((NewRegisterActivity)getActivity()).ShowRegisterOne(false);
			}
		});


		buttonNext.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String regCode = editTextCode.getText().toString();

				// Only the lower bound is checked here; the length filter already enforces the
				// upper bound. Prefix and number come from NewRegisterActivity's static fields.
				if(regCode.length() >= MinRegCodeLength) {
					RegisterTwoActivateTask activateTask = new RegisterTwoActivateTask(regCode, NewRegisterActivity.Prefix, NewRegisterActivity.PhoneNumber);
					activateTask.Execute();
				} else {
					NewRegisterActivity.ShowToast(getActivity(), R.string.Error_Reg_Code_Too_Short);
				}
			}
		});

		editTextCode.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,	int after) {}

			@Override
			public void afterTextChanged(Editable s) {
				// Keeps the button in step with the text: if the resource minimum were 6, typing
				// the sixth character enables it and deleting one disables it again.
				if(s.length() >= MinRegCodeLength) {
					buttonNext.setEnabled(true);
					buttonNext.setText(Text_Next);
				} else {
					buttonNext.setEnabled(false);
					buttonNext.setText(Text_Enter_Code);
				}
			}
		});

		// The watcher fires only on changes, so this sets the first state, including when the
		// field already holds a code.
		if(editTextCode.getText().toString().length() >= MinRegCodeLength) {
			buttonNext.setEnabled(true);
			buttonNext.setText(Text_Next);
		} else {
			buttonNext.setEnabled(false);
			buttonNext.setText(Text_Enter_Code);
		}

		// setFilters replaces any filters the EditText already had with this single length cap.
		InputFilter[] filterArray = new InputFilter[1];
		filterArray[0] = new InputFilter.LengthFilter(MaxRegCodeLength);
		editTextCode.setFilters(filterArray);

		return view;
	}

	/**
	 * Sends the voucher code, prefix and number held by NewRegisterActivity, then restarts the
	 * countdown so resend is disabled again.
	 */
	protected void SendRegisterRequest() {
		FragmentTwoRegisterTask fragmentTwoRegisterTask = new FragmentTwoRegisterTask(NewRegisterActivity.VoucherCode, NewRegisterActivity.Prefix, NewRegisterActivity.PhoneNumber);
		fragmentTwoRegisterTask.Execute();
		countdownTimer.start();
	}

	protected class RegisterTwoActivateTask extends ActivateTask {
		public RegisterTwoActivateTask(String registrationCode, String prefix, String phoneNumber) {
			super(getActivity(), registrationCode, prefix, phoneNumber);
		}

		@Override
		protected void OnSuccessfulActivation() {
			((NewRegisterActivity)getActivity()).ShowRegisterThree(true);
		}
	}

	protected class FragmentTwoRegisterTask extends RegisterTask {
		public FragmentTwoRegisterTask(String voucherCode, String prefix, String phoneNumber) {
			super(getActivity(), voucherCode, prefix, phoneNumber);
		}

		@Override
		protected void OnSuccessfulRegister() {
			// After a successful register, this task's prefix and number are copied back into the
			// activity's static fields, where the activate task later reads them.
			NewRegisterActivity.Prefix = this.prefix;
			NewRegisterActivity.PhoneNumber = this.phoneNumber;
		}
	}

	protected class RegisterTwoCountDownTimer extends CountDownTimer
	{
		public RegisterTwoCountDownTimer() {
			// Each tick shows whole seconds by integer division, e.g. 119400 ms left shows "119".
			super(120000, 1000); //2 Minutes countdown
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Ticks can arrive after the fragment is detached; the check keeps the callback from
			// touching views then.
			if(getActivity() != null) {
				linearLayoutResendCode.setVisibility(View.INVISIBLE);
				textViewCountdown.setText(millisUntilFinished/1000 + Text_Timer_Seconds);
				textViewResendCode.setEnabled(false);
				linearLayoutCountdown.setEnabled(false);
			}
		}

		@Override
		public void onFinish() {
			if(getActivity() != null) {
				textViewCountdown.setText(Text_Registration_2_Countdown_Finished);
				textViewResendCode.setEnabled(true);
				linearLayoutResendCode.setVisibility(View.VISIBLE);
				linearLayoutCountdown.setEnabled(true);
			}
		}
	}
}
