/*
 * One page of comics plus paging counters; toString reports array length and overall total.
 */
package com.bravelix.model.comic;

public class ComicsListPaged {
	public IssueVariation[] comics;
	public int currentPage, numPages, totalNumItems;
	@Override
	public String toString() {
		// Throws NullPointerException if comics was never set.
		return "Comics: " + comics.length + "-" + totalNumItems;
	}
}
