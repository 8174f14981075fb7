/*
 * Opens the MTN plan table, fills it from the asset only when it has no rows, and builds five tabs
 * through the shared operator screen. Pulling to refresh clears the table, loads it again and
 * redraws every page. The DAO opened here is closed in onDestroy, before the superclass call.
 */
package com.quadaza.hermann.mps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;

import com.quadaza.hermann.bdMtn.MtnDAO;
import com.quadaza.hermann.fragment.mtn.ForfaitInternet;
import com.quadaza.hermann.fragment.mtn.ForfaitToutEnUn;
import com.quadaza.hermann.fragment.mtn.GestionCompte;
import com.quadaza.hermann.fragment.mtn.PlanTarifaire;
import com.quadaza.hermann.fragment.mtn.ServicePratique;

/**
 * Les forfaits MTN, une catégorie par onglet.
 */
public class MTNActivity extends OperatorActivity {

    public static SwipeRefreshLayout swipeRefreshLayout;

    private MtnDAO forfaitDAO;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        forfaitDAO = new MtnDAO(this);
        forfaitDAO.Open();
        // Loads only on an empty table, so a filled table is reused as it is at each start.
        if (forfaitDAO.GetAll().size() <= 0) {
            forfaitDAO.loadForfaits(getApplicationContext());
        }
        // Tab i shows pages[i] under titles[i], so both arrays have to change together.
        swipeRefreshLayout = setUpScreen("MTN",
                new Fragment[]{new PlanTarifaire(), new ForfaitInternet(), new ForfaitToutEnUn(),
                        new ServicePratique(), new GestionCompte()},
                new String[]{"Plan tarifaire", "Forfaits internet", "Forfaits tout en un",
                        "Services pratiques", "Gestion de compte"});
    }

    @Override
    protected void onDestroy() {
        forfaitDAO.close();
        super.onDestroy();
    }

    @Override
    public void onRefresh() {
        // Emptied before loading, so the pages read only the freshly loaded rows.
        forfaitDAO.clearTableMTN();
        forfaitDAO.loadForfaits(getApplicationContext());
        showReloaded(swipeRefreshLayout);
    }
}
