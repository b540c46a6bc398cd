package com.fenritec.bwt;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

/**
 * Opens over BwtActivity and hosts the Parameters fragment (see layout preferencesactivity).
 */
public class ParametersActivity extends FragmentActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.preferencesactivity);
	}
}
