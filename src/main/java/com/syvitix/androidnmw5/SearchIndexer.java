/*
 * Keeps a map from a lower-cased character to the items whose index characters include it, rebuilt
 * by build() from the list given to bind(). search() trims the query and takes the bucket for its
 * first character, or the whole list for an empty query. It keeps the items whose matches()
 * accepts the trimmed query. An item that could match a query without having that query's first
 * letter among its index characters is never found.
 */
package com.syvitix.androidnmw5;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Quick local search over a list of Indexable objects: build() files each one under its index
 * characters, and search() looks only at those filed under the query's first character.
 */
public class SearchIndexer<T extends Indexable>{

	private List<T> items=new ArrayList<T>();
	private HashMap<Character, ArrayList<T>> index=new HashMap<Character, ArrayList<T>>();

	/** Sets the list to index; build() must follow, and again whenever the list changes. */
	public void bind(List<T> items){
		this.items=items;
	}

	public void build(){
		index.clear();
		for(T item:items){
			char[] chars=item.getIndexChars();
			if(chars==null)
				continue;
			for(char c:chars){
				Character key=Character.toLowerCase(c);
				// Items are visited in list order, so each bucket keeps list order. A repeat of
				// the current item can only be the bucket's last entry, which is what the check
				// below tests.
				ArrayList<T> list=index.get(key);
				if(list==null)
					index.put(key, list=new ArrayList<T>());
				// An object with the same initial twice is filed once.
				if(list.isEmpty() || list.get(list.size()-1)!=item)
					list.add(item);
			}
		}
	}

	/** The matches of the query, in list order. */
	public List<T> search(String query){
		ArrayList<T> result=new ArrayList<T>();
		String q=query==null ? "" : query.trim();
		List<T> candidates=q.length()==0 ? items : index.get(Character.toLowerCase(q.charAt(0)));
		// A missing bucket means no item has that character. Example: the query "zz" with no item
		// indexed under z returns an empty list.
		if(candidates==null)
			return result;
		for(T item:candidates){
			if(item.matches(q))
				result.add(item);
		}
		return result;
	}
}
