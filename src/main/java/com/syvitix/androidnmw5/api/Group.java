/*
 * Describes a community and lets a searchable list filter it with matches and index it with
 * getIndexChars, both based on the name.
 */
package com.syvitix.androidnmw5.api;

import com.syvitix.androidnmw5.Indexable;

/**
 * A community. isClosed: 0 open, 1 closed, 2 private; type: 0 group, 1 event, 2 public page.
 */
public class Group implements Indexable{
	public int id, isClosed, adminLevel, type;
	/** unix seconds; an event's start */
	public int startTime;
	public String name, photo;
	public boolean isAdmin;

	/**
	 * Case-insensitive: every word of the query must begin one of the name's words, in any order.
	 */
	@Override
	public boolean matches(String query){
		// A group with no name never matches a query, and getIndexChars returns an empty array for
		// it.
		if(name==null)
			return false;
		String[] words=name.toLowerCase().split("\\s+");
		// For example, the query "mo cl" matches the name "Chess Club Moscow", because "mo" begins
		// "moscow" and "cl" begins "club".
		for(String q:query.toLowerCase().trim().split("\\s+")){
			boolean found=false;
			for(String w:words){
				if(w.startsWith(q)){
					found=true;
					break;
				}
			}
			if(!found)
				return false;
		}
		return true;
	}

	/**
	 * The lower-case first letter of each word of the name.
	 */
	@Override
	public char[] getIndexChars(){
		StringBuilder sb=new StringBuilder();
		if(name!=null){
			for(String w:name.toLowerCase().split("\\s+")){
				if(w.length()>0)
					sb.append(w.charAt(0));
			}
		}
		return sb.toString().toCharArray();
	}
}
