package com.jalvoto.shield.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvoto.shield.R;
import com.jalvoto.shield.app.AppData;
import com.jalvoto.shield.model.Section;

import java.util.List;

/**
 * List adapter for sections under one parent; whether the chevron shows depends on the section
 * type.
 */
public class SectionAdapter extends ArrayAdapter<Section> {

	private final Context m_context;
	private final List<Section> m_values;
	/**
	 * Id of the parent whose children are listed, or the folder reference used for document rows.
	 */
	private final String m_parentId;

	public SectionAdapter(Context context, List<Section> values, String parentId) {
		super(context, R.layout.row_layout_chevron, values);
		this.m_parentId = parentId;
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
		Section s = m_values.get(position);
        textView.setText(s.getHeading());
        ImageView chevron = convertView
                .findViewById(R.id.module_chevron);
        switch (s.getType()) {
            case REPORT:
            case SECTION:
            case TEAM:
                // A row equal to the parent itself shows no chevron, so it does not offer to open
                // the same level again.
                if (s.hasChildren() && !s.getId().equals(m_parentId)) {
                    chevron.setVisibility(View.VISIBLE);
                } else {
                    chevron.setVisibility(View.GONE);
                }
                break;
            case DOCUMENTS:
                // For document rows the folder key is the heading, except for the row headed
                // "Documents", which uses the heading of the parent section instead.
                String fid = m_parentId;
                if (!"Documents".equals(s.getHeading())) {
                    fid = s.getHeading();
                } else {
                    // getSection returns null when the id is not found, which would throw here.
                    Section parentSection = AppData.instance().getSection(s.getModuleId(), fid);
                    fid = parentSection.getHeading();
                }
                if (AppData.instance().hasDocumentsInFolder(fid)) {
                    chevron.setVisibility(View.VISIBLE);
                } else {
                    chevron.setVisibility(View.GONE);
                }
                break;
            // Other types keep whatever chevron visibility the recycled view had.
            default:
                break;
        }
		return convertView;
	}
}
