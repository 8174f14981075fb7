package com.quadaza.hermann.controller;

import android.content.Context;

import com.quadaza.hermann.to.Forfait;
import com.quadaza.hermann.to.ForfaitMTN;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MPSFunctions {
    
    
    /**
     * charge les données depuis le json des forfaits contenu dans "assets"
     *
     * @param ctx
     * @param filepath
     * @return
     */
    public static String loadJSONForfaits(Context ctx, String filepath) {
        try {
            InputStream is = ctx.getAssets().open(filepath);
            // available() is used as the full file size, and a single read() fills the buffer;
            // both assume the whole asset is readable in one go.
            int size = is.available();

            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();

            String json = new String(buffer, "UTF-8");

            return json;

        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
    }
    
    /**
     * Parcours le JSON contenant les informations sur les forfaits mtn et les
     * stocke dans un tableau
     *
     * @param response
     * @return
     */
    public static ArrayList parseJsonMTN(JSONObject response, String data) {
        ArrayList<ForfaitMTN> arrayList = new ArrayList<ForfaitMTN>();
        try {
            // Parsing json array response
            // loop through each json object
            JSONArray jArray = response.getJSONArray("mtn");
            
            for (int i = 0; i < jArray.length(); i++) {
                JSONObject feedObj = (JSONObject) jArray.get(i);
                
                ForfaitMTN item = new ForfaitMTN();
                item.setNom(feedObj.getString("nom"));
                item.setPrix(feedObj.getString("prix"));
                item.setCode(feedObj.getString("code"));
                item.setUssd(feedObj.getString("ussd"));
                item.setPresentation(feedObj.getString("presentation"));
                item.setDetails(feedObj.getString("details"));
                // indice is stored as a string in the JSON; a non-numeric value throws
                // NumberFormatException, which is not caught.
                item.setIndice(new Integer(feedObj.getString("indice")).intValue());
                
                arrayList.add(item);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return arrayList;
    }
    
    /**
     * Parcours le JSON contenant les informations sur les forfaits et les
     * stocke dans un tableau
     *
     * @param response
     * @return
     */
    public static ArrayList parseJsonForfaits(JSONObject response, String data) {
        ArrayList<Forfait> arrayList = new ArrayList<Forfait>();
        try {
            // Parsing json array response
            // loop through each json object
            JSONArray jArray = response.getJSONArray(data);
            
            for (int i = 0; i < jArray.length(); i++) {
                JSONObject feedObj = (JSONObject) jArray.get(i);
                
                Forfait item = new Forfait();
                item.setNom(feedObj.getString("nom"));
                item.setPrix(feedObj.getString("prix"));
                item.setCode(feedObj.getString("code"));
                item.setUssd(feedObj.getString("ussd"));
                item.setPresentation(feedObj.getString("presentation"));
                // A non-numeric indice string throws NumberFormatException, which is not caught.
                item.setIndice(new Integer(feedObj.getString("indice")).intValue());
                
                arrayList.add(item);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        return arrayList;
    }
    
}
