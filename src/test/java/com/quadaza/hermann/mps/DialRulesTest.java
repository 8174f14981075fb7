package com.quadaza.hermann.mps;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import com.quadaza.hermann.fragment.mtn.PlanTarifaire;
import com.quadaza.hermann.fragment.mtn.ServicePratique;
import com.quadaza.hermann.fragment.orange.GestionCompte;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** How a tab's plan is dialled, from the value of its ussd. */
@RunWith(RobolectricTestRunner.class)
public class DialRulesTest {

    @Test
    public void ussdCodeIsDialledOnlyWithThePermission() {
        MTNActivity screen = Screens.open(MTNActivity.class, R.id.btn_mtn);
        ListView list = Screens.list(screen, PlanTarifaire.class, R.id.listview_mtn);
        // Robolectric grants the app every permission its manifest asks for: here it is refused.
        String[] asked = packageInfo().requestedPermissions;
        packageInfo().requestedPermissions = new String[0];
        assertNull(Screens.confirm(screen, list.getChildAt(0).findViewById(R.id.btn_activation)));

        packageInfo().requestedPermissions = asked;
        Intent call = Screens.confirm(screen, list.getChildAt(1).findViewById(R.id.btn_activation));
        assertEquals("tel:*123*1*2%23", call.getData().toString());
    }

    @Test
    public void plainNumberIsDialledAsItIsAndEmptyUssdHidesActivation() {
        MTNActivity screen = Screens.open(MTNActivity.class, R.id.btn_mtn);
        ListView list = showPage(screen, 3, ServicePratique.class, R.id.listview_mtn);
        assertEquals("Service client", list.getItemAtPosition(0));

        Intent call = Screens.confirm(screen, list.getChildAt(0).findViewById(R.id.btn_activation));
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:8787", call.getData().toString());

        assertEquals("Transfert de crédit", list.getItemAtPosition(1));
        assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.btn_activation).getVisibility());
        shadowOf(list).performItemClick(1);
        Screens.idle();
        Dialog details = ShadowDialog.getLatestDialog();
        assertEquals(View.GONE, details.findViewById(R.id.activate_mtn).getVisibility());
    }

    @Test
    public void orangeCodeMarkedWithDollarLosesItsFirstCharacter() {
        OrangeActivity screen = Screens.open(OrangeActivity.class, R.id.btn_orange);
        ListView list = showPage(screen, 2, GestionCompte.class, R.id.listview_orange);
        assertEquals("Menu du compte", list.getItemAtPosition(0));

        Intent call = Screens.confirm(screen, list.getChildAt(0).findViewById(R.id.btn_activation));
        assertEquals("tel:%23150%23", call.getData().toString());
    }

    private static PackageInfo packageInfo() {
        Application application = RuntimeEnvironment.getApplication();
        return shadowOf(application.getPackageManager()).getInternalMutablePackageInfo(application.getPackageName());
    }

    private static ListView showPage(OperatorActivity screen, int tab,
                                     Class<? extends android.support.v4.app.Fragment> page, int listId) {
        ((ViewPager) screen.findViewById(R.id.viewpager)).setCurrentItem(tab);
        Screens.idle();
        return Screens.list(screen, page, listId);
    }
}
