/*
 * Callback delivering a chosen Calendar date and its status TextView.
 */
package com.fenritec.bwt;

import android.widget.TextView;

import java.util.Calendar;

public interface DateDetailFragmentButtonListener {
	void onSetDateButtonClicked(Calendar dateItem, TextView dateEtat); 
}
