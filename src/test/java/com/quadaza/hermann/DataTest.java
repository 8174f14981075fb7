/*
 * Tests each operator's DAO against the app's own JSON assets under Robolectric, along with the
 * MPSFunctions JSON helpers. Each test opens and loads the DAOs it needs. It then checks the
 * category queries by indice, the text search, the clearing of one table, and parsing with a wrong
 * operator key or a missing file. The expected names, counts and codes follow the assets, so
 * editing an asset means editing these tests.
 */
package com.quadaza.hermann;

import android.content.Context;

import com.quadaza.hermann.bdCamtel.CamtelDAO;
import com.quadaza.hermann.bdMtn.MtnDAO;
import com.quadaza.hermann.bdNexttel.NexttelDAO;
import com.quadaza.hermann.bdOrange.OrangeDAO;
import com.quadaza.hermann.controller.MPSFunctions;
import com.quadaza.hermann.to.Forfait;
import com.quadaza.hermann.to.ForfaitMTN;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The DAOs over the app's own assets, and the JSON reading they rest on. */
@RunWith(RobolectricTestRunner.class)
public class DataTest {

    /**
     * Robolectric's application: the DAOs open their databases and read the assets through it.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void mtnPlansOfACategoryKeepTheirIndiceAndDetails() {
        MtnDAO dao = mtn();
        // Category 2 comes back in asset order, not sorted. The search below sorts by name
        // instead.
        List<ForfaitMTN> internet = dao.getForfaits(2);
        assertEquals(asList("Internet Jour 100 Mo", "Internet Semaine 1 Go", "Internet Nuit 500 Mo"), mtnNames(internet));
        for (ForfaitMTN forfait : internet) {
            assertEquals(2, forfait.getIndice());
        }
        assertEquals("Valable en 3G et en 4G.", internet.get(0).getDetails());
        assertEquals("*123*2*1", internet.get(0).getUssd());
        assertEquals(asList("Consultation du solde", "Connaître son numéro"), mtnNames(dao.getForfaits(5)));
        // A category with no plans gives an empty list, not null.
        assertTrue(dao.getForfaits(6).isEmpty());
    }

    @Test
    public void mtnSearchMatchesNamePresentationCodeAndDetailsInAnyCaseOrderedByName() {
        MtnDAO dao = mtn();
        // An uppercase query finds a mixed-case name, so the matching ignores case.
        assertEquals(asList("Plan Zikwa"), mtnNames(dao.getListForfaits("ZIKWA")));
        assertEquals(asList("Transfert de crédit"), mtnNames(dao.getListForfaits("proche")));
        // This query matches on the code field. The two results come sorted by name, Connaître
        // before Consultation.
        assertEquals(asList("Connaître son numéro", "Consultation du solde"), mtnNames(dao.getListForfaits("*155")));
        // Neither word of the name contains the query, so the match has to come through another
        // field.
        assertEquals(asList("Tout en un Mois"), mtnNames(dao.getListForfaits("RENOUVELABLE")));
        assertTrue(dao.getListForfaits("introuvable").isEmpty());
    }

    @Test
    public void otherOperatorsPlansOfACategoryAndSearch() {
        OrangeDAO orange = new OrangeDAO(context);
        orange.Open();
        orange.loadForfaits(context);
        assertEquals(asList("Menu du compte", "Recharge par carte"), names(orange.getForfaits(3)));
        assertEquals(3, orange.getForfaits(3).get(0).getIndice());
        // Both Orange offers containing the code come back, sorted by name.
        assertEquals(asList("Offre Flash", "Offre Week-end"), names(orange.getListForfaits("#150*2")));
        assertEquals(asList("Service client"), names(orange.getListForfaits("CONSEILLER")));

        CamtelDAO camtel = new CamtelDAO(context);
        camtel.Open();
        camtel.loadForfaits(context);
        assertEquals(asList("Toli Jour", "Toli Nuit", "Résiliation Toli"), names(camtel.getForfaits(3)));
        assertEquals(3, camtel.getForfaits(3).get(2).getIndice());
        // Unlike getForfaits(3) above, the search sorts, so Résiliation moves before the two Toli
        // plans.
        assertEquals(asList("Résiliation Toli", "Toli Jour", "Toli Nuit"), names(camtel.getListForfaits("TOLI")));
        assertEquals(asList("Toli Jour", "Toli Nuit"), names(camtel.getListForfaits("*825*3")));

        NexttelDAO nexttel = new NexttelDAO(context);
        nexttel.Open();
        nexttel.loadForfaits(context);
        assertEquals(asList("Fly 300 Mo", "Fly 2 Go"), names(nexttel.getForfaits(2)));
        assertEquals(2, nexttel.getForfaits(2).get(1).getIndice());
        assertEquals(asList("Jackpot Jour", "Jackpot Mois"), names(nexttel.getListForfaits("*444")));
        assertEquals(asList("Changement d'offre"), names(nexttel.getListForfaits("AGENCE")));
    }

    @Test
    public void clearTableEmptiesOnlyItsOwnTable() {
        MtnDAO mtn = mtn();
        OrangeDAO orange = new OrangeDAO(context);
        orange.Open();
        orange.loadForfaits(context);
        CamtelDAO camtel = new CamtelDAO(context);
        camtel.Open();
        camtel.loadForfaits(context);
        NexttelDAO nexttel = new NexttelDAO(context);
        nexttel.Open();
        nexttel.loadForfaits(context);

        // Each clear is followed by the next DAO's full count: 8 Orange, 7 Camtel and 9 Nexttel
        // rows. A clear that reached into another table would fail at that count.
        mtn.clearTableMTN();
        assertEquals(0, mtn.GetAll().size());
        assertEquals(8, orange.GetAll().size());
        orange.clearTableOrange();
        assertEquals(0, orange.GetAll().size());
        assertEquals(7, camtel.GetAll().size());
        camtel.clearTableCamtel();
        assertEquals(0, camtel.GetAll().size());
        assertEquals(9, nexttel.GetAll().size());
        nexttel.clearTableNexttel();
        assertEquals(0, nexttel.GetAll().size());

        // Loading after a clear restores all 11 MTN rows, which is the refill the activity does
        // when its table is empty.
        mtn.loadForfaits(context);
        assertEquals(11, mtn.GetAll().size());
    }

    @Test
    public void jsonWithoutTheOperatorsKeyGivesNoPlan() throws Exception {
        JSONObject orange = new JSONObject(MPSFunctions.loadJSONForfaits(context, "orange.json"));
        assertEquals(8, MPSFunctions.parseJsonForfaits(orange, "orange").size());
        // A key absent from the JSON gives an empty list rather than an exception, and so does the
        // MTN parser.
        assertTrue(MPSFunctions.parseJsonForfaits(orange, "camtel").isEmpty());
        assertTrue(MPSFunctions.parseJsonMTN(orange, "mtn").isEmpty());
        // A missing asset makes loadJSONForfaits return null.
        assertNull(MPSFunctions.loadJSONForfaits(context, "absent.json"));
    }

    private MtnDAO mtn() {
        MtnDAO dao = new MtnDAO(context);
        dao.Open();
        dao.loadForfaits(context);
        return dao;
    }

    /**
     * Two helpers, because a List<ForfaitMTN> cannot be passed where a List<Forfait> is expected.
     */
    private static List<String> mtnNames(List<ForfaitMTN> forfaits) {
        List<String> names = new ArrayList<>();
        for (ForfaitMTN forfait : forfaits) {
            names.add(forfait.getNom());
        }
        return names;
    }

    private static List<String> names(List<Forfait> forfaits) {
        List<String> names = new ArrayList<>();
        for (Forfait forfait : forfaits) {
            names.add(forfait.getNom());
        }
        return names;
    }
}
