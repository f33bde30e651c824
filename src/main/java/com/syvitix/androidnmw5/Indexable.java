package com.syvitix.androidnmw5;

/**
 * Implemented by classes that can be indexed to perform a quick search.
 */

public interface Indexable{
	/**
	 * Decides if the object can be matched by a given search query.
	 */
	public boolean matches(String query);

	/**
	 * Should return the characters that will be indexed to allow search by single character,
	 * for example the initials of all the words in the object's name.
	 */
	public char[] getIndexChars();
}
