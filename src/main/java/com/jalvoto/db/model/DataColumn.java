/*
 * Holds one column's id, name, description, default value and display order. The constructor and
 * each setter apply the same checks, so the rules always hold. Id and name must not be blank per
 * StringUtils.isBlank. Description and default value may be empty but never null.
 */
package com.jalvoto.db.model;

import com.jalvoto.java.util.StringUtils;

public class DataColumn {
  
  private String m_id;
  private String m_name;
  private String m_description;
  private String m_defaultValue;
  /**
   * The constructor never sets this, so it is 0 until setDisplayOrder is called; any int,
   * including a negative one, is accepted.
   */
  private int m_displayOrder;

  /**
   * Checks run in argument order, so a blank id with a null description throws the id error first;
   * no field is assigned unless all four checks pass.
   */
  public DataColumn(String id, String name, String description, String defaultValue) {
    if (StringUtils.isBlank(id)) {
      throw new IllegalArgumentException("DataColumn id cannot be blank, empty or null."); 
    }
    
    if (StringUtils.isBlank(name)) {
      throw new IllegalArgumentException("DataColumn name cannot be blank, empty or null."); 
    }
    
    // An empty description passes; only null is rejected, with NullPointerException rather than
    // IllegalArgumentException.
    if (description == null) {
      throw new NullPointerException("DataColumn description cannot be null."); 
    }

    if (defaultValue == null) {
      throw new NullPointerException("DataColumn defaultValue cannot be null."); 
    }
    
    m_id = id;
    m_name = name;
    m_description = description;
    m_defaultValue = defaultValue;
  }
  
  public String getId() {
    return m_id;
  }

  public void setId(String id) {
    if (StringUtils.isBlank(id)) {
      throw new IllegalArgumentException("DataColumn id cannot be blank, empty or null."); 
    }
    
    m_id = id;
  }
  
  public String getName() {
    return m_name;
  }
  
  public void setName(String name) {
    if (StringUtils.isBlank(name)) {
      throw new IllegalArgumentException("DataColumn name cannot be blank, empty or null."); 
    }
    
    m_name = name;
  }
  
  public String getDescription() {
    return m_description;
  }
  
  public void setDescription(String description) {
    if (description == null) {
      throw new NullPointerException("DataColumn description cannot be null."); 
    }

    m_description = description;
  }
  
  public String getDefaultValue() {
    return m_defaultValue;
  }
  
  public void setDefaultValue(String defaultValue) {
    if (defaultValue == null) {
      throw new NullPointerException("DataColumn defaultValue cannot be null."); 
    }

    m_defaultValue = defaultValue; 
  }
  
  public int getDisplayOrder() {
    return m_displayOrder;
  }
  
  public void setDisplayOrder(int order) {
    m_displayOrder = order;
  }
}
