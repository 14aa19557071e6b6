/*
 * Holds a plan's heading and id and sorts by heading; with no equals override, two plans with the
 * same id stay unequal.
 */
package com.jalvoto.shield.model;

import android.support.annotation.NonNull;

import java.util.Comparator;

public class Plan implements Comparator<Plan>, Comparable<Plan> {

	private final String	m_heading;
	private final String	m_id;

	public Plan(String heading, String id) {
		m_heading = heading;
		m_id = id;
	}

	public String getId() {
		return m_id;
	}

	public String getHeading() {
		return m_heading;
	}

	@Override
	public String toString() {
		return getHeading();
	}

	@Override
	public int compareTo(@NonNull Plan another) {
		return compare(this, another);
	}

	@Override
	public int compare(Plan lhs, Plan rhs) {
		return lhs.getHeading().compareTo(rhs.getHeading());
	}
}
