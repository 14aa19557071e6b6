/*
 * Forms a tree node with an id, a heading and child Sections; because Section extends Module, the
 * tree can nest to any depth. Nodes sort by heading. They parcel as a Bundle of id and heading
 * followed by the section list, and the CREATOR reads them back in that same order. findSection
 * searches the children for an id.
 */
package com.jalvoto.shield.model;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

public class Module implements Comparator<Module>, Comparable<Module>, Parcelable {
	static final String	KEY_HEADING	= "heading";
	static final String	KEY_ID		= "id";

	private final String	m_id;
	private final String	m_heading;
	private final LinkedList<Section> m_sections;

	/**
	 * Copies the given list, so later changes to the caller's list do not reach this module; null
	 * becomes an empty list.
	 */
	public Module(String id, String heading, List<Section> sections) {
		m_id = id;
		m_heading = heading;
		if (sections == null) {
			m_sections = new LinkedList<>();
		} else {
			m_sections = new LinkedList<>(sections);
		}
	}

	/**
	 * Returns the live list, so changes made through it alter the module and what gets parceled.
	 */
	public LinkedList<Section> getSections() {
		return m_sections;
	}

	public boolean hasChildren() {
		return !m_sections.isEmpty();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The Bundle must come before the list, because createFromParcel reads in that order.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		Bundle extras = new Bundle();
		extras.putString(KEY_ID, m_id);
		extras.putString(KEY_HEADING, m_heading);
		dest.writeBundle(extras);
		dest.writeList(m_sections);
	}

	@Override
	public int compareTo(@NonNull Module another) {
		return compare(this, another);
	}

	@Override
	public int compare(Module lhs, Module rhs) {
		return lhs.getHeading().compareTo(rhs.getHeading());
	}

	public String getHeading() {
		return m_heading;
	}

	public String getId() {
		return m_id;
	}

	@Override
	public String toString() {
		return getHeading();
	}

	public static final Creator<Module>	CREATOR	= new Creator<Module>() {
													@Override
													public Module createFromParcel(Parcel source) {
														// Each nested section is read with its own class's
														// CREATOR, so a Team comes back as a Team.
														Bundle b = source.readBundle(getClass().getClassLoader());
														List<Section> sections = new ArrayList<>();
														source.readList(sections, Section.class.getClassLoader());
														return new Module(b.getString(KEY_ID), b
																.getString(KEY_HEADING),
																sections);
													}

													@Override
													public Module[] newArray(int size) {
														return new Module[size];
													}
												};

	// Depth-first search through the nested sections.
	public Section findSection(String id) {
	    for(Section s: m_sections)
	    {
	        // Tests each child's id before descending into it, so the first match in pre-order
	        // wins. The module's own id is never tested, and a child with a null id throws.
	        if(s.getId().equals(id))
	        {
	            return s;
            }
            if(s.hasChildren())
            {
                s = s.findSection(id);
                if(s!=null) return s;
            }
        }
        return null;
    }
}
