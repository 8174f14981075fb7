/*
 * Lists the rows that CamtelDAO returns for numero 2 and shows each name, with an activation
 * button on rows whose ussd string is non-empty. onCreateView opens the DAO, turns each Forfait
 * into a map in listItem and sets up the adapter, scroll and item-click listeners. All handlers
 * find their row in listItem by adapter position. A row tap opens a dialog with the presentation,
 * code and price in an expandable list. Activation from the row button or the dialog button checks
 * CALL_PHONE, asks for confirmation and then starts an ACTION_CALL intent; onDestroyView closes
 * the DAO.
 */
package com.quadaza.hermann.fragment.camtel;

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
import com.quadaza.hermann.adapter.ExpandableListCamtelAdapter;
import com.quadaza.hermann.bdCamtel.CamtelDAO;
import com.quadaza.hermann.controller.MPSParameters;
import com.quadaza.hermann.mps.CamtelActivity;
import com.quadaza.hermann.mps.R;
import com.quadaza.hermann.to.Forfait;
import com.quadaza.hermann.utilities.Analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Acts as the shared click listener for the activation buttons of all rows, which onClick(View)
 * tells apart by their tag.
 */
public class GestionCompte extends Fragment implements View.OnClickListener{

    /*
    Cette classe affiche les différentes activités liées au camtel dans Gestion de compte
     */
    private int numero=2;
    private ListView list;
    /**
     * Row data in adapter order, keyed "nom", "prix", "code", "ussd" and "presentation"; null when
     * no rows were returned.
     */
    ArrayList<HashMap<String, String>> listItem;
    /**
     * Lives from onCreateView to onDestroyView, where it is closed.
     */
    private CamtelDAO forfaitDAO;
    private String titre;

    /**
     * Replaced on each row tap, so these always refer to the last dialog that was opened.
     */
    ExpandableListView expListView;
    List<String> listDataHeader;
    HashMap<String, List<String>> listDataChild;
    ExpandableListCamtelAdapter listAdapter;
    Button activation_forfait;


    /**
     * Entries 0, 1 and 2 are the keys for the presentation, code and price children, in that
     * order.
     */
    private final String titleExpandable[] = {"Présentation"
            ,"Codes d'activation & de résilitation",
            "Prix"};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The container attaches the view itself, hence false here.
        View rootView = inflater.inflate(R.layout.activity_list_activity_camtel, container, false);

        // Rebuilt on each onCreateView, so headers are not added twice when the view is recreated.
        listDataHeader = new ArrayList<String>();

        for(int i=0;i< titleExpandable.length;i++){
            listDataHeader.add(titleExpandable[i]);
        }


        list = (ListView) rootView.findViewById(R.id.listview_camtel);



        // The DAO must be opened before getForfaits is called.
        forfaitDAO = new CamtelDAO(this.getActivity().getApplicationContext());
        forfaitDAO.Open();
        // numero decides which set of rows the DAO returns.
        List<Forfait> values = forfaitDAO.getForfaits(numero);

        // If no rows come back, the list gets no adapter and no listeners, and listItem is left
        // null.
        if(values.size()>0) {
            listItem = new ArrayList<HashMap<String, String>>();

            for (int i = 0; i < values.size(); i++) {
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("nom", values.get(i).getNom());
                map.put("prix", values.get(i).getPrix());
                map.put("code", values.get(i).getCode());
                map.put("ussd", values.get(i).getUssd());
                map.put("presentation", values.get(i).getPresentation());

                listItem.add(map);
            }

            // Built in listItem order, so adapter position and listItem index are the same.
            String[] listF = new String[listItem.size()];
            for (int i = 0; i < listItem.size(); i++) {

                listF[i] = listItem.get(i).get("nom").toString();
            }

            // Each row uses target_item with the name shown in item_title.
            final ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                    this.getActivity().getBaseContext(),
                    R.layout.target_item, R.id.item_title, listF){
                // The button is shown only when ussd is non-empty. Its tag and listener are set in
                // every case by the lines after the if, so a recycled row always points at its
                // current position.
                @Override
                public View getView(final int position, View convertView, ViewGroup parent) {
                    View row = super.getView(position, convertView, parent);
                    View activation = row.findViewById(R.id.btn_activation);
                    // ussd must be non-null here, because length() is called on it directly.
                    if(listItem.get(position).get("ussd").length() >0 ){
                        activation.setVisibility(View.VISIBLE);
                        activation.setTag(position);
                        activation.setOnClickListener(GestionCompte.this);
                    }else{
                        activation.setVisibility(View.GONE);
                    }

                    activation.setTag(position);
                    activation.setOnClickListener(GestionCompte.this);



                    return row;
                }
            };

            // Enables the activity's shared swipeRefreshLayout only when the list is at its very
            // top.
            list.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(final AbsListView view, final int scrollState) {
                }
                @Override
                public void onScroll(final AbsListView view, final int firstVisibleItem, final
                int visibleItemCount, final int totalItemCount) {
                    // Example: firstVisibleItem 0 with a first child top of 0 enables refresh; a
                    // top of -5, or any firstVisibleItem above 0, disables it.
                    int firstVisibleRow = 0;
                    if (list != null && list.getChildCount() != 0) {
                        firstVisibleRow = list.getChildAt(0).getTop();
                    }
                    CamtelActivity.swipeRefreshLayout.setEnabled(firstVisibleItem == 0 && firstVisibleRow >= 0);
                }
            });

            list.setAdapter(adapter);

            // position is final so that the dialog button's listener can use it later.
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        final int position, long id) {
                    // Returns the row's name from listF.
                    String titre = (String) parent.getItemAtPosition(position);
                    String presentation = listItem.get(position).get("presentation");
                    String code = listItem.get(position).get("code");
                    String prix = listItem.get(position).get("prix");
                    //analytics event
                    Bundle bundle = new Bundle();
                    // This ITEM_ID tags events from this screen; "Item" marks row taps, and
                    // "Button" is used when an activation is confirmed.
                    bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "camtel_gestion_compte");
                    bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, titre);
                    bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Item");
                    Analytics.getFirebaseAnalytics().logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                    Analytics.getFirebaseAnalytics().setAnalyticsCollectionEnabled(true);
                    //end analytics event

                    List<String> listPresentation = new ArrayList<String>();
                    listPresentation.add(presentation
                    );
                    List<String> listCode = new ArrayList<String>();
                    listCode.add(code);
                    List<String> listPrix = new ArrayList<String>();
                    listPrix.add(prix);


                    // Creates a new dialog on each tap.
                    final Dialog dialog = new Dialog(GestionCompte.this.getActivity());
                    dialog.setContentView(R.layout.dialog_camtel);
                    dialog.setTitle(titre);



                    expListView = (ExpandableListView) dialog.findViewById(R.id.lvExp);
                    listDataChild = new HashMap<String, List<String>>();
                    // One child per header: the presentation, the code and the price.
                    listDataChild.put(listDataHeader.get(0), listPresentation); // Header, Child data
                    listDataChild.put(listDataHeader.get(1), listCode);
                    listDataChild.put(listDataHeader.get(2), listPrix);

                    listAdapter = new ExpandableListCamtelAdapter(GestionCompte.this.getActivity(), listDataHeader, listDataChild);

                    // setting list adapter
                    expListView.setAdapter(listAdapter);

                    // The activation button appears only when the row has a non-empty ussd.
                    if(listItem.get(position).get("ussd").length()>0) {

                        activation_forfait = (Button) dialog.findViewById(R.id.activation_camtel);
                        activation_forfait.setVisibility(View.VISIBLE);

                        activation_forfait.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                // When CALL_PHONE is not granted, it is asked for with request code
                                // 2 and no dialog appears.
                                if (ActivityCompat.checkSelfPermission(
                                        getActivity(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                                    //demander la permission si elle n'a pas été déjà accordée
                                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CALL_PHONE},
                                            MPSParameters.RequestPermissionCodeTelephone);
                                } else {

                                    // The permission is already granted here, so the confirmation
                                    // for this row is shown straight away.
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
        // Matches the Open in onCreateView; each view recreation opens a new DAO.
        forfaitDAO.close();
        super.onDestroyView();
    }

    /**
     * Asks the user to confirm activation of the row at position. On "Activer" it logs the event
     * and checks CALL_PHONE again; without the permission at that point nothing is dialled.
     */
    private void activationForfait(final int position) {

        AlertDialog.Builder adb=new AlertDialog.Builder(GestionCompte.this.getActivity());
        adb.setTitle("Activation");
        adb.setMessage("Etes-vous sûr de vouloir activer "  +   listItem.get(position).get("nom") + " ?" );
        adb.setIcon(R.drawable.btn_check_on_focused_holo_dark);
        adb.setPositiveButton("Activer", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {

                //analytics event
                Bundle bundle = new Bundle();
                // CONTENT_TYPE "Button" separates confirmed activations from row taps.
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "camtel_gestion_compte");
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, listItem.get(position).get("nom"));
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Button");
                Analytics.getFirebaseAnalytics().logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                Analytics.getFirebaseAnalytics().setAnalyticsCollectionEnabled(true);
                //end analytics event

                if((listItem.get(position).get("ussd")).indexOf('*')!=-1)
                {
                    // A ussd containing '*' gets an encoded '#' appended before dialling, because
                    // a raw '#' would start the URI fragment. Example: "*150" gives "tel:*150%23".
                    PackageManager pm = getActivity().getPackageManager();
                    if (pm.checkPermission(Manifest.permission.CALL_PHONE, GestionCompte.this.getActivity().getPackageName())
                            == PackageManager.PERMISSION_GRANTED) {

                        String tel=listItem.get(position).get("ussd");
                        String encodedHash = Uri.encode("#");
                        tel+=encodedHash;
                        startActivityForResult(new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+tel)), 1);

                    }


                }else if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED){
                    // Strings without '*' are dialed directly, only when CALL_PHONE is granted.
                    String tel=listItem.get(position).get("ussd");
                    // Example: "8000" is dialled as "tel:8000" with nothing appended.
                    Intent callIntent = new Intent(Intent.ACTION_CALL); //Use ACTION_CALL class
                    callIntent.setData(Uri.parse("tel:"+tel));    //this is the phone number calling
                    startActivity(callIntent);

                }


            }
        });

        // Cancelling only closes the dialog.
        adb.setNegativeButton("Annuler", null);
        adb.show();
    }

    /**
     * Only the rows' btn_activation views reach this case; the tag set in getView is unboxed back
     * to the row index.
     */
    @Override
    public void onClick(final View v) {
        switch (v.getId()) {

            case  R.id.btn_activation:
                // If the permission is missing, it is requested and this tap shows no confirmation
                // dialog.
                if (ActivityCompat.checkSelfPermission(
                        getActivity(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                    //demander la permission si elle n'a pas été déjà accordée
                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CALL_PHONE},
                            MPSParameters.RequestPermissionCodeTelephone);
                } else {
                    // Same steps as activationForfait, with the position read from v's tag; both
                    // copies must be kept in step.
                    AlertDialog.Builder adb=new AlertDialog.Builder(GestionCompte.this.getActivity());
                    adb.setTitle("Activation");
                    adb.setMessage("Etes-vous sûr de vouloir activer "  +   listItem.get((int)v.getTag()).get("nom") + " ?" );
                    adb.setIcon(R.drawable.btn_check_on_focused_holo_dark);
                    adb.setPositiveButton("Activer", new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {

                            //analytics event
                            Bundle bundle = new Bundle();
                            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "camtel_gestion_compte");
                            // The tag is read again at confirmation time, not stored when the
                            // dialog opens.
                            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, listItem.get((int) v.getTag()).get("nom"));
                            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Button");
                            Analytics.getFirebaseAnalytics().logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                            Analytics.getFirebaseAnalytics().setAnalyticsCollectionEnabled(true);
                            //end analytics event

                            if((listItem.get((int)v.getTag()).get("ussd")).indexOf('*')!=-1)
                            {
                                // As in activationForfait, '*' strings get an encoded '#' appended
                                // and are dialled only when CALL_PHONE is granted.
                                PackageManager pm = getActivity().getPackageManager();
                                if (pm.checkPermission(Manifest.permission.CALL_PHONE, GestionCompte.this.getActivity().getPackageName())
                                        == PackageManager.PERMISSION_GRANTED) {

                                    String tel=listItem.get((int) v.getTag()).get("ussd");
                                    String encodedHash = Uri.encode("#");
                                    tel+=encodedHash;
                                    startActivityForResult(new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+tel)), 1);

                                }


                            }else if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED){
                                // A ussd without '*' is dialled exactly as stored.
                                String tel=listItem.get((int)v.getTag()).get("ussd");
                                Intent callIntent = new Intent(Intent.ACTION_CALL); //Use ACTION_CALL class
                                callIntent.setData(Uri.parse("tel:"+tel));    //this is the phone number calling
                                startActivity(callIntent);

                            }

                        }
                    });

                    adb.setNegativeButton("Annuler", null);
                    adb.show();
                }
                // Any other view id does nothing.
                break;

        }
    }

}
