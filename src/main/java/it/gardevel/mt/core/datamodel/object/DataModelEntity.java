/*
 * Base for model rows read from a Recordset, carrying an untyped payload.
 */
package it.gardevel.mt.core.datamodel.object;

import it.up.core.database.Recordset;

public abstract class DataModelEntity
{

	public Object payload = null;

	public abstract boolean readFromRecordset(Recordset oRecordset);

}
