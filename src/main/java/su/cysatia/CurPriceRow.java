/*
 * Plain data holder with nine public fields and no methods, so every value is set and read
 * directly.
 */
package su.cysatia;

public class CurPriceRow {
    public int Kod;
    public String Name;
    public float Kol;
    public float Cena;
    public int OrdId;
    public int MaxOrdId;
    public int PokupId;
    public int PrcId;
    public int PostId;
}
