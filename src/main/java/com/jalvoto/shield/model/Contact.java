/*
 * Holds a contact's name, phone number and email. Ordering, through both Comparable and
 * Comparator, uses only the name, while equality and hashing use only the email. It parcels itself
 * as a single Bundle.
 */
package com.jalvoto.shield.model;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import java.util.Comparator;

public class Contact implements Comparator<Contact>, Comparable<Contact>, Parcelable {
	private static final String	KEY_EMAIL	= "email";
	private static final String	KEY_NAME		= "name";
	private static final String	KEY_NUMBER	= "number";

	private final String	m_email;
	private final String	m_name;

	private final String	m_phoneNumber;

	public Contact(String name, String phoneNumber, String email) {
		m_name = name;
		m_phoneNumber = phoneNumber;
		m_email = email;
	}

	public String getName() {
		return m_name;
	}

	public String getPhoneNumber() {
		return m_phoneNumber;
	}

	@Override
	public String toString() {
		return m_name;
	}

	public String getEmail() {
		return m_email;
	}

	/**
	 * Compares names with String.compareTo, so the sort is case-sensitive and a null name on
	 * either side throws.
	 */
	@Override
	public int compare(Contact lhs, Contact rhs) {
		return lhs.getName().compareTo(rhs.getName());
	}

	@Override
	public int compareTo(@NonNull Contact another) {
		return compare(this, another);
	}

	/**
	 * Two contacts with the same email are equal even if their names differ; a null m_email
	 * throws.
	 */
	@Override
	public boolean equals(Object contact) {
		return contact instanceof Contact && m_email.compareTo(((Contact) contact).getEmail()) == 0;
	}

	@Override
	public int hashCode() {
		return m_email.hashCode();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		Bundle b = new Bundle();
		b.putString(KEY_EMAIL, m_email);
		b.putString(KEY_NAME, m_name);
		b.putString(KEY_NUMBER, m_phoneNumber);
		dest.writeBundle(b);
	}

	/**
	 * Reads the one Bundle that writeToParcel wrote, then passes its values in the constructor's
	 * name, number, email order.
	 */
	public static final Creator<Contact>	CREATOR	= new Creator<Contact>() {
		@Override
		public Contact createFromParcel(Parcel source) {
			Bundle b = source.readBundle();
			return new Contact(b.getString(KEY_NAME), b.getString(KEY_NUMBER), b.getString(KEY_EMAIL));
		}

		@Override
		public Contact[] newArray(int size) {
			return new Contact[size];
		}
	};
}
