package com.fenritec.bwt;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

/**
 * Opens over BwtActivity and hosts the WriteReview fragment (see layout writereviewactivity).
 */
public class WriteReviewActivity extends FragmentActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.writereviewactivity);
	}
}
