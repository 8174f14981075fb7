/*
 * Defines the schema of the local SQLite database forfaitdb, with one table per operator: mtn,
 * orange, camtel and nexttel. The four tables share their columns, except that only mtn has a
 * details column. DAOs build this helper with a Context. SQLiteOpenHelper then runs onCreate when
 * the database file does not exist yet, and onUpgrade when the stored version is lower than
 * DATABASE_VERSION. The shared name and position constants keep the DAOs' projections and cursor
 * reads in line with the schema.
 */
package com.quadaza.hermann.bd;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MySQLiteHelper extends SQLiteOpenHelper {
public static final String MTN_TABLE = "mtn";
public static final String ORANGE_TABLE = "orange";
public static final String CAMTEL_TABLE = "camtel";
public static final String NEXTTEL_TABLE = "nexttel";
public static final String COLUMN_ID = "_id";
public static final String COLUMN_NOM = "nom";
public static final String COLUMN_DETAILS = "details";
public static final String COLUMN_PRIX = "prix";
public static final String COLUMN_CODE = "code";
public static final String COLUMN_USSD = "ussd";
public static final String COLUMN_PRESENTATION = "presentation";
public static final String COLUMN_INDICE = "indice";

/**
 * These are zero-based positions for Cursor getters, and they hold only when a query lists columns
 * in this order. In the camtel, orange and nexttel tables, indice comes straight after
 * presentation, so it sits at 6, the same slot that details takes in mtn. In mtn queries, indice
 * sits at 7.
 */
public static final int NUM_COLUMN_ID = 0;
public static final int NUM_COLUMN_NOM = 1;
public static final int NUM_COLUMN_PRIX = 2;
public static final int NUM_COLUMN_CODE = 3;
public static final int NUM_COLUMN_USSD = 4;
public static final int NUM_COLUMN_PRESENTATION = 5;
public static final int NUM_COLUMN_DETAILS = 6;
public static final int NUM_COLUMN_INDICE = 6;
public static final int NUM_COLUMN_INDICES = 7;

private static final String DATABASE_NAME = "forfaitdb";
/**
 * Raising this number makes SQLiteOpenHelper call onUpgrade on devices that hold a lower version,
 * which drops and recreates every table.
 */
private static final int DATABASE_VERSION = 15;

// Creation des Tables

public static final String CREATE_MTN_TABLE = "create table "+
      MTN_TABLE+"("+
      COLUMN_ID+" integer primary key autoincrement, "+
      COLUMN_NOM+" text not null, "+
      COLUMN_PRIX+" text not null, "+
      COLUMN_CODE+" text not null, "+
      COLUMN_USSD+" text not null, "+
      COLUMN_PRESENTATION+" text not null, "+
      COLUMN_DETAILS+" text not null, "+
      COLUMN_INDICE+" long not null "+
      ");";

  /**
   * Unlike mtn, this table and the two that follow have no details column, so their indice column
   * directly follows presentation.
   */
  public static final String CREATE_ORANGE_TABLE = "create table "+
        ORANGE_TABLE+"("+
        COLUMN_ID+" integer primary key autoincrement, "+
        COLUMN_NOM+" text not null, "+
        COLUMN_PRIX+" text not null, "+
        COLUMN_CODE+" text not null, "+
        COLUMN_USSD+" text not null, "+
        COLUMN_PRESENTATION+" text not null, "+
        COLUMN_INDICE+" long not null "+
        ");";

  public static final String CREATE_CAMTEL_TABLE = "create table "+
        CAMTEL_TABLE+"("+
        COLUMN_ID+" integer primary key autoincrement, "+
        COLUMN_NOM+" text not null, "+
        COLUMN_PRIX+" text not null, "+
        COLUMN_CODE+" text not null, "+
        COLUMN_USSD+" text not null, "+
        COLUMN_PRESENTATION+" text not null, "+
        COLUMN_INDICE+" long not null "+
        ");";

  public static final String CREATE_NEXTTEL_TABLE = "create table "+
        NEXTTEL_TABLE+"("+
        COLUMN_ID+" integer primary key autoincrement, "+
        COLUMN_NOM+" text not null, "+
        COLUMN_PRIX+" text not null, "+
        COLUMN_CODE+" text not null, "+
        COLUMN_USSD+" text not null, "+
        COLUMN_PRESENTATION+" text not null, "+
        COLUMN_INDICE+" long not null "+
        ");";
//création du Constructeur
public MySQLiteHelper(Context context, SQLiteDatabase.CursorFactory factory){
    super(context, DATABASE_NAME ,  factory, DATABASE_VERSION);
}

    /**
     * Runs once, when the database file is first created, and creates all four tables in one call.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
//création du BD
        db.execSQL(CREATE_MTN_TABLE);
        db.execSQL(CREATE_ORANGE_TABLE);
        db.execSQL(CREATE_CAMTEL_TABLE);
        db.execSQL(CREATE_NEXTTEL_TABLE);
    }

    /**
     * No rows are migrated: every table loses its data, which must be loaded again, for example
     * through a DAO's loadForfaits.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    // Mise à jour : suppression puis recréation de toutes les tables
        db.execSQL("DROP TABLE IF EXISTS "+ MTN_TABLE+";");
        db.execSQL("DROP TABLE IF EXISTS "+ ORANGE_TABLE+";");
        db.execSQL("DROP TABLE IF EXISTS "+ CAMTEL_TABLE+";");
        db.execSQL("DROP TABLE IF EXISTS "+ NEXTTEL_TABLE+";");

        // Rebuilding through onCreate gives an upgraded database exactly the same schema as a
        // fresh install.
        onCreate(db);
    }
}
