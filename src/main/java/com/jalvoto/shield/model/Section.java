/*
 * Extends Module with a parent module id, text content and a SectionType. It parcels as a Bundle
 * followed by the child list. The type is stored as its lowercase name, and toSectionType maps
 * that name back. The four-argument constructor leaves content and type null until they are set.
 */
package com.jalvoto.shield.model;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class Section extends Module implements Parcelable {

	public enum SectionType {

		DOCUMENTS, REPORT, SECTION, TEAM;

		/**
		 * Matching is case-sensitive, and any unknown string maps to SECTION: "report" gives
		 * REPORT, but "Report" gives SECTION. A null argument throws, because switch on a String
		 * dereferences it.
		 */
		public static SectionType toSectionType(String sec) {
			SectionType st;
			switch(sec)
			{
				case "documents":
                    st = DOCUMENTS;
                    break;
				case "report":
					st = REPORT;
					break;
				case "team":
					st =TEAM;
					break;
				case "section":
				default:
					st = SECTION;
					break;
			}
			return st;
		}
	}

	static final String		KEY_CONTENT		= "content";
	private static final String			KEY_SECTION_TYPE	= "type";
	static final String		KEY_MODULE_ID	= "modId";

	public static final Creator<Section>	CREATOR			= new Creator<Section>() {
																@Override
																public Section createFromParcel(Parcel source) {
																	Bundle b = source.readBundle();
																	List<Section> sections = new ArrayList<>();
																	source.readList(sections, Section.class.getClassLoader());
																	return new Section(b.getString(KEY_MODULE_ID), b.getString(KEY_ID), b
																			.getString(KEY_HEADING), sections,
																			b.getString(KEY_CONTENT), SectionType
																					.toSectionType(b.getString
																							(KEY_SECTION_TYPE)));
																}

																@Override
																public Section[] newArray(int size) {
																	return new Section[size];
																}
															};
	private String		m_content;
	private final String		m_moduleId;
	private SectionType	m_type;

	/**
	 * Leaves m_type null, and writeToParcel calls m_type.name(), so a type must be set before this
	 * section is parceled.
	 */
	public Section(String modId, String id, String heading, List<Section> sections) {
		super(id, heading, sections);
		m_moduleId = modId;
	}

	public Section(String modId, String id, String heading, List<Section> sections, String content,
				   SectionType type) {
		super(id, heading, sections);
		m_moduleId = modId;
		m_content = content;
		m_type = type;
	}

	public String getContent() {
		return m_content;
	}

	public void setContent(String content) {
		m_content = content;
	}

	@Override
	public String toString() {
		return getHeading();
	}

	public SectionType getType() {
		return m_type;
	}

	public void setType(SectionType type) {
		this.m_type = type;
	}

	public String getModuleId() {
		return m_moduleId;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		Bundle extras = new Bundle();
		extras.putString(KEY_MODULE_ID, m_moduleId);
		extras.putString(KEY_ID, getId());
		extras.putString(KEY_HEADING, getHeading());
		extras.putString(KEY_CONTENT, m_content);
		// The lowercased name matches the case labels of toSectionType, so TEAM round-trips as
		// "team".
		extras.putString(KEY_SECTION_TYPE, m_type.name().toLowerCase());
		dest.writeBundle(extras);
		dest.writeList(getSections());
	}
}
