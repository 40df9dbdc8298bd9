/*
 * Shows the reminders of one type in a list and opens an editor activity to add a reminder or
 * change one. Subclasses choose the store through getConf and the editor through getNewActivity.
 * The adapter reads through getConf on every call instead of keeping its own copy. So onResume
 * only has to drop expired one-shot reminders and notify it, and onPause writes the store back.
 */
package com.lannelio.wwm5.reminder;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.common.utils.Utils;
import com.lannelio.wwm5.ModeActivity;
import com.lannelio.wwm5.R;

import java.util.Date;
import java.util.List;

public abstract class ReminderActivity extends ModeActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener {
	protected Button mButtonAdd;
	ReminderAdapter mAdapter;
	/**
	 * Used by the adapter's getView, so it is set before the adapter is created.
	 */
	LayoutInflater mInflater;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.reminder_layout);

		mButtonAdd = (Button) findViewById(R.id.buttonAdd);
		mButtonAdd.setText(R.string.add_reminder_label);
		mButtonAdd.setOnClickListener(this);

		mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The filtered list passed here is a copy that the adapter does not show, because getCount
		// and getItem are overridden below.
		mAdapter = new ReminderAdapter(this, 0, getConf().getReminderInfo());
		ListView reminderList = (ListView) findViewById(R.id.listViewMails);
		reminderList.setAdapter(mAdapter);
		reminderList.setOnItemClickListener(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Removes non-repeating reminders whose time has passed while the activity was hidden,
		// before the list redraws.
		getConf().checkTimeOutReminders();
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();

		switch (id) {
		case R.id.buttonAdd:
			// Unlike onItemClick, no IDX extra is added here.
			Intent intent = new Intent(this, getNewActivity());
			intent.putExtra("TITLE", mTitle);
			startActivity(intent);
		default:
			break;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		getConf().save(mApp);
	}

	class ReminderAdapter extends ArrayAdapter<ReminderInfo> {
		public ReminderAdapter(Context context, int textViewResourceId, List<ReminderInfo> objects) {
			super(context, textViewResourceId, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses the recycled row when one is given; otherwise inflates reminder_item without
			// attaching it, because ListView adds the row itself.
			View ret = (convertView == null) ? mInflater.inflate(R.layout.reminder_item, parent, false) : convertView;
			ReminderInfo item = getItem(position);

			TextView title = (TextView) ret.findViewById(R.id.textViewTitle);
			TextView summaryTxt = (TextView) ret.findViewById(R.id.textViewSummary);
			List<Date> recur = item.getRecurEvent();
			String latestReminder;

			// The first entry of getRecurEvent is the stored time for a one-shot reminder, or the
			// next occurrence within 20 days; a repeating reminder with none in that window gets
			// the fallback text.
			if (recur.size() > 0) {
				Date latestDate = recur.get(0);
				String strFormat = getString(R.string.reminder_item_time_format);
				latestReminder = Utils.parseDateToString(latestDate, strFormat);
			} else {
				latestReminder = getString(R.string.reminder_no_in_futer);
			}
			title.setText(latestReminder);

			String repeat;
			if (item.getRepeat() == null) {
				repeat = getString(R.string.reminder_no_repeat_label);
			} else {
				repeat = getString(R.string.reminder_item_repeat_label);
			}

			String summary = getString(R.string.reminder_item_summary);
			summary = String.format(summary, new Object[] { repeat, latestReminder });
			// The second text view shows the reminder's own title.
			summaryTxt.setText(item.getTitle());

			return ret;
		}

		@Override
		public int getCount() {
			// Both overrides rebuild the type-filtered list from the shared store on each call, so
			// changes made elsewhere appear after notifyDataSetChanged without re-creating the
			// adapter.
			return getConf().getReminderInfo().size();
		}

		@Override
		public ReminderInfo getItem(int pos) {
			return getConf().getReminderInfo().get(pos);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent(this, getNewActivity());
		// IDX is the position in this type's filtered list, not in the shared store.
		intent.putExtra("IDX", position);
		intent.putExtra("TITLE", mTitle);
		startActivity(intent);
	}

	/**
	 * Called on every adapter access as well as on resume and pause.
	 */
	protected abstract ReminderConf getConf();

	protected abstract Class<?> getNewActivity();

}
