package com.quadaza.hermann.bdMtn;

import android.database.Cursor;

import com.quadaza.hermann.to.ForfaitMTN;

import java.util.List;

/**
 * Interface : IRepository : Toutes les methodes CRUD qui doivent etre implementees par n'importe quel éléments
 */
public interface IRepository {
    // Les Fonctions liées au Select(CRUD)
    List<ForfaitMTN> GetAll();
            /**
             * GetById returns Object here, while this package's Repository narrows it to
             * ForfaitMTN.
             */
            Object GetById(int id);

    // - Les Fonctions liées au Commite (CRUD)
    void Save(ForfaitMTN entite);
    void Update(ForfaitMTN entite);
    void Delete(int id);

    // Les Fonctions permettant de convertir un cursor en List<T> ou en T
    List<ForfaitMTN> ConvertCursorToListObject(Cursor c);
    /**
     * ConvertCursorToObject reads the current row, while ConvertCursorToOneObject moves to the
     * first row and also closes the cursor.
     */
    ForfaitMTN ConvertCursorToObject(Cursor c);
    ForfaitMTN ConvertCursorToOneObject(Cursor c);
}
