/*
 * Mutable description of one field: visibility and filter flags, header text, width and filter
 * text, plus a private ID behind SetId/GetId. toString returns Header, so adapters show the header
 * text.
 */
package su.cysatia;

public class FieldHeader {
    public Boolean Activ;
    public Boolean Visible;
    public Boolean Vsbl;
    public Boolean Filter;
    public String Header;
    public String Name;
    public int Wdth;
    public String FilterStr;
    public int IDF;
    public Boolean OtPervogo;
    private int ID;

    public void SetId(int Id_)
    {
        ID = Id_;
    }

    public int GetId()
    {
        return ID;
    }

    @Override
    public String toString()
    {
        return Header;
    }
}
