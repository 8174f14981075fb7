/*
 * Opens the Nexttel plan table, loads the asset into it only when it holds no rows, and builds
 * four tabs through the shared operator screen. On a pull to refresh the table is cleared, loaded
 * again and the pages are redrawn. The DAO is opened in onCreate and closed in onDestroy.
 */
package com.quadaza.hermann.mps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;

import com.quadaza.hermann.bdNexttel.NexttelDAO;
import com.quadaza.hermann.fragment.nexttel.EcoPackage;
import com.quadaza.hermann.fragment.nexttel.FlyPackage;
import com.quadaza.hermann.fragment.nexttel.ForfaitJackpot;
import com.quadaza.hermann.fragment.nexttel.GestionCompte;

/**
 * Les forfaits Nexttel, une catégorie par onglet.
 */
public class NexttelActivity extends OperatorActivity {

    /**
     * Static so the Nexttel fragments can reach the refresh layout. Each onCreate overwrites it.
     */
    public static SwipeRefreshLayout swipeRefreshLayout;

    private NexttelDAO forfaitDAO;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        forfaitDAO = new NexttelDAO(this);
        forfaitDAO.Open();
        // An empty table is the only case that loads here. A filled one is kept until a refresh.
        if (forfaitDAO.GetAll().size() <= 0) {
            forfaitDAO.loadForfaits(getApplicationContext());
        }
        // Pages and titles pair by index, four of each.
        swipeRefreshLayout = setUpScreen("Nexttel",
                new Fragment[]{new EcoPackage(), new FlyPackage(), new ForfaitJackpot(), new GestionCompte()},
                new String[]{"Eco Package", "Fly Package", "Forfaits Jackpot", "Gestion de compte"});
    }

    @Override
    protected void onDestroy() {
        forfaitDAO.close();
        super.onDestroy();
    }

    @Override
    public void onRefresh() {
        // Emptying first means the pages show only what the asset has just loaded.
        forfaitDAO.clearTableNexttel();
        forfaitDAO.loadForfaits(getApplicationContext());
        showReloaded(swipeRefreshLayout);
    }
}
