/*
 * Keeps two SQLite tables through SQLiteOpenHelper. The item table holds id, code and version
 * text, and DownloadImageTask uses it as an image cache with Base64 JPEG data in the code column.
 * The basket table has ten text columns keyed by bsk_id. Each public method opens the database
 * through the helper, runs one query, insert, update or delete, and turns the cursor rows into
 * String arrays or lists of maps. Neither table has a primary key, so an insert never replaces a
 * row with the same id, and callers that want one row per id, such as the image loader, delete
 * before they add.
 */
package com.garlaren.efs_market;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class DBHandler extends SQLiteOpenHelper{
 
    // Database Version
    private static final int DATABASE_VERSION = 6;
 
    // Database Name
    private static final String DATABASE_NAME = "ESDB";
 
    // Table names
    private static final String TABLE_Items = "items";
    private static final String TABLE_basket = "userbasket";
 
    // Items table column names
    private static final String KEY_ID = "id";
    /**
     * Holds the stored payload of an item; the image loader writes the Base64 text of the picture
     * here.
     */
    private static final String KEY_NAME = "code";
    private static final String KEY_VER = "version";
 
    // Basket table column names
    private static final String KEY_Bsk_id = "bsk_id";
    private static final String KEY_Bsk_IName = "bsk_IName";
    private static final String KEY_Bsk_BCod = "bsk_BCod";
    private static final String KEY_Bsk_UUOM = "bsk_UUOM";
    private static final String KEY_Bsk_IDes = "bsk_IDes";
    private static final String KEY_Bsk_qua = "bsk_qua";
    private static final String KEY_Bsk_img_ver = "bsk_img_ver";
    private static final String KEY_Bsk_pric = "bsk_pric";
    private static final String KEY_Bsk_rema = "bsk_rema";
    /**
     * Values in this column pass through Globals' getfloat twice: on write in addbskItem and on
     * read in getAllbskitems.
     */
    private static final String KEY_def_pric = "bsk_defpric";

    public DBHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }
 
    // Creating Tables
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Every column is TEXT and none is unique, so duplicate ids can build up in either table.
        String CREATE_CONTACTS_TABLE = "CREATE TABLE " + TABLE_Items + "("
                + KEY_ID + " TEXT," + KEY_NAME + " TEXT,"
                + KEY_VER + " TEXT" + ")";
        db.execSQL(CREATE_CONTACTS_TABLE);

        // The column order here fixes the cursor indexes 0 to 9 used by getbskitem and
        // getAllbskitems.
        CREATE_CONTACTS_TABLE = "CREATE TABLE " + TABLE_basket + "("
                + KEY_Bsk_id + " TEXT," +  KEY_Bsk_IName + " TEXT," + KEY_Bsk_BCod + " TEXT,"
                + KEY_Bsk_UUOM + " TEXT," + KEY_Bsk_IDes + " TEXT," + KEY_Bsk_qua + " TEXT,"
                + KEY_Bsk_img_ver + " TEXT," + KEY_Bsk_pric + " TEXT," + KEY_Bsk_rema + " TEXT," + KEY_def_pric + " TEXT"+ ")";
            db.execSQL(CREATE_CONTACTS_TABLE);



    }
 
    // Upgrading database
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop older table if existed
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_Items);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_basket);
 
        // Create tables again
        onCreate(db);
    }
 
    /**
     * All CRUD(Create, Read, Update, Delete) Operations
     */
 
    // Adding new item
    public void addItem(String id, String code,String version) {
        SQLiteDatabase db = this.getWritableDatabase();
 
        ContentValues values = new ContentValues();
        values.put(KEY_ID, id);
        values.put(KEY_NAME, code);
        values.put(KEY_VER, version);
 
        // Inserting Row
        db.insert(TABLE_Items, null, values);
        db.close(); // Closing database connection
    }

    /**
     * Returns {code, version} for the first row whose id matches. It returns null when no row
     * matches or the query throws; with duplicate ids only the first row's values are seen.
     */
    public String[] getitem(String id)
    {
        try {

            SQLiteDatabase db = this.getReadableDatabase();

            Cursor cursor = db.query(TABLE_Items, new String[]{KEY_ID,
                            KEY_NAME,

                            KEY_VER}, KEY_ID + "=?",
                    new String[]{id}, null, null, null, null);
            if (cursor != null)
                cursor.moveToFirst();

            if (cursor.getCount() == 0) {
                cursor.close();
                return null;
            } else {
                // Index 0 is the id itself, so the result starts at column 1.
                String[] found = new String[]{cursor.getString(1), cursor.getString(2)};
                cursor.close();
                return found;
            }

        }catch(Exception e){
            return null;
        }

    }

    /**
     * Empties the item table, which clears every cached image but leaves the basket untouched.
     */
    public void deleteallimages()
    {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_Items, null, null);

    }

    public ArrayList<Map<String, String>> getadsimage()
        {
            // Select All Query
            ArrayList<Map<String, String>> bmProduct = new ArrayList<>();
            // LIKE 'adds%' picks ids that begin with adds; SQLite's LIKE ignores ASCII case, so
            // Adds1 matches too.
            String selectQuery = "SELECT  * FROM " + TABLE_Items  + " where " + KEY_ID + " LIKE  'adds%'" ;

            SQLiteDatabase db = this.getWritableDatabase();
            Cursor cursor = db.rawQuery(selectQuery, null);

            // looping through all rows and adding to list
            if (cursor.moveToFirst()) {
                do {
                    Map<String, String> map = new HashMap<>();

                    // The map keys Id, Code and Version match getAllitems but differ from the keys
                    // getitemarray uses.
                    map.put("Id", cursor.getString(0));
                    map.put("Code", cursor.getString(1));
                    map.put("Version", cursor.getString(2));

                    // Adding item to list
                    bmProduct.add(map);
                } while (cursor.moveToNext());
            }
            cursor.close();

            // return item list
            return bmProduct;
        }
    /**
     * Returns every row with the given id as maps keyed by the literal strings KEY_ID, KEY_NAME
     * and KEY_VER. An empty list means no match; null means the query threw.
     */
    public ArrayList<Map<String, String>> getitemarray(String id) {
        try {

            SQLiteDatabase db = this.getReadableDatabase();

            Cursor cursor = db.query(TABLE_Items, new String[]{KEY_ID,
                            KEY_NAME,

                            KEY_VER}, KEY_ID + "= ?",
                    new String[]{id}, null, null, null, null);
            if (cursor != null)
                cursor.moveToFirst();

            ArrayList<Map<String, String>> bmProduct = new ArrayList<>();
            // looping through all rows and adding to list
            if (cursor.moveToFirst()) {
                do {
                    Map<String, String> map = new HashMap<>();

                    map.put("KEY_ID", cursor.getString(0));
                    map.put("KEY_NAME", cursor.getString(1));
                    map.put("KEY_VER", cursor.getString(2));

                    // Adding item to list
                    bmProduct.add(map);
                } while (cursor.moveToNext());
            }
            cursor.close();
            return bmProduct;
        }catch(Exception e){
            return null;
        }

    }

    // Getting all items
        public ArrayList<Map<String, String>> getAllitems()
        {
            // Select All Query
            ArrayList<Map<String, String>> bmProduct = new ArrayList<>();
            // Reads every row, and each becomes a map keyed Id, Code and Version from columns 0 to
            // 2.
            String selectQuery = "SELECT  * FROM " + TABLE_Items;

            SQLiteDatabase db = this.getWritableDatabase();
            Cursor cursor = db.rawQuery(selectQuery, null);

            // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                Map<String, String> map = new HashMap<>();

                map.put("Id", cursor.getString(0));
                map.put("Code", cursor.getString(1));
                map.put("Version", cursor.getString(2));

                // Adding item to list
                bmProduct.add(map);
            } while (cursor.moveToNext());
        }
            cursor.close();
            
            // return item list
            return bmProduct;
        }
        
        // Getting items Count
        public int getitemsCount() {
            // Counts by selecting every row and reading the cursor's row count, so duplicate ids
            // are counted separately.
            String countQuery = "SELECT  * FROM " + TABLE_Items;
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.rawQuery(countQuery, null);
            int count = cursor.getCount();
            cursor.close();
 
            // return count
            return count;
        }
        
        // Updating single item
        public int updateitem(String id,String code,String version) {
            SQLiteDatabase db = this.getWritableDatabase();
     
            // Only code and version change, and the id stays as the row selector. The return value
            // is the number of rows matched: 0 means no row had this id, and 2 means a duplicated
            // id was updated in both rows.
            ContentValues values = new ContentValues();
            values.put(KEY_NAME, code);
            values.put(KEY_VER, version);
     
            // updating row
            return db.update(TABLE_Items, values, KEY_ID + " = ?",
                    new String[] { id });
        }
     
        // Deleting single item
        public void deleteitem(String id) {
            SQLiteDatabase db = this.getWritableDatabase();
            // Removes every row with this id, so duplicates left by repeated addItem calls go
            // together.
            db.delete(TABLE_Items, KEY_ID + " = ?",
                    new String[] { id});
            db.close();
        }

    // user basket
    // Adding new basket item
    public void addbskItem(Map<String, String>  item) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        // A key missing from the map puts null into its column. The keys read are id, IName, BCod,
        // UUOM, IDes, qua, img_ver, pric, rema and defpric, the same names getAllbskitems returns.
        values.put(KEY_Bsk_id, item.get("id"));
        values.put(KEY_Bsk_IName, item.get("IName"));
        values.put(KEY_Bsk_BCod, item.get("BCod"));
        values.put(KEY_Bsk_UUOM, item.get("UUOM"));
        values.put(KEY_Bsk_IDes, item.get("IDes"));
        values.put(KEY_Bsk_qua, item.get("qua"));
        values.put(KEY_Bsk_img_ver, item.get("img_ver"));
        values.put(KEY_Bsk_pric, item.get("pric"));
        values.put(KEY_Bsk_rema, item.get("rema"));
        values.put(KEY_def_pric, Globals.getInstance().getfloat(item.get("defpric")));

        // Inserting Row
        db.insert(TABLE_basket, null, values);
        db.close(); // Closing database connection
    }

    /**
     * Returns the nine columns after bsk_id, in table order from bsk_IName to bsk_defpric, for the
     * first row with that id. It returns null when none matches or the query throws.
     */
    public String[] getbskitem(String id)
    {
        try {

            SQLiteDatabase db = this.getReadableDatabase();

            Cursor cursor = db.query(TABLE_basket, new String[]{KEY_Bsk_id,
                            KEY_Bsk_IName,
                            KEY_Bsk_BCod,
                            KEY_Bsk_UUOM,
                            KEY_Bsk_IDes,
                            KEY_Bsk_qua,
                            KEY_Bsk_img_ver,
                            KEY_Bsk_pric,
                            KEY_Bsk_rema,
                            KEY_def_pric
                    }, KEY_Bsk_id + "=?",
                    new String[]{id}, null, null, null, null);
            if (cursor != null)
                cursor.moveToFirst();

            if (cursor.getCount() == 0) {
                cursor.close();
                return null;
            } else {
                String[] found = new String[]{cursor.getString(1), cursor.getString(2), cursor.getString(3),cursor.getString(4),cursor.getString(5),cursor.getString(6),cursor.getString(7),cursor.getString(8),cursor.getString(9)};
                cursor.close();
                return found;
            }

        }catch(Exception e){
            return null;
        }

    }

    // Getting all basket items
    public ArrayList<Map<String, String>> getAllbskitems()
    {
        // Select All Query
        ArrayList<Map<String, String>> bmProduct = new ArrayList<>();
        // Each basket row becomes a map with the same keys addbskItem reads.
        String selectQuery = "SELECT  * FROM " + TABLE_basket;

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                Map<String, String> map = new HashMap<>();

                map.put("id", cursor.getString(0));
                map.put("IName", cursor.getString(1));
                map.put("BCod", cursor.getString(2));
                map.put("UUOM", cursor.getString(3));
                map.put("IDes", cursor.getString(4));
                map.put("qua", cursor.getString(5));
                map.put("img_ver", cursor.getString(6));
                map.put("pric", cursor.getString(7));
                map.put("rema", cursor.getString(8));
                // The value goes through getfloat again on the way out, as it did on the way in.
                map.put("defpric", Globals.getInstance().getfloat(cursor.getString(9)));


                // Adding item to list
                bmProduct.add(map);
            } while (cursor.moveToNext());
        }
        cursor.close();

        // return item list
        return bmProduct;
    }

    // Getting basket items Count
    public int getbskitemsCount() {
        // Counts by loading all basket rows and reading the cursor count, so 0 means an empty
        // basket.
        String countQuery = "SELECT  * FROM " + TABLE_basket;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, null);
        int count = cursor.getCount();
        cursor.close();

        // return count
        return count;
    }

    // Deleting single basket item
    public void deletebskitem(String id) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Deletes all rows that share this bsk_id, not only one line of the basket.
        db.delete(TABLE_basket, KEY_Bsk_id + " = ?",
                new String[] { id});
        db.close();
    }
    // Deleting all basket items
    public void deleteallbsk() {
        SQLiteDatabase db = this.getWritableDatabase();
        // A null selection deletes every basket row.
        db.delete(TABLE_basket, null, null);

        db.close();
    }


    
}
