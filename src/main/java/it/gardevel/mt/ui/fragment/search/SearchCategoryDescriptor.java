/*
 * Plain holder pairing a category id with the text shown for it in a spinner row.
 */
package it.gardevel.mt.ui.fragment.search;

public class SearchCategoryDescriptor
{
	public String id;
	public String text;
}
