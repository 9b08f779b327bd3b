/*
 * Holds one category as three strings, a type, an id and a name, set and read through plain
 * accessors with no checks; CheckItem keeps a list of these per item.
 */
package com.jalvivio.client.android.api;

import java.io.Serializable;

/**
 * Categories
 * 
 *
 */
public class Categories implements Serializable{

	private static final long serialVersionUID = 6094610200017593748L;

	private String categoryType;
	private String id;
	private String name;
	
	public void setCategoryType(String cateoryType) {
		this.categoryType = cateoryType;
	}
	public void setId(String id) {
		this.id = id;
	}
	public void setName(String name) {
		this.name = name;
	}
	
	public String getCategoryType() {
		return categoryType;
	}
	public String getId() {
		return id;
	}
	public String getName() {
		return name;
	}
	
}
