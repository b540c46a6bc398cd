package com.fenritec.bwt;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

/**
 * Opens over BwtActivity and hosts the SaveMap fragment (see layout savemapactivity).
 */
public class SaveMapActivity extends FragmentActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.savemapactivity);
	}
}
