package com.quadaza.hermann.bdMtn;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.quadaza.hermann.to.ForfaitMTN;

import java.util.List;

/**
 * Classe abstraite de base des DAO
 */
public abstract class Repository implements IRepository{
    //les variables : la base de données et l'accès
    protected SQLiteDatabase maBDD;
    /**
     * Subclasses must set this helper in their constructor, before Open is called.
     */
    protected SQLiteOpenHelper sqLiteOpenHelper;

    // Ouverture et Fermeture de la base
    public void Open(){
        // On ouvre la BDD en lecture/ecriture
        maBDD = sqLiteOpenHelper.getWritableDatabase();
    }
    /**
     * close assumes Open has run, because maBDD is null before that.
     */
    public void close(){
        maBDD.close();
    }

    /**
     * These defaults return null or do nothing. Only methods overridden by a subclass do real
     * work.
     */
    @Override
    public List<ForfaitMTN> GetAll() {
        return null;
    }

    @Override
    public ForfaitMTN GetById(int id) {
        return null;
    }

    @Override
    public void Save(ForfaitMTN entite) {

    }

    @Override
    public void Update(ForfaitMTN entite) {

    }

    @Override
    public void Delete(int id) {

    }


    public List<ForfaitMTN> ConvertCursorToListObject(Cursor c) {
        return null;
    }

    public ForfaitMTN ConvertCursorToObject(Cursor c){
        return null;
    }
    public ForfaitMTN ConvertCursorToOneObject(Cursor c){
        return null;
    }

}
