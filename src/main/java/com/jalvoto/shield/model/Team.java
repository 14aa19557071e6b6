/*
 * Extends Section with a list of Contacts, and its type is always TEAM with fixed placeholder
 * content. It parcels as a Bundle without a type, then the child sections, then the contacts as a
 * typed list. The CREATOR reads these three parts in the same order and rebuilds the rest through
 * the constructor.
 */
package com.jalvoto.shield.model;

import android.os.Bundle;
import android.os.Parcel;

import java.util.ArrayList;
import java.util.List;

public class Team extends Section {
    public static final Creator<Team>   CREATOR= new Creator<Team>() {
        @Override
        public Team createFromParcel(Parcel source) {
            Bundle b = source.readBundle();
            List<Section> sections = new ArrayList<>();
            List<Contact> contacts = new ArrayList<>();
            source.readList(sections, Section.class.getClassLoader());
            // writeTypedList stores no class names, so the reader must supply Contact.CREATOR.
            source.readTypedList(contacts, Contact.CREATOR);
            return new Team(b.getString(KEY_MODULE_ID),
                    b.getString(KEY_ID),
                    b.getString(KEY_HEADING),
                    sections,
                    contacts);
        }

        @Override
        public Team[] newArray(int size) {
            return new Team[size];
        }
    };
    private List<Contact> m_contacts;

    public Team(String modId, String id, String heading, List<Section> sections, List<Contact> contacts) {
        super(modId, id, heading, sections);
        // Keeps the caller's list itself, without copying it.
        m_contacts = contacts;
        setContent("Contacts...");
        setType(SectionType.TEAM);
    }

    public List<Contact> getContacts() {
        return m_contacts;
    }

    public void setContacts(List<Contact> contacts) {
        m_contacts = contacts;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        Bundle b = new Bundle();
        b.putString(KEY_MODULE_ID, getModuleId());
        b.putString(KEY_ID, getId());
        b.putString(KEY_HEADING, getHeading());
        // Written here but not read by the CREATOR, whose constructor call always resets content
        // to the placeholder.
        b.putString(KEY_CONTENT, getContent());
        dest.writeBundle(b);
        dest.writeList(getSections());
        dest.writeTypedList(m_contacts);
    }
}
