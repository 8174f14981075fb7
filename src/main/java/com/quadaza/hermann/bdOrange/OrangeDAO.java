/*
 * Keeps phone-plan records (Forfait) in the SQLite table orange, with the same layout and flow as
 * the other operator DAO. loadForfaits fills the table from the orange.json asset by way of
 * MPSFunctions, and Save adds single rows. clearTableOrange is the only method that removes data,
 * by dropping and recreating the table. Reads come from GetAll, through the Convert* helpers, or
 * from getForfaits and getListForfaits, which build objects field by field. All reads index
 * columns by position, so each select list has to keep the order that MySQLiteHelper's
 * NUM_COLUMN_* constants expect.
 */
package com.quadaza.hermann.bdOrange;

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

public class OrangeDAO extends Repository {
    
    /**
     * The category numbers stored in indice. These constants are not read by any of the methods
     * below.
     */
    private final int NUM_INTERNET = 1;
    private final int NUM_OFFRE = 2;
    private final int NUM_COMPTE = 3;
    private final int NUM_SERVICES_PRATIQUES = 4;
    
    /**
     * Builds the helper only; no database is opened here, and clearTableOrange alone calls Open()
     * in this class.
     */
    public OrangeDAO(Context context) {
        sqLiteOpenHelper = new MySQLiteHelper(context, null);
    }
    
    @Override
    public List<Forfait> GetAll() {
        // The select order matches the positional constants used in ConvertCursorToObject; no
        // WHERE or ORDER BY, so all rows come back unordered.
        Cursor c = maBDD.query("orange", new String[]{"_id", "nom", "prix", "code", "ussd", "presentation", "indice"}, null, null, null, null, null);

        return ConvertCursorToListObject(c);
    }

    @Override
    public void Save(Forfait entite) {
        // No _id is put, so SQLite's autoincrement picks it; the keys are the columns created by
        // clearTableOrange.
        ContentValues values = new ContentValues();
        values.put("nom", entite.getNom());
        values.put("prix", entite.getPrix());
        values.put("code", entite.getCode());
        values.put("ussd", entite.getUssd());
        values.put("presentation", entite.getPresentation());
        values.put("indice", entite.getIndice());

        maBDD.insert("orange", null, values);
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
        // Reads the current row by position, so the cursor must be on a row, and sets _id
        // separately because the constructor takes no id.
        Forfait forfait = new Forfait(c.getString(NUM_COLUMN_NOM), c.getString(NUM_COLUMN_PRIX), c.getString(NUM_COLUMN_CODE), c.getString(NUM_COLUMN_USSD), c.getString(NUM_COLUMN_PRESENTATION), c.getLong(NUM_COLUMN_INDICE));
        forfait.setId(c.getInt(NUM_COLUMN_ID));
        return forfait;
    }

    @Override
    public Forfait ConvertCursorToOneObject(Cursor c) {
        Forfait forfait;

        // Only the first row is used and the cursor is then closed; an empty cursor leaves
        // moveToFirst false, and the read that follows throws.
        c.moveToFirst();
        forfait = ConvertCursorToObject(c);
        c.close();

        return forfait;
    }
    
    /*
     * lister les forfaits
     */
    public List<Forfait> getForfaits(int texte) {
        List<Forfait> forfaits = new ArrayList<Forfait>();
        // texte is an int placed straight into the SQL, so 3 gives "... WHERE indice = 3;"; no
        // matching rows means an empty list.
        String query = "SELECT _id,nom,prix,code,ussd,presentation,indice FROM orange"
                + " WHERE indice = " + texte + ";";
        
        Log.d("query", query);
        Cursor cursor = maBDD.rawQuery(query, null);
        // A fresh rawQuery cursor sits before the first row, so moveToNext alone drives the loop
        // and handles the empty case.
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
        // indice is left out of the select, so these results never get setIndice; the first six
        // positions still match GetAll, so the constants still fit.
        String query = "SELECT _id,nom,prix,code,ussd,presentation"
                + " FROM orange"
                + " WHERE nom LIKE ? OR presentation LIKE ? OR code LIKE ? ORDER BY nom";
        // texte = "max" becomes "%max%", used for all three placeholders, so a row is kept when
        // nom, presentation or code contains max; results are sorted by nom, and an empty texte
        // matches every row.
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
    public void clearTableOrange() {
        String sql;
        try {
            // Exceptions from Open, the drop or the create are printed and swallowed, so the
            // caller gets nothing back on failure.
            Open();
            maBDD.execSQL("DROP TABLE IF EXISTS orange");
            /* on fait now la création de la table */
            sql = "create table orange("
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
     * charge les forfaits depuis le json
     * @param ctx
     */
    public void loadForfaits(Context ctx){
       
        String filepath = "orange.json";
        
        String orangeJson = MPSFunctions.loadJSONForfaits(ctx, filepath);
        List<Forfait> categories = new ArrayList<>();
        try {
            byte[] bytes = orangeJson.getBytes(Charset.forName("UTF-8"));
            orangeJson = new String(bytes, "UTF-8");
            JSONObject data = new JSONObject(orangeJson);
            // If the JSON does not parse, categories stays empty and nothing is inserted;
            // parseJsonForfaits handles its own JSONException and returns the entries built before
            // it stopped.
            categories = MPSFunctions.parseJsonForfaits(data, "orange");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        // Inserts always append and no column is unique, so a second call duplicates every plan
        // unless the table is cleared first.
        for (Forfait cat : categories) {
            ContentValues values = new ContentValues();
            values.put("nom", cat.getNom());
            values.put("prix", cat.getPrix());
            values.put("code", cat.getCode());
            values.put("ussd", cat.getUssd());
            values.put("presentation", cat.getPresentation());
            values.put("indice", cat.getIndice());

            maBDD.insert("orange", null, values);
        }

        
    }

}
