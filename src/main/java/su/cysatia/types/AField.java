/*
 * Holds a cell's text and default visibility, both fixed at construction. Vsbl, the user's show
 * choice, and the position fields stay public so screens can change them.
 */
package su.cysatia.types;

/**
 * One cell of a Record: its text, its column's visibility, and the place the screens give it.
 */
public class AField {
	public int ID;
	public int rowId;
	public int pokId;
	public int ordId;
	public int RowN;
	public int ColN;
	public int Foto;
	public int tvrkod;
	public Boolean Vsbl;
	private final String data;
	private final Boolean visible;

	public AField(String data, Boolean visible, Boolean vsbl) {
		this.data = data;
		this.visible = visible;
		this.Vsbl = vsbl;
	}

	public String getFieldData() {
		return data;
	}

	public Boolean getVisible() {
		return visible;
	}
}
