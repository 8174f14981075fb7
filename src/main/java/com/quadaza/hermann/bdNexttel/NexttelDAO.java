/*
 * Stores phone-plan records (Forfait) in the SQLite table nexttel and reads them back through the
 * maBDD handle inherited from Repository. Rows arrive one at a time through Save or in bulk
 * through loadForfaits, which parses the nexttel.json asset with MPSFunctions. clearTableNexttel
 * drops and recreates the table, and nothing else here removes rows. GetAll passes its cursor to
 * ConvertCursorToListObject and ConvertCursorToObject, while getForfaits and getListForfaits map
 * rows by hand. Every read depends on the select order lining up with the NUM_COLUMN_* positions
 * from MySQLiteHelper.
 */
package com.quadaza.hermann.bdNexttel;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.quadaza.hermann.bd.MySQLiteHelper;
import com.quadaza.hermann.bd.Repository;
import com.quadaza.hermann.controller.MPSFunctions;
import com.quadaza.hermann.to.Forfait;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import static com.quadaza.hermann.bd.MySQLiteHelper.NUM_COLUMN_CODE;
import static com.quadaza.hermann.bd.MySQLiteHelper.NUM_COLUMN_ID;
import static com.quadaza.hermann.bd.MySQLiteHelper.NUM_COLUMN_INDICE;
import static com.quadaza.hermann.bd.MySQLiteHelper.NUM_COLUMN_NOM;
import static com.quadaza.hermann.bd.MySQLiteHelper.NUM_COLUMN_PRESENTATION;
import static com.quadaza.hermann.bd.MySQLiteHelper.NUM_COLUMN_PRIX;
import static com.quadaza.hermann.bd.MySQLiteHelper.NUM_COLUMN_USSD;

public class NexttelDAO extends Repository {
    
    /**
     * The category numbers stored in indice. These constants are not read by any of the methods
     * below.
     */
    private final int NUM_ECO_PACKAGE = 1;
    private final int NUM_FLY_INTERNET = 2;
    private final int NUM_JACKPOT = 3;
    private final int NUM_GESTION_COMPTE = 4;
    
    /**
     * Only builds the helper and opens nothing; clearTableNexttel is the one method here that
     * calls Open() itself.
     */
    public NexttelDAO(Context context) {
        sqLiteOpenHelper = new MySQLiteHelper(context, null);
    }
    
    @Override
    public List<Forfait> GetAll() {
        // Columns are listed in the order the NUM_COLUMN_* constants index, because
        // ConvertCursorToObject reads by position; with no selection or ordering, every row comes
        // back in no set order.
        Cursor c = maBDD.query("nexttel", new String[]{"_id", "nom", "prix", "code", "ussd", "presentation", "indice"}, null, null, null, null, null);

        return ConvertCursorToListObject(c);
    }

    @Override
    public void Save(Forfait entite) {
        // _id is left out so the autoincrement key assigns it; the keys match the columns created
        // in clearTableNexttel.
        ContentValues values = new ContentValues();
        values.put("nom", entite.getNom());
        values.put("prix", entite.getPrix());
        values.put("code", entite.getCode());
        values.put("presentation", entite.getPresentation());
        values.put("ussd", entite.getUssd());
        values.put("indice", entite.getIndice());

        maBDD.insert("nexttel", null, values);
    }

    @Override
    public List<Forfait> ConvertCursorToListObject(Cursor c) {
        List<Forfait> liste = new ArrayList<>();
        Forfait forfait;

        // An empty cursor gives an empty list; the cursor is closed either way.
        if (c.getCount() != 0) {
            c.moveToFirst();
            do {
                forfait = ConvertCursorToObject(c);
                liste.add(forfait);
            } while (c.moveToNext());
        }
        c.close();

        return liste;
    }

    @Override
    public Forfait ConvertCursorToObject(Cursor c) {
        // The cursor must already sit on a row; _id is not a constructor argument, so it is set
        // afterwards.
        Forfait forfait = new Forfait(c.getString(NUM_COLUMN_NOM), c.getString(NUM_COLUMN_PRIX), c.getString(NUM_COLUMN_CODE), c.getString(NUM_COLUMN_USSD), c.getString(NUM_COLUMN_PRESENTATION), c.getLong(NUM_COLUMN_INDICE));
        forfait.setId(c.getInt(NUM_COLUMN_ID));
        return forfait;
    }

    @Override
    public Forfait ConvertCursorToOneObject(Cursor c) {
        Forfait forfait;
        
        // Only the first row is read before the cursor is closed; on an empty cursor moveToFirst
        // fails and the positional read throws rather than returning null.
        c.moveToFirst();
        forfait = ConvertCursorToObject(c);
        c.close();

        return forfait;
    }

    public List<Forfait> getForfaits(int texte) {
        List<Forfait> forfaits = new ArrayList<Forfait>();
        // The int is concatenated directly, so texte = 2 gives "... WHERE indice = 2;" and returns
        // the rows stored with indice 2; a value with no rows gives an empty list.
        String query = "SELECT _id,nom,prix,code,ussd,presentation,indice FROM nexttel" +
                " WHERE indice = " + texte + ";";
        
        Log.d("query", query);
        Cursor cursor = maBDD.rawQuery(query, null);
        // A rawQuery cursor starts before the first row, so moveToNext both advances and ends the
        // loop without a getCount check.
        while (cursor.moveToNext()) {
            Forfait forfait = new Forfait();
            forfait.setId(cursor.getInt(NUM_COLUMN_ID));
            forfait.setNom(cursor.getString(NUM_COLUMN_NOM));
            forfait.setPrix(cursor.getString(NUM_COLUMN_PRIX));
            forfait.setCode(cursor.getString(NUM_COLUMN_CODE));
            forfait.setUssd(cursor.getString(NUM_COLUMN_USSD));
            forfait.setPresentation(cursor.getString(NUM_COLUMN_PRESENTATION));
            forfait.setIndice(cursor.getLong(NUM_COLUMN_INDICE));
            forfaits.add(forfait);
        }
        cursor.close();
        return forfaits;
    }
    
    /*
     * lister les forfaits
     */
    public List<Forfait> getListForfaits(String texte) {
        List<Forfait> forfaits = new ArrayList<Forfait>();
        // indice is not selected; the first six columns keep GetAll's order, so the same constants
        // still apply, and setIndice is never called on these results.
        String query = "SELECT _id,nom,prix,code,ussd,presentation" +
                " FROM nexttel" +
                " WHERE nom LIKE ? OR presentation LIKE ? OR code LIKE ? ORDER BY nom";
        // For texte = "net" the pattern is "%net%", bound to all three placeholders, so a row
        // matches when nom, presentation or code contains net anywhere; an empty texte matches
        // every row.
        String motif = "%" + texte + "%";
        
        Log.d("query", query);
        Cursor cursor = maBDD.rawQuery(query, new String[]{motif, motif, motif});
        while (cursor.moveToNext()) {
            Forfait forfait = new Forfait();
            forfait.setId(cursor.getInt(NUM_COLUMN_ID));
            forfait.setNom(cursor.getString(NUM_COLUMN_NOM));
            forfait.setPrix(cursor.getString(NUM_COLUMN_PRIX));
            forfait.setCode(cursor.getString(NUM_COLUMN_CODE));
            forfait.setUssd(cursor.getString(NUM_COLUMN_USSD));
            forfait.setPresentation(cursor.getString(NUM_COLUMN_PRESENTATION));
            forfaits.add(forfait);
        }
        cursor.close();
        return forfaits;
    }
    
    /**
     * Supprime totalement la table, la recréé
     */
    public void clearTableNexttel() {
        String sql;
        try {
            // Any exception from Open or from either statement is printed and swallowed, so the
            // caller gets no error back.
            Open();
            maBDD.execSQL("DROP TABLE IF EXISTS nexttel");
            /* on fait now la création de la table */
            sql = "create table nexttel("
                    + "_id integer primary key autoincrement, "
                    + "nom text not null, "
                    + "prix text not null, "
                    + "code text not null, "
                    + "ussd text not null, "
                    + "presentation text not null, "
                    + "indice long not null "
                    + ");";
            maBDD.execSQL(sql);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * charge les forfaits nexttel depuis le fichier json
     * @param ctx
     */
    public void loadForfaits(Context ctx){
        String filepath = "nexttel.json";
        
        String nexttelJson = MPSFunctions.loadJSONForfaits(ctx, filepath);
        List<Forfait> categories = new ArrayList<>();
        try {
            byte[] bytes = nexttelJson.getBytes(Charset.forName("UTF-8"));
            nexttelJson = new String(bytes, "UTF-8");
            JSONObject data = new JSONObject(nexttelJson);
            // A JSONException here leaves categories empty, so nothing is inserted;
            // parseJsonForfaits catches its own errors and returns the items it built before one
            // failed.
            categories = MPSFunctions.parseJsonForfaits(data, "nexttel");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        // Rows are appended without clearing, and the schema has no unique column, so loading
        // twice stores each plan twice.
        for (Forfait cat : categories) {
            ContentValues values = new ContentValues();
            values.put("nom", cat.getNom());
            values.put("prix", cat.getPrix());
            values.put("code", cat.getCode());
            values.put("ussd", cat.getUssd());
            values.put("presentation", cat.getPresentation());
            values.put("indice", cat.getIndice());

            maBDD.insert("nexttel", null, values);
        }
    }
}
