/*
 * Holds one list row: header text, or a data object with optional override text and payload.
 */
package it.gardevel.mt.ui.view.datamodelobjectlistview;

import it.gardevel.mt.core.datamodel.object.DataModelObject;

public class DataModelObjectListViewEntry
{
	public enum Type
	{
		Header,
		Object
	}
	
	public Type type;
	public DataModelObject dataObject;
	public String text;
	public Object payload = null;
}
