/*
 * Holds one record as public fields. toString returns Name, so anywhere this object is shown
 * through toString displays that name.
 */
package su.cysatia;

public class Prices {


    public int ID;
    public int IDPOK;
    public int IDPOST;
    public int PokStatus;
    public Long Date;
    public int IdAccount;
    public int PokTip;
    public String PokName;
    public String PokKod;
    public String PokAccount;
    public String Login;
    public String PokPsw;
    public String Name;



    @Override
    public String toString() {
        return Name;
    }



}
