package com.quadaza.hermann.bd;

import android.database.Cursor;

import com.quadaza.hermann.to.Forfait;

import java.util.List;

/**
 * Interface : IRepository : Toutes les methodes CRUD qui doivent etre implementees par n'importe quel éléments
 */
public interface IRepository {
    // Les Fonctions liées au Select(CRUD)
    List<Forfait> GetAll();
            /**
             * GetById returns Object here, while the base Repository narrows it to Forfait through
             * a covariant return.
             */
            Object GetById(int id);

    // - Les Fonctions liées au Commite (CRUD)
    void Save(Forfait entite);
    void Update(Forfait entite);
    void Delete(int id);

    // Les Fonctions permettant de convertir un cursor en List<T> ou en T
    List<Forfait> ConvertCursorToListObject(Cursor c);
    /**
     * ConvertCursorToObject reads the current row only, while ConvertCursorToOneObject moves to
     * the first row and closes the cursor.
     */
    Forfait ConvertCursorToObject(Cursor c);
    Forfait ConvertCursorToOneObject(Cursor c);
}
