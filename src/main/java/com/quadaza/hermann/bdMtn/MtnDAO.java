/*
 * Reads and writes MTN plans, as ForfaitMTN objects, in the mtn table, the only table with a
 * details column. It works through the Repository in its own package, whose Open sets the maBDD
 * field used by every query, so Open must run first. clearTableMTN calls Open itself, then drops
 * and recreates the table. loadForfaits then inserts the plans parsed from mtn.json. Because
 * details takes index 6, reads use NUM_COLUMN_INDICES (7) for indice, and the methods that walk a
 * cursor close it.
 */
package com.quadaza.hermann.bdMtn;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.quadaza.hermann.bd.MySQLiteHelper;
import com.quadaza.hermann.controller.MPSFunctions;
import com.quadaza.hermann.to.ForfaitMTN;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import static com.quadaza.hermann.bd.MySQLiteHelper.COLUMN_CODE;
import static com.quadaza.hermann.bd.MySQLiteHelper.COLUMN_DETAILS;
import static com.quadaza.hermann.bd.MySQLiteHelper.COLUMN_ID;
import static com.quadaza.hermann.bd.MySQLiteHelper.COLUMN_INDICE;
import static com.quadaza.hermann.bd.MySQLiteHelper.COLUMN_NOM;
import static com.quadaza.hermann.bd.MySQLiteHelper.COLUMN_PRESENTATION;
import static com.quadaza.hermann.bd.MySQLiteHelper.COLUMN_PRIX;
import static com.quadaza.hermann.bd.MySQLiteHelper.COLUMN_USSD;
import static com.quadaza.hermann.bd.MySQLiteHelper.CREATE_MTN_TABLE;
import static com.quadaza.hermann.bd.MySQLiteHelper.MTN_TABLE;
import static com.quadaza.hermann.bd.MySQLiteHelper.NUM_COLUMN_CODE;
import static com.quadaza.hermann.bd.MySQLiteHelper.NUM_COLUMN_DETAILS;
import static com.quadaza.hermann.bd.MySQLiteHelper.NUM_COLUMN_ID;
import static com.quadaza.hermann.bd.MySQLiteHelper.NUM_COLUMN_INDICES;
import static com.quadaza.hermann.bd.MySQLiteHelper.NUM_COLUMN_NOM;
import static com.quadaza.hermann.bd.MySQLiteHelper.NUM_COLUMN_PRESENTATION;
import static com.quadaza.hermann.bd.MySQLiteHelper.NUM_COLUMN_PRIX;
import static com.quadaza.hermann.bd.MySQLiteHelper.NUM_COLUMN_USSD;

public class MtnDAO extends Repository{
    private final int NUM_PLAN_TARIFAIRE = 1;
    private final int NUM_INTERNET = 2;
    private final int NUM_TOUT_EN_UN = 3;
    private final int NUM_COMPTE = 4;
    private final int NUM_PRATIQUE = 5;

    /**
     * Only builds the helper; nothing is opened until Open is called.
     */
    public MtnDAO(Context context){
        // On crée la BD et sa table
        sqLiteOpenHelper = new MySQLiteHelper(context, null);
    }

    @Override
    public List<ForfaitMTN> GetAll() {
        // These eight columns put details at index 6 and indice at index 7, which are the
        // positions ConvertCursorToObject reads.
        Cursor cursor = maBDD.query(MTN_TABLE, new String[] {COLUMN_ID, COLUMN_NOM, COLUMN_PRIX, COLUMN_CODE, COLUMN_USSD, COLUMN_PRESENTATION, COLUMN_DETAILS,COLUMN_INDICE}, null, null, null, null, null);
        return ConvertCursorToListObject(cursor);
    }

    @Override
    public void Save(ForfaitMTN entite) {
        // The _id column is left out so autoincrement assigns it; an id held by the entity is not
        // written.
        ContentValues values = new ContentValues();
        values.put(COLUMN_NOM,entite.getNom());
        values.put(COLUMN_PRIX,entite.getPrix());
        values.put(COLUMN_CODE,entite.getCode());
        values.put(COLUMN_USSD,entite.getUssd());
        values.put(COLUMN_PRESENTATION,entite.getPresentation());
        values.put(COLUMN_DETAILS,entite.getDetails());
        values.put(COLUMN_INDICE,entite.getIndice());
        maBDD.insert(MTN_TABLE,null,values);
    }


    @Override
    public List<ForfaitMTN> ConvertCursorToListObject(Cursor c) {
        List<ForfaitMTN> liste = new ArrayList<ForfaitMTN>();
        ForfaitMTN tmp;

        // With no rows an empty list is returned.
        if(c.getCount() != 0) {
            // moveToFirst places the cursor on the first row so the do-while reads it before
            // advancing. The loop stops when moveToNext returns false.
            c.moveToFirst();

            do {
                //récupération du forfait
                tmp = ConvertCursorToObject(c);

                // on l'ajoute à la liste de forfaits
                liste.add(tmp);
            } while (c.moveToNext());
        }
        // The cursor is closed here, so callers must not use it after this call.
        c.close();
        return liste;
    }

    @Override
    public ForfaitMTN ConvertCursorToObject(Cursor c) {
        // NUM_COLUMN_INDICES is used rather than NUM_COLUMN_INDICE, because index 6 holds details
        // in mtn projections.
        ForfaitMTN tmp = new ForfaitMTN(c.getString(NUM_COLUMN_NOM),
                c.getString(NUM_COLUMN_PRIX),
                c.getString(NUM_COLUMN_CODE),
                c.getString(NUM_COLUMN_USSD),
                c.getString(NUM_COLUMN_PRESENTATION),
                c.getString(NUM_COLUMN_DETAILS),
                c.getLong(NUM_COLUMN_INDICES));
        tmp.setId(c.getInt(NUM_COLUMN_ID));

        return tmp;
    }

    @Override
    public ForfaitMTN ConvertCursorToOneObject(Cursor c) {
        // With no rows, moveToFirst returns false and the reads below throw, so at least one row
        // is required.
        c.moveToFirst();
        ForfaitMTN tmp = ConvertCursorToObject(c);
        c.close();
        return tmp;
    }

    //Création de la List<Forfaits> :
    public List<ForfaitMTN> getForfaits(int texte) {
        // Selects the rows whose indice equals the given int; for example, 4 builds "... WHERE
        // indice = 4;". Because the value is an int, only numeric text reaches the SQL.
        List<ForfaitMTN> forfaits = new ArrayList<ForfaitMTN>();
        ForfaitMTN leForfaits;
        String query ="SELECT "+
      COLUMN_ID+","+
                COLUMN_NOM+","+
                COLUMN_PRIX+","+
                COLUMN_CODE+","+
                COLUMN_USSD+","+
                COLUMN_PRESENTATION+","+
                COLUMN_DETAILS+","+
      COLUMN_INDICE+
                " FROM "+ MTN_TABLE +" WHERE "+COLUMN_INDICE+" = "+texte+
      ";";
        Log.d("query",query);

        Cursor cursor = maBDD.rawQuery(query, null);
        // An empty result never enters the loop and returns an empty list.
        while (cursor.moveToNext()) {
            leForfaits = new ForfaitMTN();
            leForfaits.setId(cursor.getInt(NUM_COLUMN_ID));

            leForfaits.setNom(cursor.getString(NUM_COLUMN_NOM));
            leForfaits.setPrix(cursor.getString(NUM_COLUMN_PRIX));
            leForfaits.setCode(cursor.getString(NUM_COLUMN_CODE));
            leForfaits.setUssd(cursor.getString(NUM_COLUMN_USSD));
            leForfaits.setPresentation(cursor.getString(NUM_COLUMN_PRESENTATION));
            leForfaits.setDetails(cursor.getString(NUM_COLUMN_DETAILS));
            // indice is read at index 7, after details at 6, following the order of the SELECT
            // above.
            leForfaits.setIndice(cursor.getLong(NUM_COLUMN_INDICES));

            forfaits.add(leForfaits);
        }
        cursor.close();
        return forfaits;
    }

    public List<ForfaitMTN> getListForfaits(String texte){

        List<ForfaitMTN> forfaits = new ArrayList<ForfaitMTN>();
        ForfaitMTN leForfaits;
        // indice is not selected, so the objects built here keep whatever indice ForfaitMTN starts
        // with. The other seven positions match the NUM_COLUMN_* constants.
        String query ="SELECT "+
                COLUMN_ID+","+
                COLUMN_NOM+","+
                COLUMN_PRIX+","+
                COLUMN_CODE+","+
                COLUMN_USSD+","+
                COLUMN_PRESENTATION+","+
                COLUMN_DETAILS +
                " FROM "+ MTN_TABLE +" WHERE "+COLUMN_NOM+" LIKE ?"+
                " OR "+COLUMN_PRESENTATION+" LIKE ?"+
                " OR "+COLUMN_CODE+" LIKE ? "+
                " OR "+COLUMN_DETAILS+" LIKE ?"+
                " ORDER BY "+COLUMN_NOM+
                "";
        Log.d("query",query);

        // le texte recherché est passé en paramètre de la requête
        String motif = "%"+texte+"%";
        // There are four placeholders here, one more than the Camtel search, because details is
        // also searched. For example, texte "jour" becomes "%jour%", which matches that text
        // anywhere in nom, presentation, code or details; ASCII case is ignored. Any % or _ inside
        // texte acts as a wildcard.
        Cursor cursor = maBDD.rawQuery(query, new String[] {motif, motif, motif, motif});
        while (cursor.moveToNext()) {
            leForfaits = new ForfaitMTN();
            leForfaits.setId(cursor.getInt(NUM_COLUMN_ID));

            leForfaits.setNom(cursor.getString(NUM_COLUMN_NOM));
            leForfaits.setPrix(cursor.getString(NUM_COLUMN_PRIX));
            leForfaits.setCode(cursor.getString(NUM_COLUMN_CODE));
            leForfaits.setUssd(cursor.getString(NUM_COLUMN_USSD));
            leForfaits.setPresentation(cursor.getString(NUM_COLUMN_PRESENTATION));
            leForfaits.setDetails(cursor.getString(NUM_COLUMN_DETAILS));

            forfaits.add(leForfaits);
        }
        cursor.close();
        return forfaits;
    }

    /**
     * Opens the database itself, then drops and recreates the table, which removes every row and
     * restarts the ids. Any exception is printed and not rethrown.
     */
    public void clearTableMTN(){
        try {
            this.Open();
            maBDD.execSQL("DROP TABLE IF EXISTS "+MTN_TABLE);
            maBDD.execSQL(CREATE_MTN_TABLE);
        } catch(Exception e){
            e.printStackTrace();
        }
    }

    //Chargement des informations dans la BD

    public void loadForfaits(Context ctx){
        String json = null;
        String path = "mtn.json";
        // A null result here makes getBytes throw a NullPointerException, which is not caught
        // below.
        String json_string = MPSFunctions.loadJSONForfaits(ctx, path);
        List<ForfaitMTN> forfaitMTNs = new ArrayList<ForfaitMTN>();
        byte[] jsonBytes = null;
        try {
            jsonBytes = json_string.getBytes(Charset.forName("UTF-8"));
            json = new String(jsonBytes, "UTF-8");
            JSONObject result = new JSONObject(json);
            forfaitMTNs = MPSFunctions.parseJsonMTN(result, MTN_TABLE);

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // If parsing failed, the list is still empty and nothing is inserted. Rows are added to
        // the existing contents, so clearTableMTN must run first to avoid duplicates; it also
        // opens maBDD.
        for (ForfaitMTN forfaitMTN : forfaitMTNs) {
            ContentValues values = new ContentValues();
            values.put(COLUMN_NOM, forfaitMTN.getNom());
            values.put(COLUMN_PRIX, forfaitMTN.getPrix());
            values.put(COLUMN_CODE, forfaitMTN.getCode());
            values.put(COLUMN_USSD, forfaitMTN.getUssd());
            values.put(COLUMN_PRESENTATION, forfaitMTN.getPresentation());
            values.put(COLUMN_DETAILS, forfaitMTN.getDetails());
            values.put(COLUMN_INDICE, forfaitMTN.getIndice());

            maBDD.insert(MTN_TABLE, null, values);
        }
    }
}
