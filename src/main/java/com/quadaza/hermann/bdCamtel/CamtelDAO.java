/*
 * Reads and writes Camtel plans, as Forfait objects, in the camtel table of the shared database.
 * Most methods use the maBDD field that the inherited Open sets, so Open must run before them.
 * clearTableCamtel calls Open itself, then empties the table by dropping and recreating it.
 * loadForfaits then fills the table from camtel.json, read through MPSFunctions. Every read maps
 * columns by the fixed positions defined in MySQLiteHelper, and the methods that walk a cursor
 * close it when done.
 */
package com.quadaza.hermann.bdCamtel;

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

import static com.quadaza.hermann.bd.MySQLiteHelper.CAMTEL_TABLE;
import static com.quadaza.hermann.bd.MySQLiteHelper.COLUMN_CODE;
import static com.quadaza.hermann.bd.MySQLiteHelper.COLUMN_ID;
import static com.quadaza.hermann.bd.MySQLiteHelper.COLUMN_INDICE;
import static com.quadaza.hermann.bd.MySQLiteHelper.COLUMN_NOM;
import static com.quadaza.hermann.bd.MySQLiteHelper.COLUMN_PRESENTATION;
import static com.quadaza.hermann.bd.MySQLiteHelper.COLUMN_PRIX;
import static com.quadaza.hermann.bd.MySQLiteHelper.COLUMN_USSD;
import static com.quadaza.hermann.bd.MySQLiteHelper.CREATE_CAMTEL_TABLE;
import static com.quadaza.hermann.bd.MySQLiteHelper.NUM_COLUMN_CODE;
import static com.quadaza.hermann.bd.MySQLiteHelper.NUM_COLUMN_ID;
import static com.quadaza.hermann.bd.MySQLiteHelper.NUM_COLUMN_INDICE;
import static com.quadaza.hermann.bd.MySQLiteHelper.NUM_COLUMN_NOM;
import static com.quadaza.hermann.bd.MySQLiteHelper.NUM_COLUMN_PRESENTATION;
import static com.quadaza.hermann.bd.MySQLiteHelper.NUM_COLUMN_PRIX;
import static com.quadaza.hermann.bd.MySQLiteHelper.NUM_COLUMN_USSD;

public class CamtelDAO extends Repository {

    private final int NUM_INTERNET = 1;
    private final int NUM_CREDIT = 2;
    private final int NUM_TOLI = 3;

    /**
     * Only builds the helper; no database connection exists until Open is called.
     */
    public CamtelDAO(Context context){
        // On crée la BD et sa table
        sqLiteOpenHelper = new MySQLiteHelper(context, null);
    }

    @Override
    public List<Forfait> GetAll() {
            // The projection order must match the NUM_COLUMN_* positions, with indice at index 6,
            // because ConvertCursorToObject reads columns by position.
            Cursor cursor = maBDD.query(CAMTEL_TABLE, new String[] {COLUMN_ID, COLUMN_NOM, COLUMN_PRIX, COLUMN_CODE, COLUMN_USSD, COLUMN_PRESENTATION,COLUMN_INDICE}, null, null, null, null, null);
            return ConvertCursorToListObject(cursor);
    }

    @Override
    public void Save(Forfait entite) {
        // The _id column is not put, so SQLite assigns it through autoincrement; any id held by
        // the entity is not written.
        ContentValues values = new ContentValues();
        values.put(COLUMN_NOM,entite.getNom());
        values.put(COLUMN_PRIX,entite.getPrix());
        values.put(COLUMN_CODE,entite.getCode());
        values.put(COLUMN_USSD,entite.getUssd());
        values.put(COLUMN_PRESENTATION,entite.getPresentation());
        values.put(COLUMN_INDICE,entite.getIndice());
        maBDD.insert(CAMTEL_TABLE,null,values);
    }

    @Override
    public List<Forfait> ConvertCursorToListObject(Cursor c) {
        List<Forfait> liste = new ArrayList<Forfait>();
        Forfait tmp;

        // With no rows an empty list is returned.
        if(c.getCount() != 0) {
            // A new cursor sits before its first row, so moveToFirst is needed before the do-while
            // reads that row. The loop ends when moveToNext returns false.
            c.moveToFirst();

            do {
                //récupération du forfait
                tmp = ConvertCursorToObject(c);

                // on l'ajoute à la liste de forfaits
                liste.add(tmp);
            } while (c.moveToNext());
        }
        // The cursor is closed here, so callers must not read it after this call.
        c.close();
        return liste;
    }

    @Override
    public Forfait ConvertCursorToObject(Cursor c) {
        // The cursor must come from a query laid out like the one in GetAll, with indice at index
        // 6; any other layout reads the wrong columns or throws.
        Forfait tmp = new Forfait(c.getString(NUM_COLUMN_NOM),
        c.getString(NUM_COLUMN_PRIX),
        c.getString(NUM_COLUMN_CODE),
        c.getString(NUM_COLUMN_USSD),
        c.getString(NUM_COLUMN_PRESENTATION),
        c.getLong(NUM_COLUMN_INDICE));
        tmp.setId(c.getInt(NUM_COLUMN_ID));

        return tmp;
    }

    @Override
    public Forfait ConvertCursorToOneObject(Cursor c) {

            // On an empty cursor, moveToFirst returns false and the reads that follow throw, so
            // the cursor must hold at least one row.
            c.moveToFirst();
            Forfait tmp = ConvertCursorToObject(c);
            c.close();
            return tmp;
    }

    //Création de la List<Forfaits> :
    public List<Forfait> getForfaits(int texte) {
        // Returns the rows whose indice equals the given number; for example, 2 builds "... WHERE
        // indice = 2;". The value is an int, so only digits and a minus sign can reach the SQL
        // text.
        List<Forfait> forfaits = new ArrayList<Forfait>();
        Forfait leForfaits;
        String query ="SELECT "+
      COLUMN_ID+","+
                COLUMN_NOM+","+
                COLUMN_PRIX+","+
                COLUMN_CODE+","+
                COLUMN_USSD+","+
                COLUMN_PRESENTATION+","+
      COLUMN_INDICE+
                " FROM "+ CAMTEL_TABLE +" WHERE "+COLUMN_INDICE+" = "+texte+
      ";";
        Log.d("query",query);

        Cursor cursor = maBDD.rawQuery(query, null);
        // moveToNext both advances the cursor and ends the loop, so an empty result gives an empty
        // list.
        while (cursor.moveToNext()) {
            leForfaits = new Forfait();
            leForfaits.setId(cursor.getInt(NUM_COLUMN_ID));

            leForfaits.setNom(cursor.getString(NUM_COLUMN_NOM));
            leForfaits.setPrix(cursor.getString(NUM_COLUMN_PRIX));
            leForfaits.setCode(cursor.getString(NUM_COLUMN_CODE));
            leForfaits.setUssd(cursor.getString(NUM_COLUMN_USSD));
            leForfaits.setPresentation(cursor.getString(NUM_COLUMN_PRESENTATION));
            leForfaits.setIndice(cursor.getLong(NUM_COLUMN_INDICE));

            forfaits.add(leForfaits);
        }
        cursor.close();
        return forfaits;
    }

    public List<Forfait> getListForfaits(String texte){

        List<Forfait> forfaits = new ArrayList<Forfait>();
        Forfait leForfaits;
        // indice is not selected, so the objects built here never receive it. The first six
        // positions still line up with the NUM_COLUMN_* constants.
        String query ="SELECT "+
                COLUMN_ID+","+
                COLUMN_NOM+","+
                COLUMN_PRIX+","+
                COLUMN_CODE+","+
                COLUMN_USSD+","+
                COLUMN_PRESENTATION+
                " FROM "+ CAMTEL_TABLE +" WHERE "+COLUMN_NOM+" LIKE ?"+
                " OR "+COLUMN_PRESENTATION+" LIKE ?"+
                " OR "+COLUMN_CODE+" LIKE ?"+
                " ORDER BY "+COLUMN_NOM+
                "";
        Log.d("query",query);

        // le texte recherché est passé en paramètre de la requête
        String motif = "%"+texte+"%";
        // One pattern fills all three placeholders. For example, texte "net" becomes "%net%",
        // which matches any nom, presentation or code containing "net"; SQLite's LIKE ignores
        // ASCII case. A % or _ inside texte acts as a wildcard.
        Cursor cursor = maBDD.rawQuery(query, new String[] {motif, motif, motif});
        while (cursor.moveToNext()) {
            leForfaits = new Forfait();
            leForfaits.setId(cursor.getInt(NUM_COLUMN_ID));

            leForfaits.setNom(cursor.getString(NUM_COLUMN_NOM));
            leForfaits.setPrix(cursor.getString(NUM_COLUMN_PRIX));
            leForfaits.setCode(cursor.getString(NUM_COLUMN_CODE));
            leForfaits.setUssd(cursor.getString(NUM_COLUMN_USSD));
            leForfaits.setPresentation(cursor.getString(NUM_COLUMN_PRESENTATION));

            forfaits.add(leForfaits);
        }
        cursor.close();
        return forfaits;

    }

    /**
     * This method can be the first call on a new DAO because it opens the database itself.
     * Dropping the table removes all its rows and restarts the autoincrement ids. Exceptions are
     * printed and not rethrown.
     */
    public void clearTableCamtel(){
        try {
            this.Open();
            maBDD.execSQL("DROP TABLE IF EXISTS "+CAMTEL_TABLE);
            maBDD.execSQL(CREATE_CAMTEL_TABLE);
        } catch(Exception e){
            e.printStackTrace();
        }
    }

    //Charger les informations
    public void loadForfaits(Context ctx){
        String json = null;
        String path = "camtel.json";
        // If this call returns null, getBytes below throws a NullPointerException, which the catch
        // blocks do not handle.
        String json_string = MPSFunctions.loadJSONForfaits(ctx, path);

        List<Forfait> forfaits = new ArrayList<Forfait>();
        byte[] jsonBytes = null;
        try {
            jsonBytes = json_string.getBytes(Charset.forName("UTF-8"));
            json = new String(jsonBytes, "UTF-8");
            JSONObject result = new JSONObject(json);
            forfaits = MPSFunctions.parseJsonForfaits (result, CAMTEL_TABLE);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // If parsing failed, forfaits is still the empty list created above, so nothing is
        // inserted. New rows are added to whatever the table already holds, and maBDD must already
        // be open.
        for (Forfait forfait : forfaits) {
            ContentValues values = new ContentValues();
            values.put(COLUMN_NOM, forfait.getNom());
            values.put(COLUMN_PRIX, forfait.getPrix());
            values.put(COLUMN_CODE, forfait.getCode());
            values.put(COLUMN_USSD, forfait.getUssd());
            values.put(COLUMN_PRESENTATION, forfait.getPresentation());
            values.put(COLUMN_INDICE, forfait.getIndice());
            maBDD.insert(CAMTEL_TABLE, null, values);
        }
    }
}
