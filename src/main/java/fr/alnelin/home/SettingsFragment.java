/*
 * Shows a settings screen with one checkbox for push notifications. On each resume it reads the
 * stored registration_id from "AlnelinPrefs" and checks the box when that id is non-empty. A tap
 * flips the box and starts a background unregister or register through ServerUtilities.
 */
package fr.alnelin.home;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import fr.alnelin.R;
import fr.alnelin.push.ServerUtilities;

public class SettingsFragment extends Fragment {
	Context mContext;
	View view;
	CheckedTextView checkBoxPush;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.settings, container, false);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Set here, before onResume, which needs it to read preferences and to pass to
		// ServerUtilities.
		mContext = getActivity();
	}

	@Override
	public void onResume() {
		super.onResume();
		initItems();
	}
	
	public void initItems(){
		checkBoxPush = (CheckedTextView) view.findViewById(R.id.ctv_push);		
		SharedPreferences app_preferences = mContext.getSharedPreferences("AlnelinPrefs", Context.MODE_PRIVATE);
		String registration_id = app_preferences.getString("registration_id", "");
				
		if (!registration_id.isEmpty()) checkBoxPush.setChecked(true);
		else checkBoxPush.setChecked(false);
		
		// Set again on every resume, replacing the earlier listener on the same view.
		checkBoxPush.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The box is flipped before the background call finishes, so it shows the request
				// made; the next resume re-reads the stored id.
				if(checkBoxPush.isChecked()) {
					checkBoxPush.setChecked(false);
					ServerUtilities.unregisterInBackground(mContext);
				}
				else {
					checkBoxPush.setChecked(true);
					ServerUtilities.registerInBackground(mContext);
				}
			}
		});
	}
}
