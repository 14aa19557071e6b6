package com.jalvoto.shield.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvoto.shield.R;
import com.jalvoto.shield.model.Module;

import java.util.List;

/**
 * List adapter for the module headings of the current plan.
 */
public class ModuleAdapter extends ArrayAdapter<Module> {

	private final Context m_context;
	private final List<Module> m_values;

	public ModuleAdapter(Context context, List<Module> values) {
		super(context, R.layout.row_layout_chevron, values);
		this.m_context = context;
		this.m_values = values;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// Inflate only when no recycled row is offered; heading and chevron are rebound every
		// time.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) m_context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.row_layout_chevron, parent,
					false);
		}

		TextView textView = convertView
				.findViewById(R.id.module_heading);
		Module m = m_values.get(position);
		textView.setText(m.getHeading());
		ImageView chevron = convertView
				.findViewById(R.id.module_chevron);
		// The chevron shows only for modules with children, since the else branch must reset a
		// recycled row.
		if (m.hasChildren()) {
			chevron.setVisibility(View.VISIBLE);
		} else {
			chevron.setVisibility(View.GONE);
		}
		return convertView;
	}
}
