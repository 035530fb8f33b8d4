/*
 * Holds one price record as public boxed fields, with no behavior. Every field starts as null
 * until some caller assigns it.
 */
package su.cysatia;

public class PriceRec {
	    public Integer Id;
	    public Integer PstId;
	    public String  NC;
	    public String  Hp;
	    public String  Gst;
	    public String  NG;
	    public String  P;
	    public String  Nm;
	    public String  Kmnt;
	    public Integer Bp;
	    public Float   Cn;
	    public Float   Cn0;
	    public Float   Cn1;
	    public Float   Vght;
	    public Integer GrpPst;
	    public Boolean HitPrdg;
	    public Boolean Rsprdg;
	    public Integer CS;
	    public Integer FotoSize;
	    public Boolean Del;
	    public Integer DP;    
}
