/*
 * Lists the configured mail accounts, one row per entry in the mail configuration's list, showing
 * the account name and user name. The add button opens NewMailActivity. Tapping a row opens it
 * too, with the row position under the extra "IDX". The adapter wraps the list that
 * MailConf.getMailInf returns, and onResume calls notifyDataSetChanged, so entries added, replaced
 * or removed in that list while this screen was hidden show up when it returns.
 */
package com.lannelio.wwm5.mail;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lannelio.wwm5.ModeActivity;
import com.lannelio.wwm5.R;

import java.util.List;

public class MailActivity extends ModeActivity 
	implements View.OnClickListener , AdapterView.OnItemClickListener {
		
	LayoutInflater mInflater;
	MailAdapter mAdapter;
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mail_layout);
		initTitle(R.string.title_activity_mail, R.drawable.head_icon_mail);
		findViewById(R.id.buttonAdd).setOnClickListener(this);
		mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The resource id 0 is never used, because getView inflates mail_item itself. The list
		// passed here is the configuration's own list object.
		mAdapter = new MailAdapter(this, 0, mApp.getMailConf().getMailInf());
		ListView lv = (ListView)findViewById(R.id.listViewMails);
		lv.setAdapter(mAdapter);
		lv.setOnItemClickListener(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without adding items, so the menu has nothing in it.
		return true;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		mAdapter.notifyDataSetChanged();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.buttonAdd: {
			Intent intent = new Intent(this, NewMailActivity.class);
			this.startActivity(intent);
		} break;
		default:
			break;
		}
	}
	
	class MailAdapter extends ArrayAdapter<MailInfo> {
		public MailAdapter(Context context, int textViewResourceId,
				List<MailInfo> objects) {
			super(context, textViewResourceId, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View ret = null;
			// Inflates a row only when there is no recycled view. A recycled row is reused, and
			// both of its text fields are overwritten.
			if (null == convertView) {
				ret = mInflater.inflate(R.layout.mail_item, parent, false);
			} else {
				ret = convertView;
			}
			MailInfo mi = getItem(position);
			TextView tvTitle = (TextView)ret.findViewById(R.id.textViewTitle);
			tvTitle.setText(mi.getMailName());
			TextView tvSummary = (TextView)ret.findViewById(R.id.textViewSummary);
			tvSummary.setText(mi.getUserName());
			return ret;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
			Intent intent = new Intent(this, NewMailActivity.class);
			// The position matches the index in MailConf's list, because the adapter shows that
			// list in order, so it can be used with setMailConf.
			intent.putExtra("IDX", position);
			startActivity(intent);
	}
}
