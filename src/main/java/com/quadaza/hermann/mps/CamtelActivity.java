/*
 * Opens the Camtel plan table, fills it from the asset only when it is empty, and builds the three
 * Camtel tabs through the shared operator screen. A pull to refresh empties the table, reloads it
 * and then redraws the pages. The DAO stays open while the activity lives and is closed in
 * onDestroy.
 */
package com.quadaza.hermann.mps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;

import com.quadaza.hermann.bdCamtel.CamtelDAO;
import com.quadaza.hermann.fragment.camtel.ForfaitInternet;
import com.quadaza.hermann.fragment.camtel.ForfaitToli;
import com.quadaza.hermann.fragment.camtel.GestionCompte;

/**
 * Les forfaits Camtel, une catégorie par onglet.
 */
public class CamtelActivity extends OperatorActivity {

    /**
     * Static so the tab fragments can reach the refresh layout. It is replaced each time onCreate
     * runs.
     */
    public static SwipeRefreshLayout swipeRefreshLayout;

    private CamtelDAO forfaitDAO;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        forfaitDAO = new CamtelDAO(this);
        forfaitDAO.Open();
        // Loads only when the table is empty, so an existing table is kept from one launch to the
        // next. A refresh is what rebuilds it.
        if (forfaitDAO.GetAll().size() <= 0) {
            forfaitDAO.loadForfaits(getApplicationContext());
        }
        // The fragment and title arrays are matched by index, so they must keep the same length
        // and order.
        swipeRefreshLayout = setUpScreen("Camtel",
                new Fragment[]{new ForfaitInternet(), new GestionCompte(), new ForfaitToli()},
                new String[]{"Forfaits internet", "Gestion de compte", "Forfaits Toli"});
    }

    @Override
    protected void onDestroy() {
        forfaitDAO.close();
        super.onDestroy();
    }

    @Override
    public void onRefresh() {
        // Cleared first, so the reload starts from an empty table.
        forfaitDAO.clearTableCamtel();
        forfaitDAO.loadForfaits(getApplicationContext());
        showReloaded(swipeRefreshLayout);
    }
}
