package com.jalvoto.shield.app;

import android.content.Context;

import com.jalvoto.java.util.StringUtils;
import com.jalvoto.shield.model.DocumentLink;
import com.jalvoto.shield.model.Module;
import com.jalvoto.shield.model.Section;
import com.jalvoto.shield.model.Section.SectionType;
import com.jalvoto.shield.utils.InternalStorageHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide store of modules and document folders keyed by plan id, plus session flags and
 * credentials.
 */
public class AppData {

    public static String PLAN_MARKUP_TABLE_ID = "db100";
    public static String LINKS_TABLE_ID = "dbr_l";

	/**
	 * The maps are static but re-created by each constructor call, so clear() also empties data
	 * other holders may still reference.
	 */
	private static AppData m_data;
	private static Map<String, Map<String, Module>> m_modules;
	private static Map<String, Map<String, List<DocumentLink>>> m_documents;

	private String m_planId;
	private boolean m_online;
	private boolean m_singlePlan;

	private String m_email;
	private String m_password;

	/**
	 * Replaces the instance only if one exists; instance() creates it lazily otherwise.
	 */
	public static synchronized void clear() {
		if (m_data != null) {
			m_data = new AppData();
		}
	}

	public static synchronized AppData instance() {
		if (m_data == null) {
			m_data = new AppData();
		}

		return m_data;
	}

	private AppData() {
		m_modules = new HashMap<String, Map<String, Module>>();
		m_documents = new HashMap<String, Map<String, List<DocumentLink>>>();
		m_singlePlan = false;
	}

    public boolean userIsOnSinglePlan() {
        return m_singlePlan;
    }

    public void setSinglePlan(boolean singlePlan) {
        this.m_singlePlan = singlePlan;
    }

	public boolean isOnline() {
		return m_online;
	}

	public void setIsOnline(boolean isOnline) {
		this.m_online = isOnline;
	}

	/**
	 * @return list of Module objects for current plan. If no modules have been
	 *         added this will be an empty list.
	 */
	public LinkedList<Module> getModules() {
		// Returns a copy; LinkedHashMap keeps modules in the order they were added.
		Map<String, Module> modules = m_modules.get(m_planId);
		return modules != null ? new LinkedList<Module>(modules.values())
				: new LinkedList<Module>();
	}

	public String getPlanId() {
		return m_planId;
	}

	public void setPlanId(String planId) {
		this.m_planId = planId;
	}

	/**
	 * Add the minor modules of a JSON object to the given plan. Minor modules
	 * without a name take the name of their major module.
	 * 
	 * @param obj
	 *            JSON object for collection of major and minor modules.
	 * @param planId
	 *            identifies the list of modules to add to
	 */
	public void putModuleInAppData(JSONObject obj, String planId) {
		JSONArray modules;
		try {
			modules = obj.getJSONArray("majorModules");
			for (int i = 0; i < modules.length(); i++) {
				JSONObject module = modules.getJSONObject(i);
				String majorModuleName = module.getString("name");
				JSONArray minorModules = module.getJSONArray("minorModules");
				for (int j = 0; j < minorModules.length(); j++) {
					JSONObject minorModule = minorModules.getJSONObject(j);
					// getString throws when "name" is absent, ending the whole parse, not just
					// this module.
					if (StringUtils.isBlank(minorModule.getString("name"))) {
						minorModule.put("name", majorModuleName);
					}
					instance().addModule(planId, minorModule);
				}
			}
		} catch (JSONException e) {
			// A JSON error stops processing; modules already added stay in place.
			e.printStackTrace();
		}
	}

	/**
	 * Create a module object and put it in AppData
	 * 
	 * @param planId
	 *            identifies the list of modules to add to
	 * @param jsonModule
	 *            module object to convert
	 */
	void addModule(String planId, JSONObject jsonModule) {
		try {
			String moduleId = jsonModule.getString("id");
			Module module = new Module(moduleId, jsonModule.getString("name"),
					childrenToList(jsonModule.getJSONArray("children"),
							moduleId));
			// A repeated module id replaces the earlier module but keeps its original position in
			// the map.
			Map<String, Module> modules = m_modules.get(planId);
			if (modules == null) {
				modules = new LinkedHashMap<String, Module>();
			}
			modules.put(module.getId(), module);
			m_modules.put(planId, modules);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * @return list of sections converted recursively from the JSON children.
	 */
	private LinkedList<Section> childrenToList(JSONArray children,
			String moduleId) {

		LinkedList<Section> toReturn = new LinkedList<Section>();
		for (int i = 0; i < children.length(); i++) {
			// The try sits inside the loop, so a malformed child is skipped and its siblings are
			// still converted.
			try {
				JSONObject child = children.getJSONObject(i);
				String id = child.getString("id");
				toReturn.add(new Section(moduleId, id, child.getString("heading"),
						childrenToList(child.getJSONArray("children"),
								moduleId), null, SectionType.toSectionType(child
								.getString("type"))));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return toReturn;
	}

	/**
	 * Load all documents under folders.
	 */
	public void loadDocuments(Context context) {

		Map<String, List<DocumentLink>> docs = new HashMap<String, List<DocumentLink>>();

		try {
			// Reads "<planId>/documents"; if planId is null the path is "null/documents".
			JSONObject obj = new JSONObject(InternalStorageHelper.readFile(
					context, m_planId + "/documents"));
			JSONArray folders = obj.getJSONArray("folders");
			JSONObject o;
			for (int i = 0; i < folders.length(); i++) {
				o = folders.getJSONObject(i);
				String name = o.getString("name");
				String id = o.getString("id");
				JSONArray documents = o.getJSONArray("documents");
				JSONObject doc;
				List<DocumentLink> documentsList = new ArrayList<DocumentLink>();
				for (int j = 0; j < documents.length(); j++) {
					doc = documents.getJSONObject(j);
					DocumentLink link = new DocumentLink(doc.getString("name"),
							id, m_planId);
					documentsList.add(link);
				}
				// Folders are keyed by name, so two folders with the same name keep only the later
				// one's documents.
				docs.put(name, documentsList);
			}
			// Stored only after every folder parses; on any error the plan's previous documents
			// remain.
			m_documents.put(m_planId, docs);
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (IOException ie) {
			ie.printStackTrace();
		}
	}

	public boolean hasDocuments() {
		Map<String, List<DocumentLink>> folders = m_documents.get(m_planId);
		return folders != null && !folders.isEmpty();
	}

	public synchronized Section getSection(String moduleId, String sectionId) {
		// Throws if the current plan or the module has not been loaded.
		List<Section> sections = m_modules.get(m_planId).get(moduleId)
				.getSections();
		return getSectionWithIdFromChildren(sections, sectionId);
	}

	/**
	 * Depth-first search; a match among a section's descendants is returned before the section
	 * itself is checked.
	 */
	private Section getSectionWithIdFromChildren(List<Section> sections,
			String id) {

		Section toReturn = null;
		for (Section s : sections) {
			if (s.hasChildren()) {
				toReturn = getSectionWithIdFromChildren(s.getSections(), id);
			}
			if (id.equals(s.getId())) {
				toReturn = s;
			}
			if (toReturn != null) {
				return toReturn;
			}
		}
		return null;
	}

	/**
	 * Never returns null; an unknown plan or folder name gives a new empty list.
	 */
	public List<DocumentLink> getDocuments(String folderName) {
		Map<String, List<DocumentLink>> folders = m_documents.get(m_planId);
		List<DocumentLink> list = null;
		if (folders != null) {
			list = folders.get(folderName);
		}
		return list == null ? new ArrayList<DocumentLink>() : list;
	}

	public boolean hasDocumentsInFolder(String fid) {
		return !getDocuments(fid).isEmpty();
	}

	public List<Section> getDocumentFoldersAsSections() {

		List<Section> toReturn = new ArrayList<Section>();
		Map<String, List<DocumentLink>> folders = m_documents.get(m_planId);
		if (folders != null) {
			// Each folder becomes a DOCUMENTS section whose id and heading are both the folder
			// name, sorted by Section's natural order.
			for (String s : folders.keySet()) {
				toReturn.add(new Section("docs", s, s, null, null,
						SectionType.DOCUMENTS));
			}
			Collections.sort(toReturn);
		}
		return toReturn;
	}

	public String getEmail() {
		return m_email;
	}

	public void setEmail(String email) {
		this.m_email = email;
	}

	public String getPassword() {
		return m_password;
	}

	public void setPassword(String password) {
		this.m_password = password;
	}
}
