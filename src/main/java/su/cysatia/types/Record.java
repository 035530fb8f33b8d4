/*
 * Wraps a row's fields; getFields returns that same array, not a copy.
 */
package su.cysatia.types;

/**
 * One row of a table, its fields in column order.
 */
public class Record {
	private final AField[] fields;

	public Record(AField[] fields) {
		this.fields = fields;
	}

	public AField[] getFields() {
		return fields;
	}
}
