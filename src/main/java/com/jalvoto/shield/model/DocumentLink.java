package com.jalvoto.shield.model;

import java.io.File;

/**
 * Contains info about a document. This does not actually store the document,
 * only info on where to reference it internally.
 *
 */
public class DocumentLink {

	private final String	m_internalUrl;

	private final String	m_fileName;
	private final String	m_folderName;

	public DocumentLink(String fileName, String folderName, String planId) {
		m_fileName = fileName;
		m_folderName = folderName;
		m_internalUrl = File.separator + planId + File.separator + folderName + File.separator + fileName;
	}

	@Override
	public String toString() {
		return m_fileName;
	}

	public String getFolderName() {
		return m_folderName;
	}

	public String getInternalUrl() {
		return m_internalUrl;
	}

	/**
	 * @return the file name
	 */
	public String getFileName() {
		return m_fileName;
	}

	/**
	 * Equality uses the folder and file names but not the plan id. Links to the same path under
	 * different plans compare equal.
	 */
	@Override
	public boolean equals(Object other) {
		boolean result = false;
		if (other != null) {
			if (other == this) {
				result = true;
			} else if (other instanceof DocumentLink) {
				DocumentLink dl = (DocumentLink) other;
				result = m_folderName.equals(dl.m_folderName) && m_fileName.equals(dl.m_fileName);
			}
		}
		return result;
	}

	@Override
	public int hashCode() {
		return m_folderName.hashCode() + m_fileName.hashCode();
	}
}
