package com.jalvoto.shield.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvoto.shield.R;
import com.jalvoto.shield.model.Plan;

import java.util.List;

/**
 * List adapter for plans; every plan row can be opened further.
 */
public class PlanAdapter extends ArrayAdapter<Plan> {

	private final Context m_context;
	private final List<Plan> m_values;

	public PlanAdapter(Context context, List<Plan> values) {
		super(context, R.layout.row_layout_chevron, values);
		this.m_context = context;
		this.m_values = values;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) m_context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.row_layout_chevron, parent,
					false);
		}

		TextView textView = convertView
				.findViewById(R.id.module_heading);
		Plan m = m_values.get(position);
		textView.setText(m.getHeading());
		ImageView chevron = convertView
				.findViewById(R.id.module_chevron);
		// Set VISIBLE explicitly because the row layout is shared with adapters that hide the
		// chevron.
		chevron.setVisibility(View.VISIBLE);
		return convertView;
	}
}
