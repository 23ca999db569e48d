/*
 * Keeps an inventory and sales database in SQLite: DatabaseHelper builds the eight tables or
 * migrates older schemas to version 8, and the adapter writes purchase and return rows (items),
 * sale and return rows (register), products, suppliers and invoices, then joins them into reports.
 * open() must run first, because every method uses the database field it sets, and close()
 * releases it. Timestamps are written as MM/dd/yyyy HH:mm text, and the reports rebuild a yyyyMMdd
 * key with substr so that date ranges compare as strings. Most reports turn each row into a
 * HashMap of display keys inside a Vector, and return null when no row matched.
 */
package com.valvavik.pss.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.valvavik.pss.util.FormatUtils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Vector;

public final class DbAdapter {
	
	private final Context context;
	/**
	 * Created by open() and released by close(); it stays null until open() runs.
	 */
	private DatabaseHelper dbHelper; 
	/**
	 * Shared by rowExists, getSold, itemsForSale and productExists, which store their cursor here
	 * and close it before returning, so its value after any call is a closed cursor. The other
	 * methods use local cursors.
	 */
	public Cursor cursor;
	public SQLiteDatabase database;
	/**
	 * Used by updateItem, insertItem and insertRegister to store prices as text with exactly two
	 * decimals. Locale.US makes the decimal mark '.' on every device, and the optional '#' integer
	 * digits mean a value below one loses its leading zero, e.g. 0.5 is written as ".50".
	 */
	DecimalFormat priceFormat = new DecimalFormat("##.00", new DecimalFormatSymbols(Locale.US));
	/**
	 * getWritableDatabase() in open() runs onCreate for a new database file and onUpgrade when the
	 * stored schema version is lower than the one passed to super.
	 */
	private static final class DatabaseHelper extends SQLiteOpenHelper{
		public DatabaseHelper(Context context) {
			// Raising this version number is what makes upgradeTables run on existing installs;
			// upgradeTables must then handle the previous number, because any oldVersion outside 2
			// to 7 falls into its drop-and-recreate branch.
			super(context, "posAndroid.db", null, 8);
		}		
		@Override
		public final void onCreate(SQLiteDatabase db) {			
			createTables(db);
		}
		@Override
		public final void onUpgrade(SQLiteDatabase db, int oldVersion,int newVersion) {
			upgradeTables(db, oldVersion, newVersion);	
		}
	}
	
	/**
	 * Only stores the context; no database is opened until open() is called.
	 */
	public DbAdapter(Context context) {
		this.context = context;
	}
	
	/************** Creating all DB Tables ******************/
	static void createTables(SQLiteDatabase db){
		// Holds the full current schema, so a new install needs no upgrade step. Every statement
		// uses "if not exists", which lets upgradeTables call this again after dropping the
		// tables.
		db.execSQL("CREATE TABLE  if not exists eula (id INTEGER PRIMARY KEY autoincrement,read INTEGER not null);");		
		db.execSQL("CREATE TABLE  if not exists cats (id INTEGER PRIMARY KEY autoincrement,category_name TEXT not null);" );		
		// Quantities, costs, prices and the sold count are all TEXT columns; SQLite converts them
		// to numbers when the queries do arithmetic or numeric comparisons on them.
		db.execSQL("CREATE TABLE  if not exists items (id INTEGER PRIMARY KEY," +
				"number TEXT,quantity TEXT,unit_cost TEXT,date_added TEXT,type TEXT DEFAULT '0',cancelled TEXT DEFAULT '0',sold TEXT DEFAULT '0',note TEXT DEFAULT '',orderNo TEXT DEFAULT '',sale_price TEXT);");
		// products is keyed by number, which items.number and register.number join on in the
		// reports.
		db.execSQL("CREATE TABLE  if not exists products (number TEXT PRIMARY KEY,name TEXT,categories TEXT,picPath TEXT DEFAULT '',discount TEXT,profit TEXT DEFAULT '',safetyStock TEXT DEFAULT '0');");
		db.execSQL("CREATE TABLE  if not exists register (id INTEGER PRIMARY KEY,item_id TEXT,number TEXT,quantity TEXT,unit_price TEXT,createdDate TEXT,type TEXT,note TEXT DEFAULT '',invoice TEXT DEFAULT '');");
		db.execSQL("CREATE TABLE  if not exists addinfo (type TEXT,value TEXT);");
		db.execSQL("CREATE TABLE  if not exists InvoiceInfo (id INTEGER PRIMARY KEY,invoice TEXT,buyer TEXT,tel TEXT);");
		db.execSQL("CREATE TABLE  if not exists supplier (id INTEGER PRIMARY KEY,orderNo TEXT,supplier TEXT,tel TEXT);");
	}
	
	/*****************  Upgrading all DB Tables ********************/
	public static void upgradeTables (SQLiteDatabase db, int oldVersion, int newVersion) {
        
        // Everything inside runs only for a real upgrade; a call with equal versions does nothing.
        if (oldVersion < newVersion) {
        	Log.w("DbAdapter",
					"Upgrading database from version " + oldVersion + " to " + newVersion
							+ ", which will destroy all old data");     
            
            // Each branch adds only what its own version lacks, up to a fixed point; the three
            // range checks after the chain then apply the later columns, so each table ends with
            // the same columns as createTables.
            if (oldVersion == 2) {
				db.execSQL("ALTER TABLE items ADD COLUMN note TEXT NOT NULL DEFAULT '' " );
                db.execSQL("ALTER TABLE products ADD COLUMN discount TEXT NOT NULL DEFAULT '0' " );
                db.execSQL("ALTER TABLE products ADD COLUMN profit TEXT NOT NULL DEFAULT '0' " );
                db.execSQL("ALTER TABLE register ADD COLUMN note TEXT NOT NULL DEFAULT '' " );
                db.execSQL("CREATE TABLE  if not exists addinfo (type TEXT,value TEXT);" );
                db.execSQL("ALTER TABLE items ADD COLUMN orderNo TEXT NOT NULL DEFAULT '' " );
                db.execSQL("CREATE TABLE  if not exists supplier (id INTEGER PRIMARY KEY,orderNo TEXT,supplier TEXT,tel TEXT);" );
            }else if(oldVersion == 3){
            	 db.execSQL("ALTER TABLE products ADD COLUMN discount TEXT NOT NULL DEFAULT '0' " );
                 db.execSQL("ALTER TABLE products ADD COLUMN profit TEXT NOT NULL DEFAULT '0' " );
                 db.execSQL("CREATE TABLE  if not exists addinfo (type TEXT,value TEXT);");
                 db.execSQL("ALTER TABLE items ADD COLUMN orderNo TEXT NOT NULL DEFAULT '' " );
                 db.execSQL("CREATE TABLE  if not exists supplier (id INTEGER PRIMARY KEY,orderNo TEXT,supplier TEXT,tel TEXT);" );
            }else if(oldVersion == 4){
                // Version 4 gains the invoice column, the InvoiceInfo table, items.orderNo and the
                // supplier table here, then sale_price and safetyStock from the range checks
                // below.
                db.execSQL("ALTER TABLE register ADD COLUMN invoice TEXT NOT NULL DEFAULT '' " );
                db.execSQL("CREATE TABLE  if not exists InvoiceInfo (id INTEGER PRIMARY KEY,invoice TEXT,buyer TEXT,tel TEXT);" );                
                db.execSQL("ALTER TABLE items ADD COLUMN orderNo TEXT NOT NULL DEFAULT '' " );
                db.execSQL("CREATE TABLE  if not exists supplier (id INTEGER PRIMARY KEY,orderNo TEXT,supplier TEXT,tel TEXT);" );
            }else if(oldVersion == 5){
           	 db.execSQL("ALTER TABLE items ADD COLUMN orderNo TEXT NOT NULL DEFAULT '' " );
           	 db.execSQL("CREATE TABLE  if not exists supplier (id INTEGER PRIMARY KEY,orderNo TEXT,supplier TEXT,tel TEXT);" );
            }else if(oldVersion == 6){
              	db.execSQL("ALTER TABLE items ADD COLUMN sale_price TEXT NOT NULL DEFAULT '' " );  
            }else if(oldVersion == 7){
            	db.execSQL("ALTER TABLE products ADD COLUMN safetyStock TEXT NOT NULL DEFAULT '0' " );
            }else{
	            // Any oldVersion other than 2 to 7 (for example 1) loses all data: every table is
	            // dropped and rebuilt empty. The range checks below then skip, since they only
	            // cover 2 to 7.
	            db.execSQL("DROP TABLE IF EXISTS eula");
	            db.execSQL("DROP TABLE IF EXISTS cats");
	            db.execSQL("DROP TABLE IF EXISTS items");
	            db.execSQL("DROP TABLE IF EXISTS products");
	            db.execSQL("DROP TABLE IF EXISTS register");
	            db.execSQL("DROP TABLE IF EXISTS addinfo");
	            db.execSQL("DROP TABLE IF EXISTS InvoiceInfo");
	            db.execSQL("DROP TABLE IF EXISTS supplier");
	            createTables(db);
            }
            // Each step above brings its version to the next one only; the later steps follow here.
            if (oldVersion >= 2 && oldVersion <= 3) {
                // Versions 2 and 3 get the invoice column and InvoiceInfo here because their
                // branches above stop short of them.
                db.execSQL("ALTER TABLE register ADD COLUMN invoice TEXT NOT NULL DEFAULT '' " );
                db.execSQL("CREATE TABLE  if not exists InvoiceInfo (id INTEGER PRIMARY KEY,invoice TEXT,buyer TEXT,tel TEXT);" );
            }
            // Versions 2 to 5 all lack sale_price, which only branch 6 adds on its own.
            if (oldVersion >= 2 && oldVersion <= 5)
                db.execSQL("ALTER TABLE items ADD COLUMN sale_price TEXT NOT NULL DEFAULT '' " );
            // Version 7 gets safetyStock in its own branch, so this covers versions 2 to 6.
            if (oldVersion >= 2 && oldVersion <= 6)
                db.execSQL("ALTER TABLE products ADD COLUMN safetyStock TEXT NOT NULL DEFAULT '0' " );
        }
	}
		
	/**
	 * Runs the given SQL text with no bound arguments; the caller owns and must close the returned
	 * cursor.
	 */
	public final Cursor query( String sql) {
		return database.rawQuery(sql, null);
	}
	
	/**
	 * Returns this adapter so a caller can chain the open with the constructor. Calling it again
	 * replaces dbHelper and database without closing the previous ones.
	 */
	public final DbAdapter open() {
		dbHelper = new DatabaseHelper(context);
		database = dbHelper.getWritableDatabase();
		return this;
	}
	
	/**
	 * Lists purchase rows between two MM/dd/yyyy dates, joined to their product and supplier
	 * order. type "0" keeps rows with positive quantity, "1" keeps rows with negative quantity,
	 * and any other value keeps both; category "All" or null skips the category filter.
	 */
	public final Vector<HashMap<String, String>> purchaseReport(String fromDate,String toDate, String category,String type) {		
		Vector<HashMap<String, String>> records = new Vector<HashMap<String, String>>();
		ArrayList<String> args = new ArrayList<String>();
		StringBuffer sql = new StringBuffer("");
		sql.append("Select products.name,products.number,items.quantity,items.unit_cost,abs(items.quantity*items.unit_cost) as total,items.date_added,products.categories,items.note,items.orderNo,supplier.supplier,supplier.tel,items.type,products.safetyStock,items.sale_price,products.picPath " );
		// Rebuilds a yyyyMMdd key from date_added: characters 7 to 10 are the year, 1 to 2 the
		// month and 4 to 5 the day. In that order the string sorts the same way as the dates, so
		// BETWEEN on strings selects the date range.
		sql.append("from items,products,supplier where items.number = products.number and items.orderNo = supplier.orderNo and items.orderNo<>'' and items.cancelled='0' and substr(items.date_added,7,4)||substr(items.date_added,1,2)||substr(items.date_added,4,2) ");
		// Both bounds are inclusive, and the time part of date_added is ignored, so rows from any
		// time on toDate are included.
		sql.append("between '"+FormatUtils.reformatDate(fromDate, "MM/dd/yyyy", "yyyyMMdd")+"' and '"+FormatUtils.reformatDate(toDate, "MM/dd/yyyy", "yyyyMMdd")+"'");
		if(category!=null && !category.equals("All")){
			Log.d("report purchase", category);
			// LIKE with % on both sides matches the category anywhere in the products.categories
			// text.
			sql.append("  and  products.categories like ?");
			args.add("%"+category+"%");
		}			
		
		if(type.equals("0")){
			sql.append(" and items.quantity>0 ");
		}else if(type.equals("1")){
			sql.append(" and items.quantity<0 ");
		}
		
		sql.append(" order by items.orderNo asc,items.id asc, products.number asc");
		Log.d("report_purchase",sql.toString());
		// The args list holds the bound value for the ? placeholder only when the category filter
		// was added, so the two stay in step.
		Cursor cursor = database.rawQuery(sql.toString(), args.toArray(new String[0])); 
		int count = cursor.getCount();
		cursor.moveToFirst();
		
		// Loops over getCount() rows rather than moveToNext() results; a row whose product name is
		// null is skipped but the cursor still advances.
		for( int i = 0; i < count; i += 1 ) {
			if(cursor.getString(0)!=null) {
				
				HashMap<String, String> map = new HashMap<String, String>();
				// Turns double quotes back into single quotes; updateProduct stores single quotes
				// in names as double quotes.
				map.put("name", cursor.getString(0).replaceAll("\"", "'"));
				map.put("number", cursor.getString(1));
				map.put("qty", cursor.getString(2));
				map.put("cost", cursor.getString(3));
				// abs() makes negative-quantity rows show a positive total, e.g. quantity -2 at
				// unit_cost 5.00 gives 10.
				map.put("total", cursor.getString(4));
				map.put("createdDate", cursor.getString( 5));
				map.put("category", cursor.getString( 6));
				map.put("note", cursor.getString( 7));
				map.put("invoice", cursor.getString( 8));
				// Joins supplier name and tel with a space, dropping either part when blank; with
				// only a tel the result starts with a space.
				map.put("supplier", (FormatUtils.isBlank(cursor.getString( 9))?"":cursor.getString( 9)) + (FormatUtils.isBlank(cursor.getString( 10))?"":(" "+cursor.getString( 10))));
				map.put("type", cursor.getString( 11));
				map.put("safetyStock",cursor.getString(12));
				map.put("price", cursor.getString(13));
				map.put("picPath", cursor.getString(14));
				records.add(map);
			}
			cursor.moveToNext(); 
		}
		
		cursor.close();
		// A query that matched rows always yields a Vector, possibly empty if every name was null;
		// only an empty result yields null.
		return count == 0 ? null : records ;	
	}
	
	/**
	 * Lists purchase rows (type '0', not cancelled, with a date) joined to product and supplier,
	 * and adds a per-row return count. chk turns the date range on; category must not be null,
	 * because equals is called on it directly.
	 */
	public final Vector<HashMap<String, String>> purchaseBrowser(String fromDate,String toDate, String category,boolean chk,String searchField, String keyword) {		
		Vector<HashMap<String, String>> records = new Vector<HashMap<String, String>>();
		ArrayList<String> args = new ArrayList<String>();
        
        StringBuffer sql = new StringBuffer("");
        sql.append("Select items.id,products.number,products.name,items.quantity,items.unit_cost,items.date_added,products.categories,items.sold,products.picPath,items.note,items.orderNo,items.sale_price,items.quantity-items.sold as inventory,products.safetyStock,");
        sql.append("supplier.supplier,supplier.tel from items,products,supplier where items.number=products.number and items.orderNo = supplier.orderNo and items.orderNo<>''");
        if(!category.equals("All")){
        		sql.append(" and products.categories like ? ");
        		args.add("%"+category+"%");
        }
        // When chk is false, fromDate and toDate are not read.
        if(chk){
            sql.append(" and substr(items.date_added,7,4)||substr(items.date_added,1,2)||substr(items.date_added,4,2)  between '"+FormatUtils.reformatDate(fromDate, "MM/dd/yyyy", "yyyyMMdd")+"' and '"+FormatUtils.reformatDate(toDate, "MM/dd/yyyy", "yyyyMMdd")+"'");
        }
        sql.append(" and  items.type ='0' and items.cancelled='0' and items.date_added<>'' ");
        // keyword and searchField are appended verbatim, keyword first, right after the fixed
        // WHERE conditions, so together they must be SQL text that continues the WHERE clause or
        // follows it, such as an ORDER BY.
        sql.append(keyword).append(searchField);
        Log.d("purchase browser=",sql.toString());
        Cursor cursor = database.rawQuery(sql.toString(), args.toArray(new String[0])); 
        int count = cursor.getCount();
        cursor.moveToFirst();
		
		for( int i = 0; i < count; i += 1 ) {
			if(cursor.getString(0)!=null) {
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("id", cursor.getString(0));
				map.put("number", cursor.getString(1));
				map.put("name", cursor.getString(2).replaceAll("\"", "'"));
				map.put("quantity", cursor.getString(3));
				// Commas are stripped from stored prices so callers can parse them as numbers.
				map.put("unit_cost", cursor.getString(4).replaceAll(",", ""));
				map.put("date_added", cursor.getString( 5));
				map.put("categories", cursor.getString(6));
				map.put("sold", cursor.getString(7));
				map.put("picture", cursor.getString(8));
				map.put("note", cursor.getString(9));
				map.put("order", cursor.getString(10));
				map.put("unit_price", cursor.getString(11).replaceAll(",", ""));	
				// inventory is quantity minus sold, computed in SQL; it is null only when one
				// operand is null, and then "0" is stored.
				map.put("inventory", (cursor.getString(12)==null?"0":cursor.getString(12)));
				map.put("safety_quantity",(cursor.getString(13)==null?"0":cursor.getString(13)));
				map.put("supplier", (FormatUtils.isBlank(cursor.getString( 14))?"":cursor.getString( 14)) + (FormatUtils.isBlank(cursor.getString(15))?"":(" "+cursor.getString( 15))));

                // Counts as this purchase's returns the items rows whose type column equals its
                // id, summing their quantity; an aggregate always gives one row, with null sum
                // when none match, which becomes "0".
                Cursor cur1 = database.rawQuery("Select sum(quantity) from items where type=?", new String[]{String.valueOf(cursor.getString(0))});
                cur1.moveToFirst();
                if(cur1!=null && cur1.getString(0) !=null){
                        map.put("returned",cur1.getString(0));
                }else{
                    map.put("returned","0");
                }
                // Inserts at position i, which matches the number of maps added so far only while
                // no earlier row was skipped.
                records.add(i,map);
                cur1.close();
			}
			cursor.moveToNext(); 
		}
		
		cursor.close();
		return count == 0 ? null : records ;	
	}
	
	/**
	 * Sums each product's purchases, remaining stock and stock value across its items rows, adding
	 * register sales and returns per product. A non-blank date limits both items and register rows
	 * to that day or earlier; noZero true keeps products with zero or negative stock, false keeps
	 * only positive stock.
	 */
	public final Vector<HashMap<String, String>> inventoryReport(String category,boolean noZero,String date) {		
		Vector<HashMap<String, String>> records = new Vector<HashMap<String, String>>();
		ArrayList<String> args = new ArrayList<String>();
		StringBuffer sql = new StringBuffer("");
		// Rows with type 0 are purchases; any other type is counted as returned in the separate
		// sum below, so a product's returns never reduce these purchase totals.
		sql.append("select products.name,products.number, sum(case when type =0 then items.quantity else 0 end ) as purchased, ");
		sql.append(" sum(case when type=0 then items.quantity-items.sold else 0 end) as inventory,");
		sql.append("sum(case when type=0 then items.unit_cost*(items.quantity-items.sold) else 0 end) as inventoryTotal,products.picPath,");
		sql.append("sum(case when type<>0 then items.quantity else 0  end) as returned,");
		// unit_cost, safetyStock, categories and the supplier columns are not grouped, so SQLite
		// takes them from one row of each product's group; products with several costs or
		// suppliers show just one.
		sql.append("products.safetyStock,items.unit_cost,products.categories,supplier.supplier,supplier.tel ");
		sql.append("from items,products,supplier where items.number = products.number and items.orderNo = supplier.orderNo and items.orderNo<>'' and items.cancelled = '0' ");
        if(!FormatUtils.isBlank(date)){
            // Uses <= on the yyyyMMdd key, so the chosen date itself is included.
            sql.append(" and  substr(items.date_added,7,4)||substr(items.date_added,1,2)||substr(items.date_added,4,2)  <= '"+FormatUtils.reformatDate(date,"MM/dd/yyyy","yyyyMMdd")+"'");
        }
		if(category!=null && !category.equals("All")){
			sql.append("  and  products.categories like ?");
			args.add("%"+category+"%");
		}	
		sql.append(" group by products.number,products.name,products.picPath ");
		// HAVING can use the inventory alias because SQLite allows result-column aliases there.
		if(!noZero){
			sql.append(" HAVING inventory>0");	
		}
		sql.append(" order by products.name ");
		Log.d("inventory report:",sql.toString());
		Cursor cursor = database.rawQuery(sql.toString(), args.toArray(new String[0])); 
		int count = cursor.getCount();
		cursor.moveToFirst();
		
		for( int i = 0; i < count; i += 1 ) {
			if(cursor.getString(0)!=null) {

				HashMap<String, String> map = new HashMap<String, String>();
				map.put("name", cursor.getString(0).replaceAll("\"", "'"));
				map.put("number", cursor.getString(1));
				map.put("purchased", cursor.getString(2));
				map.put("inventory", cursor.getString(3));
				map.put("total_cost", cursor.getString(4));
				map.put("picPath", cursor.getString(5));
				map.put("returned", cursor.getString(6));
				map.put("safetyStock", cursor.getString(7));	
				map.put("unit_cost", cursor.getString(8));
				map.put("category", cursor.getString( 9));
				map.put("supplier", (FormatUtils.isBlank(cursor.getString( 10))?"":cursor.getString( 10)) + (FormatUtils.isBlank(cursor.getString( 11))?"":(" "+cursor.getString( 11))));
								
				// Runs once per product: type 1 register rows count as sold and type -1 rows as
				// returned sales, with the same date limit as the main query.
				StringBuffer buf= new StringBuffer("");
				buf.append("Select sum(case when type=1 then quantity else 0 end) as sold,");
				buf.append("sum(case when type=-1 then quantity else 0 end) as returned from register where number=?");
				if(!FormatUtils.isBlank(date)){
					buf.append(" and  substr(createdDate,7,4)||substr(createdDate,1,2)||substr(createdDate,4,2)  <= '"+FormatUtils.reformatDate(date,"MM/dd/yyyy","yyyyMMdd")+"'");
				}
			   	Cursor cur = database.rawQuery(buf.toString(), new String[]{String.valueOf(cursor.getString(1))});
			   	if(cur != null){
			   		  cur.moveToFirst();
			   		  if(cur.getString(0)!=null){
					   	  map.put("sold",cur.getString(0));	
			   		  }else{
					   	  map.put("sold","0");	   			
			   		  }	   		 
			   		  if(cur.getString(1)!=null){
				   		  // Removes every minus sign so returns show as a positive count, e.g.
				   		  // "-3" becomes "3".
				   		  map.put("soldReturned",cur.getString(1).replaceAll("-", ""));
			   		  }else{
				   		  map.put("soldReturned","0");		   			
			   		  }
			   	}
			   	cur.close();
			   	records.add(map);
			}
			cursor.moveToNext(); 
		}		
		
		cursor.close();
		return count == 0 ? null : records ;	
	}
	
	
	
	/**
	 * regisId is an int, so the id text concatenated into the WHERE clause can only be a number.
	 */
	public final void deleteRegister(int regisId) {
		database.delete("register", "id" + "=" + regisId, null);
	}
	
	/**
	 * Inserts a row with just one column set; the table's other columns take their defaults or
	 * null.
	 */
	public final void insertRow(String table, String key, String value) {
		ContentValues cv = new ContentValues();
		cv.put(key, value);
		database.insert(table, null, cv);
	}
	
	/**
	 * Values in params bind to ? placeholders in sql, in order.
	 */
	public final void execSql(String sql, String[] params){
		database.execSQL(sql,params);
	}
	
	/**
	 * whereClause is inserted as raw SQL after WHERE, so the caller must supply complete, valid
	 * condition text.
	 */
	public final boolean rowExists(String table, String whereClause) {
		boolean rowExists = false;
		cursor = database.rawQuery("Select * from " + table + " where " + whereClause, null);
		if (cursor != null && cursor.getCount() > 0) {
			rowExists = true;
		}
		cursor.close();
		
		return rowExists;
	}
	
	/**
	 * Rewrites an items row by id and returns true when at least one row changed. Cost and sale
	 * price have commas stripped before parsing, so non-numeric text or null throws
	 * NumberFormatException or NullPointerException before any write.
	 */
	public final boolean updateItem(String itemId,String number, String quantity, String cost,String note,String salePrice) {
		ContentValues args = new ContentValues();
		args.put("number", number);
		args.put("quantity", quantity);
		// For example "1,234.5" becomes "1234.5", parses to 1234.5 and is stored as "1234.50".
		cost = priceFormat.format(Double.parseDouble(cost.replaceAll(",", "")));
		args.put("unit_cost", cost);
		// Every update stamps date_added with the current time, replacing the old value, which
		// also moves the row in any date-filtered report.
		args.put("date_added", FormatUtils.formatDate(new java.util.Date(), "MM/dd/yyyy HH:mm"));
		args.put("note", note);
		args.put("sale_price", priceFormat.format(Double.parseDouble(salePrice.replaceAll(",", ""))));
		return database.update("items", args, "id=?", new String[]{String.valueOf(itemId)}) > 0;
	}
	
	/**
	 * Adds an items row with cancelled and sold at "0" and returns true when insert gives a row id
	 * above 0 (it gives -1 on failure).
	 */
	public final boolean insertItem(String number, String quantity, String cost,String type,String note,String orderNo,String salePrice) {
		ContentValues initialValues = new ContentValues();
		initialValues.put("number", number);
		initialValues.put("quantity", quantity);
		cost = priceFormat.format(Double.parseDouble(cost.replaceAll(",", "")));
		initialValues.put("unit_cost", cost);
		// Only a type other than "0" gets a timestamp and orderNo. A type "0" row keeps an empty
		// date_added and the default empty orderNo, so the listings and reports that require
		// date_added<>'' or items.orderNo<>'' leave it out until those columns are set.
		if(!type.equals("0")){
				initialValues.put("date_added", FormatUtils.formatDate(new java.util.Date(), "MM/dd/yyyy HH:mm"));
				initialValues.put("orderNo", orderNo);
		}else{
				initialValues.put("date_added", "");
		}
		initialValues.put("type", type);
		initialValues.put("cancelled", "0");
		initialValues.put("sold", "0");
		initialValues.put("note", note);
		initialValues.put("sale_price", priceFormat.format(Double.parseDouble(salePrice.replaceAll(",", ""))));
		return database.insert("items", null, initialValues) > 0;
	}
	
	/**
	 * Either of the first two flags empties all six transaction and product tables; categories are
	 * cleared only by the third flag. Returns false when any DELETE throws SQLException.
	 */
	public final boolean clearData(final boolean clearTransactions,final boolean clearProducts,final boolean clearCategories) {
		boolean clear = true;
		try {
			database.beginTransaction();
			// products is emptied together with items and register, so no item or register row is
			// left pointing at a missing product.
			if (clearTransactions || clearProducts) {
				database.execSQL("DELETE FROM items");
				database.execSQL("DELETE FROM register");
				database.execSQL("DELETE FROM InvoiceInfo");
				database.execSQL("DELETE FROM supplier");
				database.execSQL("DELETE FROM products");
				database.execSQL("DELETE FROM addinfo");
			}
			if (clearCategories) {
				database.execSQL("DELETE FROM cats");
			}
			database.setTransactionSuccessful();
		} catch (final SQLException e) {
			clear = false;
		} finally {
			// Without setTransactionSuccessful, endTransaction rolls back, so a failure part-way
			// leaves every table as it was.
			database.endTransaction();
		}
		return clear;
	}
	
	/**
	 * Reads the sold column of the type '0' items row with this id, using the shared cursor field.
	 */
	public final String getSold(String itemId) {
		String sold;
		cursor = database.query(true, "items", new String[]{"sold"}, "type='0' and id=?", new String[]{String.valueOf(itemId)}, null, null, null, null);
		if (cursor != null) {
			cursor.moveToFirst();
			sold = cursor.getString(cursor.getColumnIndex("sold"));
			cursor.close();
		} else {
			cursor.close();
			sold = "";
		}
		return sold;
	}
	
	/**
	 * After this the adapter needs open() again before any other call.
	 */
	public final void close() {
		database.close();
		dbHelper.close();
	}
	
	public final void deleteItem(int itemId) {
		database.delete("items", "id" + "=" + itemId, null);
	}	
	
	/**
	 * Writes the given sold value as is, replacing the old count rather than adding to it.
	 */
	public final void updateSold(String id, String sold) {
		ContentValues args = new ContentValues();
		args.put("sold", sold);
		database.update("items", args, "id=?", new String[]{String.valueOf(id)});
	}
	
	/**
	 * Adds a supplier only for a new orderNo, since orderNo is the key items rows join on. Returns
	 * false both when the orderNo already exists and when the insert fails.
	 */
	public final boolean insertSupplier(String orderNo, String supplier,String tel) {
		boolean saved = false;
		Cursor cursor = database.rawQuery("select * from supplier where orderNo=?", new String[]{String.valueOf(orderNo)});
		if(cursor.getCount()==0){
			ContentValues initialValues = new ContentValues();
			initialValues.put("orderNo", orderNo);
			initialValues.put("supplier", supplier);
			initialValues.put("tel", tel);
			if(database.insert("supplier", null, initialValues) > 0){
				saved =  true;
			}
		}
		cursor.close();
		return saved;
	}
	
	/**
	 * Lists register rows with an invoice between two dates, joined to product, originating items
	 * row and invoice buyer. type "1" or "-1" keeps only that register type, any other value keeps
	 * both.
	 */
	public final Vector<HashMap<String, String>> registerReport(String fromDate,String toDate, String category,String type) {		
		Vector<HashMap<String, String>> records = new Vector<HashMap<String, String>>();
		ArrayList<String> args = new ArrayList<String>();
		StringBuffer sql = new StringBuffer("");
		
		sql.append("Select products.name,products.number,(register.unit_price*register.quantity) as total,register.unit_price as price,");
		// Profit per row is (sale price minus purchase cost) times quantity, e.g. price 12.00,
		// cost 8.00, quantity 3 gives 12.
		sql.append("((register.unit_price-items.unit_cost)*register.quantity) as profit,");
		sql.append("products.categories,register.quantity as quantity,register.type,register.createdDate,register.note,register.invoice,InvoiceInfo.buyer,InvoiceInfo.tel ");
		// Inner joins drop register rows whose item, product or invoice record is missing, and
		// rows with an empty invoice.
		sql.append("from register,products,items,InvoiceInfo where register.number = products.number and register.item_id = items.id and register.invoice = InvoiceInfo.invoice and register.invoice<>''");
		sql.append(" and substr(register.createdDate,7,4)||substr(register.createdDate,1,2)||substr(register.createdDate,4,2)  ");
		sql.append("between '"+FormatUtils.reformatDate(fromDate, "MM/dd/yyyy", "yyyyMMdd")+"' and '"+FormatUtils.reformatDate(toDate, "MM/dd/yyyy", "yyyyMMdd")+"'");
		if(category!=null && !category.equals("All")){
			sql.append("  and  products.categories like ?");
			args.add("%"+category+"%");
		}			
		if(type.equals("1")){
			sql.append(" and register.type='1' ");
		}else if(type.equals("-1")){
			sql.append(" and register.type='-1' ");
		}		
		sql.append(" order by register.id asc, products.number asc");
		Cursor cursor = database.rawQuery(sql.toString(), args.toArray(new String[0])); 
		int count = cursor.getCount();
		cursor.moveToFirst();
		
		for( int i = 0; i < count; i += 1 ) {
			if(cursor.getString(0)!=null) {
								
				HashMap<String, String> map = new HashMap<String, String>();		
				map.put("name", cursor.getString(0).replaceAll("\"", "'"));
				map.put("number", cursor.getString(1));			
				map.put("total_income", cursor.getString( 2));
				// The key total_cost holds register.unit_price (the sale price), and total_income
				// holds price times quantity.
				map.put("total_cost", cursor.getString(3));
				map.put("total_profit", cursor.getString(4));
				map.put("category", cursor.getString( 5));
				map.put("total_qty", cursor.getString( 6));
				map.put("type", cursor.getString( 7));
				map.put("createdDate", cursor.getString( 8));
				map.put("note",cursor.getString( 9));
				map.put("invoice",cursor.getString( 10));
				map.put("buyer",(FormatUtils.isBlank(cursor.getString( 11))?"":cursor.getString( 11)) + (FormatUtils.isBlank(cursor.getString( 12))?"":(" "+cursor.getString( 12))));
				records.add(map);
			}
			cursor.moveToNext(); 
		}
		
		cursor.close();
		return count == 0 ? null : records ;	
	}	
	
	/**
	 * Returns true when a products row with this number was updated.
	 */
	public final boolean updateProduct(String productNumber, String productName, String categories,String picPath,String discount,String profit,String safetyStock) {
		ContentValues args = new ContentValues();
		// Single quotes in the name are stored as double quotes; the readers in this class swap
		// them back when listing.
		args.put("name", productName.replaceAll("'", "\""));
		args.put("categories", categories);
		args.put("picPath", picPath);
		args.put("discount", discount);
		args.put("profit", profit);
		args.put("safetyStock", safetyStock);
		return database.update("products", args, "number=?", new String[]{String.valueOf(productNumber)}) > 0;
	}
	
	/**
	 * Returns one map per product with a non-empty categories value, pairing its number with the
	 * raw categories text.
	 */
	public final Vector<HashMap<String, String>> getProductCategories() {		
		Vector<HashMap<String, String>> records = new Vector<HashMap<String, String>>();
		Cursor cursor = database.rawQuery("Select number, categories from products where categories is not null and categories !=''", null); 
		int count = cursor.getCount();
		cursor.moveToFirst();
		
		for( int i = 0; i < count; i += 1 ) {
			if(cursor.getString(0)!=null) {
								
				HashMap<String, String> map = new HashMap<String, String>();				
				map.put("number", cursor.getString(0));			
				map.put("category", cursor.getString(1).replaceAll("\"", "'"));					
				records.add(i,map);
			}
			cursor.moveToNext(); 
		}
		
		cursor.close();
		return count == 0 ? null : records ;	
	}	
	
	/**
	 * Lists purchase rows that still have stock (quantity minus sold above 0), ordered by product
	 * name then date. A non-null whereClause is inserted verbatim before ORDER BY, so it must
	 * begin with a connective such as " and ".
	 */
	public final Vector<HashMap<String, String>> itemsForSale(String whereClause) {
		Vector<HashMap<String, String>> records = new Vector<HashMap<String, String>>();
		StringBuffer sql = new StringBuffer("");
		sql.append("Select items.id,products.number,products.name,items.quantity-items.sold,items.unit_cost,items.date_added,products.categories,items.sold,products.picPath,items.note,products.discount,products.profit,items.sale_price,products.safetyStock " +
    					"from items,products where items.number = products.number ");
		if(whereClause ==null){
			sql.append("  and items.type='0' and items.cancelled='0' and items.date_added<>'' and (items.quantity-items.sold)>0  " + "order by products.name,items.date_added");
        }
		else{
			sql.append("  and items.type='0' and items.cancelled='0' and items.date_added<>'' and (items.quantity-items.sold)>0  " + whereClause+" order by products.name,items.date_added");
		}
        cursor = database.rawQuery(sql.toString(), null); 
		int count = cursor.getCount();
		cursor.moveToFirst();		
		for( int i = 0; i < count; i += 1 ) {
			if(cursor.getString(0)!=null) {					
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("id", cursor.getString(0));
				map.put("number", cursor.getString(1).replaceAll("\"", "'"));
				map.put("name", cursor.getString(2).replaceAll("\"", "'"));
				map.put("inventory", cursor.getString(3));
				map.put("unit_cost", cursor.getString(4).replaceAll(",", ""));
				map.put("date_added", cursor.getString(5));
				map.put("categories", cursor.getString(6));
				// soldAndReturn takes items.sold, while sold below comes from summing type '1'
				// register rows for this item.
				map.put("soldAndReturn", cursor.getString(7));
				map.put("picture", cursor.getString(8));
				map.put("note", cursor.getString(9));
				map.put("discount", cursor.getString(10));			
				// A null sale_price becomes "0.0"; otherwise commas are stripped so the value
				// parses as a number.
				map.put("unit_price", (cursor.getString(12)==null?"0.0":cursor.getString(12).replaceAll(",", "")));
				map.put("safety_quantity",(cursor.getString(13)==null?"0":cursor.getString(13).replaceAll(",", "")));
								
				// One extra query per listed item; the aggregate always gives one row, whose null
				// sum when nothing sold becomes "0".
				Cursor cur = database.rawQuery("Select sum(quantity) from register where type='1' and item_id=?", new String[]{String.valueOf(cursor.getString(0))});
				cur.moveToFirst();
				if(cur.getString(0)!=null)
					map.put("sold",cur.getString(0));
				else
					map.put("sold","0");
				cur.close();			   	
				records.add(i,map);
			}
			cursor.moveToNext(); 
		}		
		cursor.close();
		return count == 0 ? null : records;
	}
	
	/**
	 * Adds a register row with unit_price formatted to two decimals and returns true on a
	 * successful insert.
	 */
	public final boolean insertRegister(String item_id, String number, String quantity, String unit_price,String type,String note,String invoice) {
		ContentValues initialValues = new ContentValues();
		initialValues.put("item_id", item_id);
		initialValues.put("number", number);
		initialValues.put("quantity", quantity);
		unit_price = priceFormat.format(Double.parseDouble(unit_price.replaceAll(",", "")));
		initialValues.put("unit_price", unit_price);
		// Only type "-1" rows get a timestamp and the invoice; others keep an empty createdDate
		// and the default empty invoice, which keeps them out of the reports that require
		// register.invoice<>'' or a createdDate in range.
		if(type.equals("-1")){
			initialValues.put("createdDate", FormatUtils.formatDate(new java.util.Date(), "MM/dd/yyyy HH:mm"));
			initialValues.put("invoice", invoice);
		}else{
			initialValues.put("createdDate","");
		}
		initialValues.put("type", type);	
		initialValues.put("note", note);
		return database.insert("register", null, initialValues) > 0;
	}
	
	/**
	 * Totals income and profit per invoice between two dates. An empty or null invoice skips that
	 * filter, and buyer "All" or null skips the buyer filter.
	 */
	public final Vector<HashMap<String, String>> invoiceReport(String fromDate,String toDate,String invoice,String buyer) {
		Vector<HashMap<String, String>> records = new Vector<HashMap<String, String>>();
		ArrayList<String> args = new ArrayList<String>();
		StringBuffer sql = new StringBuffer("");
		// Each amount is multiplied by register.type, so type 1 rows count as they are and type -1
		// rows change sign, e.g. price 10.00 times quantity 2 gives +20 for type 1 and -20 for
		// type -1.
		sql.append("Select InvoiceInfo.invoice, sum(register.unit_price*register.quantity*register.type) as total,InvoiceInfo.buyer,InvoiceInfo.tel,sum((register.unit_price-items.unit_cost)*register.quantity*register.type) as total_profit,register.createdDate  ");
		sql.append("from register,InvoiceInfo,items where register.invoice = InvoiceInfo.invoice and " +
				" register.item_id= items.id  and ");
		sql.append(" substr(register.createdDate,7,4)||substr(register.createdDate,1,2)||substr(register.createdDate,4,2)  ");
		sql.append("between '"+FormatUtils.reformatDate(fromDate, "MM/dd/yyyy", "yyyyMMdd")+"' and '"+FormatUtils.reformatDate(toDate, "MM/dd/yyyy", "yyyyMMdd")+"'");	
		if(invoice !=null && !invoice.equals("")){
			sql.append("  and  InvoiceInfo.invoice = ?");
			args.add(invoice);
		}	
		if(buyer !=null && !buyer.equals("All")){
			sql.append("  and  InvoiceInfo.buyer = ?");
			args.add(buyer);
		}		
		// createdDate is not grouped, so SQLite shows the date of one register row of each
		// invoice.
		sql.append(" group by InvoiceInfo.invoice,InvoiceInfo.buyer,InvoiceInfo.tel order by InvoiceInfo.invoice");
		Cursor cursor = database.rawQuery(sql.toString(), args.toArray(new String[0])); 
		int count = cursor.getCount();
		cursor.moveToFirst();
		for( int i = 0; i < count; i += 1 ) {
			if(cursor.getString(0)!=null) {
				HashMap<String, String> map = new HashMap<String, String>();				
				map.put("number", cursor.getString(0));
				map.put("total",cursor.getString(1));		
				map.put("buyer",(FormatUtils.isBlank(cursor.getString( 2))?"":cursor.getString( 2)) + (FormatUtils.isBlank(cursor.getString( 3))?"":(" "+cursor.getString( 3))));
				map.put("profit",cursor.getString(4));				
				map.put("creationDate",cursor.getString(5));
				records.add(i,map);
			}
			cursor.moveToNext(); 
		}		
		cursor.close();
		return count == 0 ? null : records ;	
	}
	
	
	
	/**
	 * Returns an open cursor over all categories sorted by name; the caller must close it.
	 */
	public final Cursor getCategories() {
		StringBuffer sql = new StringBuffer("").append("Select * from cats").append(" order by category_name");
		return  database.rawQuery(sql.toString(), null);				 
	}	
	
	/**
	 * Totals purchase cost per supplier order between two dates, filtered by an exact orderNo when
	 * non-empty and by supplier name unless "All" or null.
	 */
	public final Vector<HashMap<String, String>> supplierReport(String fromDate,String toDate, String orderNo,String supplier) {		
		Vector<HashMap<String, String>> records = new Vector<HashMap<String, String>>();
		ArrayList<String> args = new ArrayList<String>();
		StringBuffer sql = new StringBuffer("");
		// Rows with negative quantity lower the order total, because quantity times cost is summed
		// with its sign.
		sql.append("Select supplier.orderNo, sum(items.quantity*items.unit_cost) as total,supplier.supplier,supplier.tel,items.date_added from items,supplier where items.orderNo = supplier.orderNo and items.cancelled='0' and substr(items.date_added,7,4)||substr(items.date_added,1,2)||substr(items.date_added,4,2)  ");
		sql.append("between '"+FormatUtils.reformatDate(fromDate, "MM/dd/yyyy", "yyyyMMdd")+"' and '"+FormatUtils.reformatDate(toDate, "MM/dd/yyyy", "yyyyMMdd")+"'");
		if(orderNo!=null && !orderNo.equals("")){
			sql.append(" and supplier.orderNo = ?");
			args.add(orderNo);
		}
		if(supplier !=null && !supplier.equals("All")){
			sql.append(" and supplier.supplier = ?");
			args.add(supplier);
		}		
		sql.append(" group by supplier.orderNo,supplier.supplier,supplier.tel order by supplier.orderNo");
		Cursor cursor = database.rawQuery(sql.toString(), args.toArray(new String[0]));
		Log.d("report_purchase_order",sql.toString());
		int count = cursor.getCount();
		cursor.moveToFirst();
		for( int i = 0; i < count; i += 1 ) {
			if(cursor.getString(0)!=null) {
				HashMap<String, String> map = new HashMap<String, String>();				
				map.put("number", cursor.getString(0));
				map.put("total",cursor.getString(1));		
				// The key buyer here holds the supplier name plus tel, matching the key
				// invoiceReport uses for its buyer.
				map.put("buyer",(FormatUtils.isBlank(cursor.getString( 2))?"":cursor.getString( 2)) + (FormatUtils.isBlank(cursor.getString( 3))?"":(" "+cursor.getString( 3))));	
				map.put("creationDate",cursor.getString(4));
				records.add(i,map);
			}
			cursor.moveToNext(); 
		}		
		cursor.close();
		return count == 0 ? null : records ;	
	}
	
	/**
	 * Checks for a product number with a bound parameter, using the shared cursor field.
	 */
	public final boolean productExists(String number) {
		boolean exists = false;
		cursor = database.rawQuery("Select * from products where number=?", new String[]{String.valueOf(number)});
		if (cursor != null && cursor.getCount() > 0) {
			exists = true;
		}
		cursor.close();
		
		return exists;
	}
	
	/**
	 * Sums income and profit for one month, with monthYear as yyyyMM, compared with the year and
	 * month characters of createdDate. Sales add and type -1 returns subtract, as in
	 * invoiceReport.
	 */
	public final Vector<HashMap<String, String>> monthlySummary(String monthYear) {		
		Vector<HashMap<String, String>> records = new Vector<HashMap<String, String>>();
		String sql = "Select sum(register.unit_price*register.quantity*register.type) as total_income, sum((register.unit_price-items.unit_cost)*register.quantity*register.type) as total_profit " +
				"from register,items where register.item_id= items.id and register.invoice<>''  and substr(register.createdDate,7,4)||substr(register.createdDate,1,2)= ? ";
		Cursor cursor = database.rawQuery(sql,new String[]{String.valueOf(monthYear)}); 
		int count = cursor.getCount();
		cursor.moveToFirst();
		
		for( int i = 0; i < count; i += 1 ) {
			// An aggregate without GROUP BY always returns exactly one row, so count is 1 even
			// with no sales; the null sum then skips the row and an empty Vector is returned
			// instead of null.
			if(cursor.getString(0)!=null) {
								
				HashMap<String, String> map = new HashMap<String, String>();				
				map.put("total_income", cursor.getString(0));						
				map.put("total_profit", cursor.getString(1));					
				records.add(i,map);
			}
			cursor.moveToNext(); 
		}
		
		cursor.close();
		return count == 0 ? null : records ;	
	}
	
	/**
	 * Lists each invoice's lines with the net quantity per item and price, newest invoice text
	 * first. A non-null whereClause is placed before GROUP BY and after the fixed conditions, so
	 * it must start with " and ".
	 */
	public final Vector<HashMap<String, String>> salesReport(String whereClause) {
		Vector<HashMap<String, String>> records = new Vector<HashMap<String, String>>();
		StringBuffer sql = new StringBuffer("");
		sql.append("Select products.name,products.number,sum(register.quantity*register.type), register.unit_price,register.createdDate,register.item_id,");
		sql.append("register.invoice,InvoiceInfo.buyer,InvoiceInfo.tel from register,products,InvoiceInfo where register.number = products.number and register.invoice=InvoiceInfo.invoice");
		sql.append(" and register.invoice<>''");
        if(whereClause==null){			
        	sql.append(" group by register.invoice,register.item_id,register.unit_price order by register.invoice desc");
        }
        else{            
        	sql.append(whereClause).append("  group by register.invoice,register.item_id,register.unit_price order by register.invoice desc");
        }
		Cursor cursor = database.rawQuery(sql.toString(), null); 
		int count = cursor.getCount();
		cursor.moveToFirst();
		int j = 0;
		for( int i = 0; i < count; i += 1 ) {
			// Keeps only lines whose sales minus returns are above zero, e.g. 3 sold and 3
			// returned gives 0 and is left out; j counts kept rows so the Vector stays without
			// gaps.
			if(cursor.getString(0)!=null && Double.parseDouble(cursor.getString(2))>0) {
				HashMap<String, String> map = new HashMap<String, String>();			
				map.put("name", cursor.getString(0).replaceAll("\"", "'"));
				map.put("number", cursor.getString(1));	
				map.put("quantity", cursor.getString(2));	
				map.put("price", cursor.getString(3).replaceAll(",", ""));
				map.put("createdDate", cursor.getString(4));	
				map.put("item_id", cursor.getString(5));	
				map.put("invoice", cursor.getString(6));	
				// The buyer's tel is added in parentheses only when it is not empty.
				map.put("buyer", cursor.getString(7)+(cursor.getString(8).equals("")?"":(" ("+cursor.getString(8)+")")));
				
				records.add(j,map);
				j+=1;
			}
			cursor.moveToNext(); 
		}
		cursor.close();
		return count == 0 ? null : records ;	
	}

	/**
	 * Lists products whose remaining stock is above zero but at or below their safetyStock level,
	 * optionally filtered by category.
	 */
	public final Vector<HashMap<String, String>> safetyStockReport(String category) {
		Vector<HashMap<String, String>> records = new Vector<HashMap<String, String>>();
		ArrayList<String> args = new ArrayList<String>();
		StringBuffer sql = new StringBuffer("");
		sql.append("select products.name,products.number, sum(case when type=0 then items.quantity-items.sold else 0 end) as inventory,");
		sql.append("sum(case when type=0 then items.unit_cost*(items.quantity-items.sold) else 0 end) as inventoryTotal,products.safetyStock,items.unit_cost,");
		// forHavingClause is remaining stock minus safetyStock; SQLite converts the TEXT
		// safetyStock to a number for the subtraction.
		sql.append("products.categories,supplier.supplier,supplier.tel,(sum(case when type=0 then items.quantity-items.sold else 0 end)-products.safetyStock) as forHavingClause from items,products,supplier ");
		sql.append("where items.number = products.number and items.orderNo = supplier.orderNo and items.orderNo<>'' and items.cancelled = '0'");
		if(category!=null && !category.equals("All")){
			sql.append("  and products.categories like ?");
			args.add("%"+category+"%");
		}
		// For example stock 3 with safetyStock 5 gives -2 and is listed, while stock 6 gives 1 and
		// is not.
		sql.append(" group by products.number,products.name,products.picPath HAVING inventory>0 and forHavingClause<=0 order by products.name ");
		Log.d("report safety stock:",sql.toString());
		 Cursor cursor = database.rawQuery(sql.toString(), args.toArray(new String[0]));
		 int count = cursor.getCount();
		 cursor.moveToFirst();
		 for( int i = 0; i < count; i += 1 ) {
			 if(cursor.getString(0)!=null) {
				 HashMap<String, String> map = new HashMap<String, String>();
				 map.put("name", cursor.getString(0).replaceAll("\"", "'"));
				 map.put("number", cursor.getString(1));
				 map.put("inventory", cursor.getString(2));
				 map.put("total_cost", cursor.getString(3));
				 map.put("safetyStock", cursor.getString(4));
				 map.put("unit_cost", cursor.getString(5));
				 map.put("category", cursor.getString( 6));
				 map.put("supplier", (FormatUtils.isBlank(cursor.getString( 7))?"":cursor.getString( 7)) + (FormatUtils.isBlank(cursor.getString( 8))?"":(" "+cursor.getString( 8))));
				 records.add(map);
			 }
			 cursor.moveToNext();
		 }
		 cursor.close();
		 return count == 0 ? null : records ;
	}
}
