/*
 * Mutable holder of six public String fields, each null until assigned.
 */
package su.cysatia;

public class RowsValue {
	public String StrIdd;
	public String Kmnt;
	public String TvrId;
	public String TvrCn;
	public String TvrKol;
	public String TvrTip;
}
