/*
 * Shows a date picker in a support DialogFragment and reports the chosen day to a listener.
 * newInstance stores the context, title resource and starting date in fields, and onCreateDialog
 * uses them to open the picker on that date. setDateDialogFragmentListener must be called before
 * the user confirms. When the user confirms, a new Calendar is built from the picked year, month
 * and day and handed to the listener.
 */
package com.fenritec.bwt;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

import java.util.Calendar;

public class DateDialogFragment extends DialogFragment {

	public interface DateDialogFragmentListener {
		void dateDialogFragmentDateSet(Calendar date);
	}

	private Context context;
	private int titleRes;
	private Calendar date;
	private DateDialogFragmentListener listener;

	public static DateDialogFragment newInstance(Context context, int titleRes, Calendar date) {
		DateDialogFragment dialogFragment = new DateDialogFragment();
		dialogFragment.context = context;
		dialogFragment.titleRes = titleRes;
		dialogFragment.date = date;
		return dialogFragment;
	}

	public void setDateDialogFragmentListener(DateDialogFragmentListener listener) {
		this.listener = listener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		DatePickerDialog dialog = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				// getInstance starts from the current moment, so the result keeps the time of day
				// of the confirmation. Only year, month and day are replaced.
				Calendar picked = Calendar.getInstance();
				// monthOfYear is zero-based like Calendar's: in FilterTest, 2030, 5, 10 is shown
				// as 06/10/2030.
				picked.set(year, monthOfYear, dayOfMonth);
				listener.dateDialogFragmentDateSet(picked);
			}
		}, date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
		dialog.setTitle(titleRes);
		return dialog;
	}
}
