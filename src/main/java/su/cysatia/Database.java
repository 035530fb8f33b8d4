/*
 * Creates and queries the app's SQLite tables: price rows per supplier, order lines, orders,
 * per-supplier column headers, accounts and suppliers. getTableDataWithWhere pairs each column by
 * position with the header rows that getFieldsHeaders makes from TABLES, so both depend on the
 * order of each array below. A current order line has ORDERID 0 and STATUS 0. insertUpdateOrder
 * and insertDeleteOrder touch only STATUS 0 lines, and sendOrderPostavshiku or sendOrderInArhiv
 * give lines an order number with status 1 or 5. replacePrice swaps a supplier's price and points
 * its order lines at the new row ids.
 */
package su.cysatia;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import su.cysatia.types.AField;
import su.cysatia.types.Record;
import su.cysatia.utils.Utils;

/**
 * The app's SQLite store. The screens read records by field index, so the column order of the
 * tables below is fixed: each column is {name, type, header, visible}.
 */
public class Database extends SQLiteOpenHelper {

	/**
	 * Maps each table name to its columns. onCreate builds CREATE TABLE from col[0] and col[1],
	 * and getFieldsHeaders seeds Headers from col[0], col[2] and col[3]. The order inside each
	 * array matters; the order of the map does not.
	 */
	private static final Map<String, String[][]> TABLES = new HashMap<String, String[][]>();
	static {
		TABLES.put("Price", new String[][] {
				{ "ID", "INTEGER PRIMARY KEY", "F", "1" },
				{ "KOD", "INTEGER", "Код", "1" },
				{ "NAME", "TEXT", "Наименование", "1" },
				{ "NC", "TEXT", "Артикул", "1" },
				{ "CENA", "REAL", "Цена", "1" },
				{ "HP", "TEXT", "Характеристика", "1" },
				{ "GST", "TEXT", "ГОСТ", "1" },
				{ "NG", "TEXT", "Группа", "1" },
				{ "P", "TEXT", "Производитель", "1" },
				{ "BP", "INTEGER", "Упаковка", "1" },
				{ "CN0", "REAL", "Специальная цена", "1" },
				{ "CN1", "REAL", "Крупный опт", "1" },
				{ "KMNT", "TEXT", "Информация", "1" },
				{ "VGHT", "REAL", "Вес", "0" },
				{ "GRPPST", "INTEGER", "Группа поставщика", "0" },
				{ "HITPRDG", "INTEGER", "Хит продаж", "0" },
				{ "RSPRDG", "INTEGER", "Распродажа", "0" },
				{ "FOTOSIZE", "INTEGER", "Размер фото", "0" },
				{ "CS", "INTEGER", "CS", "0" },
				{ "DEL", "INTEGER", "Удален", "0" },
				{ "DP", "INTEGER", "DP", "0" },
				{ "ID_POSTAVSHIK", "INTEGER", "Поставщик", "0" },
				{ "NAME0", "TEXT", "Наименование", "0" } });
		// ID_PRICE comes first, so field 0 of an OrderPrice record is the price row id, not the
		// line's own ID.
		TABLES.put("OrderPrice", new String[][] {
				{ "ID_PRICE", "INTEGER", "ID", "0" },
				{ "ID", "INTEGER PRIMARY KEY", "Строка", "0" },
				{ "ID_POST", "INTEGER", "Поставщик", "0" },
				{ "ORDERID", "INTEGER", "Заявка", "0" },
				{ "ID_POK", "INTEGER", "Покупатель", "0" },
				{ "STATUS", "INTEGER", "Статус", "0" },
				{ "KOD", "INTEGER", "Код", "1" },
				{ "NAME", "TEXT", "Наименование", "1" },
				{ "NC", "TEXT", "Артикул", "1" },
				{ "KOL", "INTEGER", "Количество", "1" },
				{ "CENA", "REAL", "Цена", "1" },
				{ "SUMMA", "REAL", "Сумма", "1" },
				{ "P", "TEXT", "Производитель", "1" },
				{ "DATE", "INTEGER", "Дата", "1" },
				{ "KMNT", "TEXT", "Комментарий", "1" } });
		TABLES.put("OrdersList", new String[][] {
				{ "ID", "INTEGER PRIMARY KEY", "№ заявки", "1" },
				{ "STATUS", "INTEGER", "Статус", "1" },
				{ "DATE", "INTEGER", "Дата", "1" },
				{ "ID_POSTAVSHIK", "INTEGER", "Поставщик", "0" },
				{ "ID_POKUPATEL", "INTEGER", "Покупатель", "0" } });
	}

	/** The price column of each price type (PRCTIP 0, 1, 2). */
	private static final String[] PRICE_TYPES = { "CENA", "CN0", "CN1" };

	public Database(Context context) {
		// Version 1 of the file cysatia.db; SQLiteOpenHelper runs onCreate only when the file
		// doesn't exist yet.
		super(context, "cysatia.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		for (Map.Entry<String, String[][]> t : TABLES.entrySet()) {
			StringBuilder sql = new StringBuilder();
			for (String[] col : t.getValue()) {
				// Joins "NAME TYPE" pairs with commas, for example "ID INTEGER PRIMARY KEY, KOD
				// INTEGER, ...". An empty builder marks the first column, which gets no leading
				// comma.
				sql.append(sql.length() == 0 ? "" : ", ").append(col[0]).append(' ').append(col[1]);
			}
			db.execSQL("CREATE TABLE [" + t.getKey() + "] (" + sql + ")");
		}
		// Headers holds one row per column, table and supplier. VSBL is the user's show choice,
		// and ACTIV, FILTERSTR and OTPERVOGO describe the column filter; all start from their
		// defaults when getFieldsHeaders inserts a row.
		db.execSQL("CREATE TABLE Headers (ID INTEGER PRIMARY KEY, TBL TEXT, POSTID INTEGER, NAME TEXT,"
				+ " HEADER TEXT, VISIBLE INTEGER, VSBL INTEGER DEFAULT 1, ACTIV INTEGER DEFAULT 0,"
				+ " FILTERSTR TEXT DEFAULT '', OTPERVOGO INTEGER DEFAULT 0)");
		// getKlientList reads Pokup columns by index and insertUpdatePokup writes them by
		// position, so this column order is fixed.
		db.execSQL("CREATE TABLE Pokup (ID_ACCOUNT INTEGER PRIMARY KEY, ID_POK INTEGER, ID_POST INTEGER,"
				+ " SOST_POK INTEGER, DATE INTEGER, TIP INTEGER, POK_NAME TEXT, KOD TEXT, POK_ACCOUNT TEXT,"
				+ " LOGIN TEXT, PSWRD TEXT, POST_NAME TEXT)");
		db.execSQL("CREATE TABLE Postavshik (ID INTEGER PRIMARY KEY, NAME TEXT, DATE INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Rows of table matching where, sorted by order; intval = {offset, limit (no limit when <= 0),
	 * PostId of the headers, out: count of the matching rows}.
	 */
	public Record[] getTableDataWithWhere(Context cont, String table, String where, String order,
			int[] intval) {
		// A blank where adds no WHERE clause, so every row of the table is read and counted.
		String cond = where.trim().equals("") ? "" : " WHERE " + where;
		// Headers are read first so that cell i of each row can take header i. SELECT * returns
		// columns in CREATE TABLE order, which is also the order of the header rows.
		List<FieldHeader> hdrs = getFieldsHeaders(table, intval[2], false);
		List<Record> rows = new ArrayList<Record>();
		try {
			SQLiteDatabase db = getReadableDatabase();
			// The count ignores offset and limit, so it is the total the pager can move through.
			// For example, 25 matching rows with offset 20 and limit 20 give count 25 and 5 rows.
			intval[3] = (int) DatabaseUtils.longForQuery(db, "SELECT COUNT(*) FROM [" + table + "]" + cond, null);
			String sql = "SELECT * FROM [" + table + "]" + cond + " " + order;
			// With a limit of 0 or less, the offset is not applied either, and every matching row
			// is returned.
			Cursor c = intval[1] > 0
					? db.rawQuery(sql + " LIMIT ? OFFSET ?", new String[] { String.valueOf(intval[1]), String.valueOf(intval[0]) })
					: db.rawQuery(sql, null);
			while (c.moveToNext()) {
				AField[] flds = new AField[c.getColumnCount()];
				for (int i = 0; i < flds.length; i++) {
					FieldHeader h = hdrs.get(i);
					// NULL cells become empty text. Each cell carries its column's default
					// visibility, the user's show choice and the header row id.
					flds[i] = new AField(c.isNull(i) ? "" : c.getString(i), h.Visible, h.Vsbl);
					flds[i].ID = h.IDF;
				}
				rows.add(new Record(flds));
			}
			c.close();
		} catch (SQLException e) {
			// On an SQL error, the message is shown as an alert and the rows collected so far,
			// normally none, are returned. intval[3] changes only if the count query ran.
			Utils.showException(e.getMessage(), cont);
		}
		return rows.toArray(new Record[0]);
	}

	/** Count of the rows of table that a filter fragment (empty, or " AND ...") lets through. */
	public int getNoOfRecords(String table, String where) {
		// The condition (1 = 1) makes an empty fragment valid and lets a non-empty one start with
		// AND, for example " AND ORDERID = 0".
		return (int) DatabaseUtils.longForQuery(getReadableDatabase(),
				"SELECT COUNT(*) FROM [" + table + "] WHERE (1 = 1)" + where, null);
	}

	/**
	 * The column headers of table for the supplier postId, in column order, made from the built-in
	 * defaults on first use; b leaves column 0 out.
	 */
	public List<FieldHeader> getFieldsHeaders(String table, int postId, boolean b) {
		SQLiteDatabase db = getWritableDatabase();
		String[] args = { table, String.valueOf(postId) };
		// On first use for this table and supplier, one header row is inserted per TABLES column
		// in array order, and the new IDs grow in that order for ORDER BY ID. Each supplier gets
		// its own copy, so hiding a column for one supplier leaves another unchanged. table must
		// be one of the TABLES keys.
		if (DatabaseUtils.longForQuery(db, "SELECT COUNT(*) FROM Headers WHERE TBL = ? AND POSTID = ?", args) == 0) {
			for (String[] col : TABLES.get(table)) {
				db.execSQL("INSERT INTO Headers (TBL, POSTID, NAME, HEADER, VISIBLE) VALUES (?, ?, ?, ?, ?)",
						new Object[] { table, postId, col[0], col[2], col[3] });
			}
		}
		List<FieldHeader> hdrs = new ArrayList<FieldHeader>();
		Cursor c = db.rawQuery("SELECT ID, NAME, HEADER, VISIBLE, VSBL, ACTIV, FILTERSTR, OTPERVOGO"
				+ " FROM Headers WHERE TBL = ? AND POSTID = ? ORDER BY ID", args);
		while (c.moveToNext()) {
			FieldHeader h = new FieldHeader();
			h.IDF = c.getInt(0);
			h.SetId(h.IDF);
			h.Name = c.getString(1);
			h.Header = c.getString(2);
			// VISIBLE was inserted as the text "1" or "0"; it is read back as an integer and
			// compared with 1.
			h.Visible = c.getInt(3) == 1;
			h.Vsbl = c.getInt(4) == 1;
			h.Activ = c.getInt(5) == 1;
			// A column whose filter is active starts with Filter on.
			h.Filter = h.Activ;
			h.FilterStr = c.getString(6);
			h.OtPervogo = c.getInt(7) == 1;
			// With b set, the row at cursor position 0, the table's first column, is skipped, so
			// for Price the list starts at KOD.
			if (!b || c.getPosition() > 0) {
				hdrs.add(h);
			}
		}
		c.close();
		return hdrs;
	}

	/** Keeps the filter text and flags of each header. */
	public void SetFilterHeaders(List<FieldHeader> items, int postId) {
		for (FieldHeader h : items) {
			// Booleans are bound as they are, and getFieldsHeaders reads true back as 1. Each
			// header is matched by its row ID, IDF, and each update is its own statement.
			getWritableDatabase().execSQL("UPDATE Headers SET FILTERSTR = ?, ACTIV = ?, OTPERVOGO = ? WHERE ID = ?",
					new Object[] { h.FilterStr, h.Activ, h.OtPervogo, h.IDF });
		}
	}

	/** Keeps which columns are shown. */
	public void SetVsblHeaders(List<FieldHeader> items, int postId) {
		for (FieldHeader h : items) {
			// Only VSBL changes; each header row is found by IDF.
			getWritableDatabase().execSQL("UPDATE Headers SET VSBL = ? WHERE ID = ?", new Object[] { h.Vsbl, h.IDF });
		}
	}

	/** The price row prcId with its price of type prcTip, and the quantity of its current-order line. */
	public CurPriceRow getCurrentPriceRow(int prcId, int pokId, int postId, int prcTip) {
		CurPriceRow rw = new CurPriceRow();
		rw.PrcId = prcId;
		rw.PostId = postId;
		rw.PokupId = pokId;
		SQLiteDatabase db = getReadableDatabase();
		// prcTip picks the price column through PRICE_TYPES, so it must be 0, 1 or 2; for example,
		// 2 reads CN1. The name is placed in the SQL text because a bound parameter can't name a
		// column.
		Cursor c = db.rawQuery("SELECT KOD, NAME, " + PRICE_TYPES[prcTip] + " FROM Price WHERE ID = ?",
				new String[] { String.valueOf(prcId) });
		// Without a price row, code, name and price keep their default values.
		if (c.moveToFirst()) {
			rw.Kod = c.getInt(0);
			rw.Name = c.getString(1);
			rw.Cena = c.getFloat(2);
		}
		c.close();
		// Looks only at this buyer's current order (ORDERID 0, STATUS 0). Without a line there,
		// Kol keeps its default.
		c = db.rawQuery("SELECT KOL FROM OrderPrice WHERE ORDERID = 0 AND STATUS = 0 AND ID_PRICE = ? AND ID_POK = ?",
				new String[] { String.valueOf(prcId), String.valueOf(pokId) });
		if (c.moveToFirst()) {
			rw.Kol = c.getFloat(0);
		}
		c.close();
		return rw;
	}

	/** Puts the price row prcId into order ordId, or changes its quantity and price there. */
	public void insertUpdateOrder(int ordId, int prcId, int postId, float kol, int pokId, float cena) {
		SQLiteDatabase db = getWritableDatabase();
		// Dates are stored as Unix seconds.
		long now = System.currentTimeMillis() / 1000;
		ContentValues cv = new ContentValues();
		cv.put("KOL", kol);
		cv.put("CENA", cena);
		// The sum is computed here from the quantity and price, for example 4 × 19 = 76.
		cv.put("SUMMA", kol * cena);
		cv.put("DATE", now);
		// First tries to change the line already in the order; only this buyer's unsent lines
		// (STATUS 0) match. Calling again with a new quantity replaces it instead of adding a
		// second line.
		if (db.update("OrderPrice", cv, "ORDERID = ? AND ID_PRICE = ? AND ID_POK = ? AND STATUS = 0",
				new String[] { String.valueOf(ordId), String.valueOf(prcId), String.valueOf(pokId) }) == 0) {
			// When no line matched, code, name, article and maker are copied from the price row.
			// If prcId has no price row, the SELECT yields nothing and no line is inserted. A
			// quantity of 0 is stored as well.
			db.execSQL("INSERT INTO OrderPrice (ID_PRICE, ID_POST, ORDERID, ID_POK, STATUS, KOD, NAME, NC, P, KMNT,"
					+ " KOL, CENA, SUMMA, DATE) SELECT ID, ?, ?, ?, 0, KOD, NAME, NC, P, '', ?, ?, ?, ? FROM Price WHERE ID = ?",
					new Object[] { postId, ordId, pokId, kol, cena, kol * cena, now, prcId });
		}
	}

	/** Removes the price row prcId from order ordId. */
	public void insertDeleteOrder(int ordId, int prcId) {
		// Only STATUS 0 lines are removed, so sent (1) or archived (5) lines stay. The buyer is
		// not part of the match.
		getWritableDatabase().delete("OrderPrice", "ORDERID = ? AND ID_PRICE = ? AND STATUS = 0",
				new String[] { String.valueOf(ordId), String.valueOf(prcId) });
	}

	/**
	 * The current lines sent (quantity not 0) become order ordId of the supplier, status 1; the
	 * lines errIdd lists ("~"-separated ID_PRICEs the supplier didn't find) stay in the current order.
	 */
	public void sendOrderPostavshiku(int ordId, String errIdd, int postId, int pokId) {
		SQLiteDatabase db = getWritableDatabase();
		db.execSQL("UPDATE OrderPrice SET ORDERID = ?, STATUS = 1"
				+ " WHERE ORDERID = 0 AND STATUS = 0 AND ID_POST = ? AND ID_POK = ? AND KOL <> 0"
				+ " AND INSTR('~' || ? || '~', '~' || ID_PRICE || '~') = 0",
				new Object[] { ordId, postId, pokId, errIdd });
		// OR REPLACE lets a resend with the same ordId overwrite its OrdersList row instead of
		// failing on the primary key.
		db.execSQL("INSERT OR REPLACE INTO OrdersList (ID, STATUS, DATE, ID_POSTAVSHIK, ID_POKUPATEL) VALUES (?, 1, ?, ?, ?)",
				new Object[] { ordId, System.currentTimeMillis() / 1000, postId, pokId });
	}

	/** The current lines of each supplier and buyer become an archived order, status 5. */
	public void sendOrderInArhiv() {
		SQLiteDatabase db = getWritableDatabase();
		// Makes one archived order for each distinct supplier and buyer pair among the current
		// lines.
		Cursor c = db.rawQuery("SELECT DISTINCT ID_POST, ID_POK FROM OrderPrice WHERE ORDERID = 0 AND STATUS = 0", null);
		while (c.moveToNext()) {
			// The next order number is one above the largest in OrdersList, or 1 when it is empty.
			// It is read again in each pass because each pass inserts one; for example, after
			// order 1001, two pairs get 1002 and 1003.
			long id = DatabaseUtils.longForQuery(db, "SELECT IFNULL(MAX(ID), 0) + 1 FROM OrdersList", null);
			db.execSQL("INSERT INTO OrdersList (ID, STATUS, DATE, ID_POSTAVSHIK, ID_POKUPATEL) VALUES (?, 5, ?, ?, ?)",
					new Object[] { id, System.currentTimeMillis() / 1000, c.getInt(0), c.getInt(1) });
			db.execSQL("UPDATE OrderPrice SET ORDERID = ?, STATUS = 5 WHERE ORDERID = 0 AND STATUS = 0 AND ID_POST = ? AND ID_POK = ?",
					new Object[] { id, c.getInt(0), c.getInt(1) });
		}
		c.close();
	}

	/** The connected accounts, with sub-accounts. */
	public List<Prices> getKlientList() {
		List<Prices> prcs = new ArrayList<Prices>();
		// The indexes below follow the Pokup column order given in onCreate.
		Cursor c = getReadableDatabase().rawQuery("SELECT * FROM Pokup", null);
		while (c.moveToNext()) {
			Prices p = new Prices();
			p.IdAccount = c.getInt(0);
			p.IDPOK = c.getInt(1);
			// ID takes the buyer id as well.
			p.ID = p.IDPOK;
			p.IDPOST = c.getInt(2);
			p.PokStatus = c.getInt(3);
			p.Date = c.getLong(4);
			p.PokTip = c.getInt(5);
			p.PokName = c.getString(6);
			p.PokKod = c.getString(7);
			p.PokAccount = c.getString(8);
			p.Login = c.getString(9);
			p.PokPsw = c.getString(10);
			p.Name = c.getString(11);
			prcs.add(p);
		}
		c.close();
		return prcs;
	}

	/** Stores the account p, replacing the one with its ID_ACCOUNT. */
	public void insertUpdatePokup(Prices p) {
		// Binds values by position in Pokup column order; null texts are stored as empty strings.
		getWritableDatabase().execSQL("INSERT OR REPLACE INTO Pokup VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
				new Object[] { p.IdAccount, p.IDPOK, p.IDPOST, p.PokStatus, p.Date, p.PokTip, text(p.PokName),
						text(p.PokKod), text(p.PokAccount), text(p.Login), text(p.PokPsw), text(p.Name) });
	}

	public void insertUpdatePost(int id, String name, Long date) {
		// Stores the supplier, replacing any row with the same id. A null name becomes empty; a
		// null date is bound as given.
		getWritableDatabase().execSQL("INSERT OR REPLACE INTO Postavshik VALUES (?, ?, ?)",
				new Object[] { id, text(name), date });
	}

	/** Replaces the price rows of the supplier postId. */
	public void replacePrice(int postId, List<PriceRec> rows) {
		SQLiteDatabase db = getWritableDatabase();
		// NAME0 holds the name lowered by Russian rules. SQLite's LIKE folds only ASCII letters,
		// so a lower-case pattern on NAME0 still finds Cyrillic names typed in any case.
		Locale russian = new Locale("RU");
		// The delete, the inserts and the re-pointing run in one transaction. If any step throws,
		// endTransaction without setTransactionSuccessful rolls back and the old price stays.
		db.beginTransaction();
		try {
			db.delete("Price", "ID_POSTAVSHIK = ?", new String[] { String.valueOf(postId) });
			for (PriceRec r : rows) {
				// ID is left out, so SQLite gives each row the next rowid. r.Id goes into KOD, and
				// ID_POSTAVSHIK comes from postId, not from the row. A null FotoSize becomes 0;
				// other nulls are stored as NULL.
				db.execSQL("INSERT INTO Price (KOD, NAME, NC, CENA, HP, GST, NG, P, BP, CN0, CN1, KMNT, VGHT, GRPPST,"
						+ " HITPRDG, RSPRDG, FOTOSIZE, CS, DEL, DP, ID_POSTAVSHIK, NAME0)"
						+ " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
						new Object[] { r.Id, r.Nm, r.NC, r.Cn, r.Hp, r.Gst, r.NG, r.P, r.Bp, r.Cn0, r.Cn1, r.Kmnt,
								r.Vght, r.GrpPst, r.HitPrdg, r.Rsprdg, r.FotoSize == null ? 0 : r.FotoSize, r.CS,
								r.Del, r.DP, postId, text(r.Nm).toLowerCase(russian) });
			}
			// The new rows have new ids: each order line of the supplier names its product's new row, or none.
			db.execSQL("UPDATE OrderPrice SET ID_PRICE = IFNULL((SELECT ID FROM Price WHERE Price.KOD = OrderPrice.KOD"
					+ " AND Price.ID_POSTAVSHIK = OrderPrice.ID_POST), 0) WHERE ID_POST = ?", new Object[] { postId });
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Turns null into "" so text columns and toLowerCase never receive null.
	 */
	private static String text(String s) {
		return s == null ? "" : s;
	}
}
