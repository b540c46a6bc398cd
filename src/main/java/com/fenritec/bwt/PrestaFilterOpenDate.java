package com.fenritec.bwt;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * This class displays 2 pickdates possibility
 */

public class PrestaFilterOpenDate extends Fragment implements DateDetailFragmentButtonListener{

	private Button buttonStartAt;
	private Button buttonEndAt;
	private TextView textViewStartAt;
	private TextView textViewEndAt;
	DateDetailFragmentButtonListener buttonStartAtListener;
	DateDetailFragmentButtonListener buttonEndAtListener;
	Calendar mDateStart;
	Calendar mDateEnd;
	private SharedPreferences preferences;
	private Button buttonDateValidate;

	@Override
	public void onCreate(Bundle saved) {
		super.onCreate(saved);
		getActivity().getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		preferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());

		// Both listeners are this fragment, so showDateDialog ends up in onSetDateButtonClicked
		// below.
		buttonStartAtListener = this;
		buttonEndAtListener = this;

		mDateStart = GregorianCalendar.getInstance();
		mDateEnd = GregorianCalendar.getInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle toSave) {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle saved) {
		View v = inflater.inflate(R.layout.filter_opendate, container, false);

		buttonStartAt = (Button)v.findViewById(R.id.buttonStartAt);
		buttonEndAt = (Button)v.findViewById(R.id.buttonEndAt);
		buttonDateValidate = (Button)v.findViewById(R.id.buttonDateValidate);
		textViewStartAt = (TextView)v.findViewById(R.id.textViewStartAt);
		textViewEndAt = (TextView)v.findViewById(R.id.textViewEndAt);

		//We define the ClickListener here
		buttonStartAt.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDateDialog(textViewStartAt);
			}
		});

		buttonEndAt.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDateDialog(textViewEndAt);
			}
		});

		// Validate only pops the back stack. The dates are already committed by setDate, so there
		// is nothing to save here.
		buttonDateValidate.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				getActivity().getSupportFragmentManager().popBackStack();
			}
		});
		
		//if a date start is saved, then we also show it
		if(preferences.contains("dateStartSaved")) {
			try {
				// Saved dates are parsed in the order Bwt.changeLocalDate wrote them. If parsing
				// fails, the error is logged, the text stays empty and the calendar keeps the current
				// time from onCreate.
				SimpleDateFormat formatter = new SimpleDateFormat(Locale.getDefault().getLanguage().trim().equals("fr") ? "dd/MM/yyyy" : "MM/dd/yyyy");
				Date dateStart = formatter.parse(preferences.getString("dateStartSaved", ""));
				textViewStartAt.setText(preferences.getString("dateStartSaved", ""));
				//We save it also in mDateStart as we gonna need this value if to compare with the end date (mDateEnd)
				mDateStart.setTime(dateStart);
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		
		if(preferences.contains("dateEndSaved")) {
			try {
				SimpleDateFormat formatter = new SimpleDateFormat(Locale.getDefault().getLanguage().trim().equals("fr") ? "dd/MM/yyyy" : "MM/dd/yyyy");
				Date dateEnd = formatter.parse(preferences.getString("dateEndSaved", ""));
				textViewEndAt.setText(preferences.getString("dateEndSaved", ""));
				//We save it also in mDateEnd as we gonna need this value if to compare with the start date (mDateStart)
				mDateEnd.setTime(dateEnd);
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}

		return v;
	}

	public void updateDate(Calendar date, TextView tv) {
		setDate(date, tv);
	}

	private void updateUi(Calendar date, TextView tv) {
		tv.setText(Bwt.changeLocalDate(date));
	}

	public void setDate(Calendar newDate, TextView tv) {
		SharedPreferences.Editor editor = preferences.edit();
		//check that the date start is still before the date end

		//in that case it the date start we set
		if(tv.getId()==textViewStartAt.getId()) {
			//but if an end date is saved and the date start is after it (not the same day) we show an error msg
			if(preferences.contains("dateEndSaved") && newDate.after(mDateEnd) && !Bwt.changeLocalDate(newDate).equals(Bwt.changeLocalDate(mDateEnd))) {
				Toast.makeText(getActivity(), getString(R.string.end_date_error), Toast.LENGTH_LONG).show();
				return;
			}
			mDateStart = newDate;
			//we replace the date add the old saved one by the new one
			editor.putString("dateStartSaved", Bwt.changeLocalDate(newDate));
			editor.commit();
			updateUi(newDate, tv);
		}
		//otherwise it is the date end
		else if(tv.getId()==textViewEndAt.getId()) {
			//but if the date end is before the date start we show an error msg
			if(newDate.before(mDateStart)) {
				Toast.makeText(getActivity(), getString(R.string.end_date_error), Toast.LENGTH_LONG).show();
			}
			//otherwise we save it but still update the start date
			else {
				//we replace the date add the old saved one by the new one
				mDateEnd = newDate;
				// The start is written together with the end, so both keys exist afterwards. The
				// start may be the current time if it was never picked.
				editor.putString("dateStartSaved", Bwt.changeLocalDate(mDateStart));
				editor.putString("dateEndSaved", Bwt.changeLocalDate(newDate));
				editor.commit();
				updateUi(mDateStart, textViewStartAt);
				updateUi(newDate, tv);
			}
		}
	}

	//We send back here which button has been pressed and call a new fragment
	private void showDateDialog(TextView tv) {
		// The field is identified by view id, so a TextView other than the two date fields opens
		// no dialog.
		if(tv.getId()==textViewStartAt.getId()) {
			buttonStartAtListener.onSetDateButtonClicked(mDateStart, tv);
		}
		else if(tv.getId()==textViewEndAt.getId()) {
			buttonEndAtListener.onSetDateButtonClicked(mDateEnd, tv);
		}
	}

	@Override
	public void onSetDateButtonClicked(Calendar date, final TextView tv) {
		DateDialogFragment ddf = DateDialogFragment.newInstance(getActivity(),
				tv.getId() == textViewEndAt.getId() ? R.string.end_at : R.string.start_at, date);
		//On appelle un listener
		ddf.setDateDialogFragmentListener(new DateDialogFragment.DateDialogFragmentListener() {
			public void dateDialogFragmentDateSet(Calendar date) {
				updateDate(date, tv);
			}

		});
		ddf.show(getFragmentManager(), "date picker dialog fragment");
	}	

}
