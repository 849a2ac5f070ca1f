/*
 * Inflates the second welcome layout and makes its whole root view a tap target that calls the
 * welcome activity's static ShowWelcomeThree.
 */
package com.fenrovo.layout;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selvonix.R;

/**
 * Welcome page 2: a tap anywhere shows page 3.
 */
public class AishuoWelcomeTwoFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment framework attaches the returned view to the
		// container itself; passing true would add it twice.
		View myView = inflater.inflate(R.layout.welcome_2, container, false);

		myView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AishuoWelcomeActivity.ShowWelcomeThree();
			}
		});

		return myView;
	}
}
