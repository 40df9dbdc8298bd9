package com.common.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lannelio.wwm5.R;

/** A single-choice list: each row shows its item, with radio_on for the selected one. */
public class RadioArray extends ArrayAdapter<String> {
	private final int mSelected;
	private final int mLayoutId;
	private final LayoutInflater mInflater;

	public RadioArray(Context context, int selected, int layoutId, String[] items) {
		super(context, layoutId, items);
		mSelected = selected;
		mLayoutId = layoutId;
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View ret = (convertView == null) ? mInflater.inflate(mLayoutId, parent, false) : convertView;
		((TextView) ret.findViewById(R.id.textViewTitle)).setText(getItem(position));
		((ImageView) ret.findViewById(R.id.imageViewIcon))
				.setImageResource(position == mSelected ? R.drawable.radio_on : R.drawable.radio_off);
		return ret;
	}
}
