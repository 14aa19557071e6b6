/*
 * Pairs a table id with a path, both fixed at construction; the constructor throws
 * IllegalArgumentException when StringUtils.isBlank flags either one.
 */
package com.jalvoto.db.model;

import com.jalvoto.java.util.StringUtils;

public class DataTableDescriptor {

    private final String m_id;
    private final String m_path;

    public DataTableDescriptor(String id, String path){

        if(StringUtils.isBlank(id)){
            throw new IllegalArgumentException("DataTableDescriptor id cannot be empty");
        }
        if(StringUtils.isBlank(path)){
            throw new IllegalArgumentException("DataTableDescriptor path cannot be empty");
        }

        m_id = id;
        m_path = path;
    }

    public String getPath(){
        return this.m_path;
    }

    public String getId(){
        return this.m_id;
    }

    @Override
    public String toString(){
        // Path and id are joined with no separator, so path "tables/" and id "users" give
        // "tables/users".
        return this.m_path + this.m_id;
    }
}
