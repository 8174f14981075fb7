/*
 * Shows the packages that NexttelDAO returns for one category number, opens a detail dialog for
 * each, and activates a package by dialing its USSD value after confirmation. onCreateView opens
 * the DAO, turns each Forfait into a string map in listItem, and lists the package names in a
 * ListView with an activation button per row. Every handler finds its package through the row
 * position, either as a click argument or as the button's tag, so listItem and the adapter array
 * must keep the same order. Row taps and confirmed activations are logged to Firebase Analytics
 * under this screen's item id. The DAO opened in onCreateView is closed in onDestroyView.
 */
package com.quadaza.hermann.fragment.nexttel;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.quadaza.hermann.adapter.ExpandableListNexttelAdapter;
import com.quadaza.hermann.bdNexttel.NexttelDAO;
import com.quadaza.hermann.controller.MPSParameters;
import com.quadaza.hermann.mps.NexttelActivity;
import com.quadaza.hermann.mps.R;
import com.quadaza.hermann.to.Forfait;
import com.quadaza.hermann.utilities.Analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ForfaitJackpot extends Fragment implements View.OnClickListener{

    private ListView list;
    private NexttelDAO forfaitDAO;
    private String titre;
    ArrayList<HashMap<String, String>> listItem;
    private final String NUMBER = "nexttel";
    /**
     * Category number given to getForfaits, which selects the packages listed on this screen.
     */
    private int numero = 3;
    ExpandableListNexttelAdapter listAdapter;
    ExpandableListView expListView;

    List<String> listDataHeader;
    HashMap<String, List<String>> listDataChild;
    /**
     * Headers of the detail dialog; onItemClick relies on this order, with the presentation at
     * index 0, the activation code at index 1 and the price at index 2.
     */
    private final String[] titleExpandable = {"Présentation", "Codes d'activation", "Prix"};

    Button activation_forfait;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.activity_list_activity_nexttel, container, false);

        // Recreated on every onCreateView, so the headers are never added twice when the view is
        // rebuilt.
        listDataHeader= new ArrayList<>();

        for(int i = 0; i< titleExpandable.length; i++){

            listDataHeader.add(titleExpandable[i]);
        }



        list = (ListView) rootView.findViewById(R.id.listview_nexttel);

        //On crée un objet ForfaiDAO pour accéder à la base
        forfaitDAO = new NexttelDAO(getActivity().getApplicationContext());

        //On ouvre la base
        forfaitDAO.Open();

        //Récupérer les forfaits
        List<Forfait> values = forfaitDAO.getForfaits(numero);
        // If getForfaits returns nothing, the list gets no adapter, scroll listener or click
        // listener, and stays empty.
        if(values.size()>0){

            // One map per package, keyed by nom, prix, code, ussd and presentation; the list index
            // is the row position used by getView, onItemClick, activationForfait and onClick.
            listItem = new ArrayList<>();

            for(int i=0; i<values.size(); i++){
                HashMap<String, String> map = new HashMap<>();
                map.put("nom", values.get(i).getNom());
                map.put("prix", values.get(i).getPrix());
                map.put("code", values.get(i).getCode());
                map.put("ussd", values.get(i).getUssd());
                map.put("presentation", values.get(i).getPresentation());
                listItem.add(map);
            }

            // Built in listItem order, so the adapter's item at position i names package i.
            String[] listF = new String[listItem.size()];

            for(int i=0; i<listItem.size(); i++){
                listF[i] = listItem.get(i).get("nom").toString();
            }

            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity().getBaseContext(),
                    R.layout.target_item, R.id.item_title, listF) {
                @Override
                public View getView(final int position, View convertView, ViewGroup parent) {
                    View row = super.getView(position, convertView, parent);
                    View btn_activation = row.findViewById(R.id.btn_activation);

                    // The activation button appears only when the package's ussd string is
                    // non-empty; otherwise it is removed from the row layout with GONE.
                    if(listItem.get(position).get("ussd").length()>0){
                        btn_activation.setVisibility(View.VISIBLE);
                        btn_activation.setTag(position);
                        btn_activation.setOnClickListener(ForfaitJackpot.this);

                    }else{
                        btn_activation.setVisibility(View.GONE);
                    }

                    // Refreshed on each call because a recycled row would otherwise keep the
                    // previous package's position in its tag.
                    btn_activation.setTag(position);
                    btn_activation.setOnClickListener(ForfaitJackpot.this);

                    return row;
                }
            };


            //Only allow swipe-to-refresh when the list is scrolled to the top
            list.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {

                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // Pixel offset of the first visible child's top edge, or 0 if the list has no
                    // children yet. For example, a first row scrolled up by 20 pixels gives -20,
                    // which keeps swipe-to-refresh disabled even though firstVisibleItem is 0.
                    int topRowVerticalPosition =
                            (list == null || list.getChildCount() == 0) ?
                                    0 : list.getChildAt(0).getTop();
                    // Uses NexttelActivity's static refresh layout, which must already be set when
                    // scrolling happens.
                    NexttelActivity.swipeRefreshLayout.setEnabled(firstVisibleItem == 0 && topRowVerticalPosition >= 0);
                }
            });

            list.setAdapter(adapter);

            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {

                    // Package name from the adapter, used both as the dialog title and as the
                    // analytics item name.
                    String titre = (String)parent.getItemAtPosition(position);
                    String presentation = listItem.get(position).get("presentation");
                    String code = listItem.get(position).get("code");
                    String prix = listItem.get(position).get("prix");




                    //====================== Set up analytics ==========================
                    Bundle bundle = new Bundle();
                    // Records which package row was tapped, as a SELECT_CONTENT event with content
                    // type Item.
                    bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "nexttel_forfait_jackpot");
                    bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, titre);
                    bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Item");
                    Analytics.getFirebaseAnalytics().logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

                    Analytics.getFirebaseAnalytics().setAnalyticsCollectionEnabled(true);
                    //====================== End Set up analytics ==========================


                    List<String> listPresentation = new ArrayList<>();
                    // Every expandable section gets a single child entry taken from the tapped
                    // package.
                    listPresentation.add(presentation);

                    List<String> listCode = new ArrayList<>();
                    listCode.add(code);

                    List<String> listPrix = new ArrayList<>();
                    listPrix.add(prix);

                    // A fresh dialog per tap; the shared expListView, listDataChild and
                    // listAdapter fields are replaced each time and refer only to the most recent
                    // dialog.
                    final Dialog dialog = new Dialog(ForfaitJackpot.this.getActivity());
                    dialog.setContentView(R.layout.dialog_nexttel);
                    dialog.setTitle(titre);

                    // get the expandable listview
                    expListView = (ExpandableListView) dialog.findViewById(R.id.lvExp);

                    listDataChild = new HashMap<String, List<String>>();
                    // Adding child data

                    listDataChild.put(listDataHeader.get(0), listPresentation); // Header, Child data
                    listDataChild.put(listDataHeader.get(1), listCode);
                    listDataChild.put(listDataHeader.get(2), listPrix);

                    listAdapter = new ExpandableListNexttelAdapter(ForfaitJackpot.this.getActivity(), listDataHeader, listDataChild);

                    expListView.setAdapter(listAdapter);



                    // The dialog's activation button is shown only for packages that have a USSD
                    // value; the final position lets the inner listener reach the right package.
                    if(listItem.get(position).get("ussd").length()>0){
                        activation_forfait= (Button)dialog.findViewById(R.id.activation_nexttel);
                        activation_forfait.setVisibility(View.VISIBLE);
                        activation_forfait.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // When CALL_PHONE is not granted, only the permission request
                                // happens; the user must tap again to reach the confirmation.
                                if (ActivityCompat.checkSelfPermission(ForfaitJackpot.this.getActivity(),
                                        Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED){
                                    ActivityCompat.requestPermissions(ForfaitJackpot.this.getActivity(), new String[]{Manifest.permission.CALL_PHONE}, MPSParameters.RequestPermissionCodeTelephone);
                                } else {
                                    activationForfait(position);
                                }
                            }
                        });

                    }


                    dialog.show();

                }

            });
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Closes the DAO that onCreateView opened; rebuilding the view opens a new one.
        forfaitDAO.close();
        super.onDestroyView();
    }

    /**
     * Builds the confirmation for the package at position. The positive button logs a Button event
     * and then dials; the negative button does nothing beyond closing the dialog.
     */
    private void activationForfait(final int position){
        AlertDialog.Builder adb = new AlertDialog.Builder(ForfaitJackpot.this.getActivity());
        adb.setTitle("Activation");
        adb.setMessage("Etes-vous sûr de vouloir activer "+listItem.get(position).get("nom")+" ?");
        adb.setIcon(R.drawable.btn_check_on_focused_holo_dark);
        adb.setPositiveButton("Activer", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {



                //====================== Set up analytics ==========================
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "nexttel_forfait_jackpot");
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, listItem.get(position).get("nom"));
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Button");
                Analytics.getFirebaseAnalytics().logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

                Analytics.getFirebaseAnalytics().setAnalyticsCollectionEnabled(true);
                //====================== End Set up analytics ==========================



                if(listItem.get(position).get("ussd").indexOf('*')!=-1){
                    // Runs when the ussd value contains '*': the value is treated as a USSD code,
                    // and an encoded '#' is added so the tel: URI does not lose it. For instance,
                    // "*200*1" turns into "tel:*200*1%23", and the dialer gets *200*1#.
                    PackageManager pm = ForfaitJackpot.this.getActivity().getPackageManager();
                    int hasPerm = pm.checkPermission(Manifest.permission.CALL_PHONE, ForfaitJackpot.this.getActivity().getPackageName());

                    // Dialing happens only if CALL_PHONE is currently granted; when it is not,
                    // confirming has no further effect.
                    if (hasPerm == PackageManager.PERMISSION_GRANTED) {
                        String ussd = listItem.get(position).get("ussd");
                        ussd = ussd+Uri.encode("#");
                        startActivityForResult(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + ussd)), 1);
                    }
                }else if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED){
                    // Values without '*' are used directly as a phone number, again only with
                    // CALL_PHONE granted.
                    String tel = listItem.get(position).get("ussd");

                    Intent callIntent = new Intent(Intent.ACTION_CALL);
                    callIntent.setData(Uri.parse("tel:"+tel));
                    startActivity(callIntent);

                }

            }
        });
        adb.setNegativeButton("Annuler", null);
        adb.show();

    }

    /**
     * Click handler for the row buttons, which is the only id in the switch. The package position
     * comes from the button's tag. Without CALL_PHONE it only asks for the permission; with it, it
     * shows a confirmation that logs the activation and dials the same way activationForfait does.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.btn_activation:
                if (ActivityCompat.checkSelfPermission(getActivity(),
                        Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED){
                    // Only the permission request happens here; once the permission is granted,
                    // the user must tap the row button again to see the confirmation.
                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CALL_PHONE}, MPSParameters.RequestPermissionCodeTelephone);
                } else {
                    AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
                    adb.setTitle("Activation");
                    // The tag stores the row position set in getView, so casting it to int gives
                    // the listItem index.
                    adb.setMessage("Etes-vous sûr de vouloir activer "+listItem.get((int)view.getTag()).get("nom")+" ?");
                    adb.setIcon(R.drawable.btn_check_on_focused_holo_dark);
                    adb.setPositiveButton("Activer", new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {


                            //====================== Set up analytics ==========================
                            Bundle bundle = new Bundle();
                            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "nexttel_forfait_jackpot");
                            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, listItem.get((int)view.getTag()).get("nom"));
                            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Button");
                            Analytics.getFirebaseAnalytics().logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

                            Analytics.getFirebaseAnalytics().setAnalyticsCollectionEnabled(true);
                            //====================== End Set up analytics ==========================


                            if(listItem.get((int)view.getTag()).get("ussd").indexOf('*')!=-1){
                                // Mirrors activationForfait: a value containing '*' is dialed with
                                // an encoded '#' appended, and only if CALL_PHONE is granted.
                                PackageManager pm = ForfaitJackpot.this.getActivity().getPackageManager();
                                int hasPerm = pm.checkPermission(Manifest.permission.CALL_PHONE, ForfaitJackpot.this.getActivity().getPackageName());

                                if (hasPerm == PackageManager.PERMISSION_GRANTED) {
                                    String ussd = listItem.get((int)view.getTag()).get("ussd");
                                    ussd = ussd+Uri.encode("#");
                                    startActivityForResult(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + ussd)), 1);
                                }
                            }else if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED){
                                // Without '*', the stored value is dialed unchanged.
                                String tel = listItem.get((int)view.getTag()).get("ussd");

                                Intent callIntent = new Intent(Intent.ACTION_CALL);
                                callIntent.setData(Uri.parse("tel:"+tel));
                                startActivity(callIntent);
                            }

                        }
                    });
                    adb.setNegativeButton("Annuler", null);
                    adb.show();
                }
                break;
        }
    }
}
