/*
 * Shows the third welcome page, which asks the user to agree to sharing before leaving the welcome
 * screen. A share row flips an agree toggle, and a tap on the page reads that toggle to decide
 * what happens next. When the toggle is on, the tap opens the share screen. When it is off, the
 * tap closes the welcome activity through its static Close method.
 */
package com.fenrovo.layout;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import com.selvonix.R;
import com.fenrovo.wechat.ShareActivity;

public class AishuoWelcomeThreeFragment extends Fragment {

	private LinearLayout MyShareContent;
	private ToggleButton toggleButtonAgreeBtn;

	@SuppressLint("SimpleDateFormat")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View myView = inflater.inflate(R.layout.welcome_3, container, false);

		toggleButtonAgreeBtn = (ToggleButton) myView.findViewById(R.id.toggleButtonAgree);
		MyShareContent = (LinearLayout) myView.findViewById(R.id.shareContent);

		// Flips the toggle, so tapping the row works the same as tapping the toggle itself.
		MyShareContent.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (toggleButtonAgreeBtn.isChecked()) {
					toggleButtonAgreeBtn.setChecked(false);
				} else {
					toggleButtonAgreeBtn.setChecked(true);
				}
			}
		});
		
		// Receives taps on the page's root view. The share row has its own listener, so its taps
		// are handled above and do not arrive here.
		myView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (toggleButtonAgreeBtn.isChecked()) {
					
					//if checked, do the share operation
					Intent shareIntent = new Intent();
					shareIntent.setClass(getActivity(), ShareActivity.class);
					startActivity(shareIntent);
				}
				else {
					//not checked, close the activity
					AishuoWelcomeActivity.Close();
				}

			}
		});

		return myView;
	}
}
