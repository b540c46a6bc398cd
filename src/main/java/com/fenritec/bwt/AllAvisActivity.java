package com.fenritec.bwt;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

/**
 * Opens over BwtActivity and hosts the AllAvis fragment (see layout allavisactivity).
 */
public class AllAvisActivity extends FragmentActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.allavisactivity);
	}
}
