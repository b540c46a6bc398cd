package com.fenritec.bwt;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.Map;

/** Steps shared by the sheet, review, route and large-screen tests: reaching a provider's sheet as the app does. */
final class SheetSteps {

	private SheetSteps() {}

	/** Home category row, a location fix at (lat, lng), then the results row of provider id; waits for the sheet. */
	static PrestataireDetails openSheet(BwtActivity activity, int categoryRow, double lat, double lng, String id) {
		SetMap.current_latitude = null;
		SetMap.current_longitude = null;
		activity.findViewById(categoryRow).performClick();
		TestSupport.idle();
		TestSupport.fix(activity, lat, lng);
		ListView list = activity.findViewById(R.id.listViewPrestaAll);
		TestSupport.waitFor(() -> position(list, id) >= 0);
		int position = position(list, id);
		list.performItemClick(row(list, id), position, position);
		TestSupport.waitFor(() -> activity.findViewById(R.id.scrollView1) != null && activity.findViewById(R.id.scrollView1).isShown());
		return (PrestataireDetails) current(activity);
	}

	/** The position of provider id in the results list's adapter, -1 while it is not there. */
	static int position(ListView list, String id) {
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			if (id.equals(((Map<?, ?>) adapter.getItem(i)).get("Id"))) {
				return i;
			}
		}
		return -1;
	}

	/** The shown row of provider id in the results list. */
	static View row(ListView list, String id) {
		return list.getChildAt(position(list, id) - list.getFirstVisiblePosition());
	}

	static Fragment current(BwtActivity activity) {
		TestSupport.idle();
		return activity.getSupportFragmentManager().findFragmentById(R.id.frameLayout1);
	}
}
