/*
 * Opens the Orange plan table, fills it from the asset only when it is empty, and builds four tabs
 * through the shared operator screen. A pull to refresh clears the table, reloads it and redraws
 * the pages. The DAO lives as long as the activity and is closed in onDestroy.
 */
package com.quadaza.hermann.mps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;

import com.quadaza.hermann.bdOrange.OrangeDAO;
import com.quadaza.hermann.fragment.orange.ForfaitInternet;
import com.quadaza.hermann.fragment.orange.GestionCompte;
import com.quadaza.hermann.fragment.orange.Offres;
import com.quadaza.hermann.fragment.orange.ServicePratique;

/**
 * Les forfaits Orange, une catégorie par onglet.
 */
public class OrangeActivity extends OperatorActivity {

    /**
     * Static so the Orange fragments can reach the refresh layout. A new onCreate replaces it.
     */
    public static SwipeRefreshLayout swipeRefreshLayout;

    private OrangeDAO forfaitDAO;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        forfaitDAO = new OrangeDAO(this);
        forfaitDAO.Open();
        // Loading happens only on an empty table, so the rows persist across launches.
        if (forfaitDAO.GetAll().size() <= 0) {
            forfaitDAO.loadForfaits(getApplicationContext());
        }
        // The same index in both arrays gives one tab's page and title.
        swipeRefreshLayout = setUpScreen("Orange",
                new Fragment[]{new ForfaitInternet(), new Offres(), new GestionCompte(), new ServicePratique()},
                new String[]{"Forfaits internet", "Offres", "Gestion de compte", "Services pratiques"});
    }

    @Override
    protected void onDestroy() {
        forfaitDAO.close();
        super.onDestroy();
    }

    @Override
    public void onRefresh() {
        // The reload starts from an empty table, so only the asset's plans remain.
        forfaitDAO.clearTableOrange();
        forfaitDAO.loadForfaits(getApplicationContext());
        showReloaded(swipeRefreshLayout);
    }
}
