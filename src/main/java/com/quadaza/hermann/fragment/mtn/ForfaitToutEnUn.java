/*
 * Shows the plans returned by MtnDAO.getForfaits(numero) as a list of names, each row with an
 * activation button, and opens a details dialog with an expandable list when a row is tapped.
 * Activation runs in this order: a CALL_PHONE check, then a confirmation AlertDialog, then an
 * analytics event, then an ACTION_CALL intent built from the plan's "ussd" value. All handlers
 * share listItem, which is built once in onCreateView and indexed by list position. The DAO is
 * opened in onCreateView and closed in onDestroyView.
 */
package com.quadaza.hermann.fragment.mtn;

import android.Manifest;
import android.app.Activity;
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
import com.quadaza.hermann.adapter.ExpandableListMTNAdapter;
import com.quadaza.hermann.bdMtn.MtnDAO;
import com.quadaza.hermann.controller.MPSParameters;
import com.quadaza.hermann.mps.MTNActivity;
import com.quadaza.hermann.mps.R;
import com.quadaza.hermann.to.ForfaitMTN;
import com.quadaza.hermann.utilities.Analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ForfaitToutEnUn extends Fragment implements View.OnClickListener {

    final Activity context = this.getActivity();

    private MtnDAO forfaitDAO;
    private int numero = 3;
    private ListView list;
    private String titre;
    private final String[] choice = { "D\u00e9tails", "Codes-courts", "Prix" };
    /**
     * Headers of the dialog's expandable list; their order matters because listDataChild maps
     * index 0 to presentation, 1 to details, 2 to code and 3 to prix.
     */
    private final String[] titleExpandable = { "Pr\u00e9sentation", "D\u00e9tails", "Codes-courts", "Prix"};
    /**
     * One map per plan with the keys nom, prix, code, ussd, presentation and details, stored in
     * the order getForfaits returned them, so index i is list row i; it stays null when no plan is
     * found.
     */
    ArrayList<HashMap<String, String>> listItem;
    ExpandableListMTNAdapter listAdapter;
    ExpandableListView expListView;
    Button activation_forfait;
    /**
     * Built once per view in onCreateView and reused as the key list for every dialog.
     */
    List<String> listDataHeader;
    /**
     * Replaced on each row tap, so it only ever holds the texts of the last plan opened.
     */
    HashMap<String, List<String>> listDataChild;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(
                R.layout.activity_list_activity_mtn, container, false);

        // A fresh list on each view creation keeps headers from piling up when the view is
        // rebuilt.
        listDataHeader = new ArrayList<>();

        for (int i = 0; i < titleExpandable.length; i++) {
            listDataHeader.add(titleExpandable[i]);
        }


        list = (ListView) rootView.findViewById(R.id.listview_mtn);

        forfaitDAO = new MtnDAO(getActivity());
        // Open must run before getForfaits; the matching close is in onDestroyView, and each view
        // creation makes and opens its own DAO.
        forfaitDAO.Open();

        List<ForfaitMTN> values = forfaitDAO.getForfaits(numero);


        // With no plans no adapter or listeners are attached, so the list stays empty and listItem
        // stays null.
        if(values.size() >0){
            listItem = new ArrayList<HashMap<String, String>>();

            for(int i = 0; i < values.size(); i++){
                HashMap<String,String> map = new HashMap<String,String>();
                map.put("nom",values.get(i).getNom());
                map.put("prix",values.get(i).getPrix());
                map.put("code",values.get(i).getCode());
                map.put("ussd", values.get(i).getUssd());
                map.put("presentation", values.get(i).getPresentation());
                map.put("details", values.get(i).getDetails());

                listItem.add(map);
            }

            // Names are copied in the same order as listItem so the adapter position and the
            // listItem index always agree.
            String[] listF = new String[listItem.size()];

            for(int i = 0; i< listItem.size(); i++){
                listF[i] = listItem.get(i).get("nom").toString();

            }
            // Each row inflates target_item, puts the name in item_title and then adjusts the
            // row's activation button.
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity().getBaseContext(), R.layout.target_item, R.id.item_title, listF){
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {

                    View row = super.getView(position, convertView, parent);
                    View activation = row
                            .findViewById(R.id.btn_activation);
                    // An empty "ussd" means the plan cannot be dialled, so its button is hidden.
                    if(listItem.get(position).get("ussd").length()>0){
                        activation.setVisibility(View.VISIBLE);
                        // Rows are recycled through convertView, so the tag must be refreshed on
                        // every getView call; onClick reads it to find the plan.
                        activation.setTag(position);
                        activation.setOnClickListener(ForfaitToutEnUn.this);
                    }else {
                        activation.setVisibility(View.GONE);
                    }

                    // Tag and listener are set again for every row whether the button is visible
                    // or not, so a recycled button never keeps another row's position.
                    activation.setTag(position);
                    activation.setOnClickListener(ForfaitToutEnUn.this);

                    return (row);
                }

            };

            // Swipe-to-refresh is enabled only when the list sits at its very top:
            // firstVisibleItem 0 with the first child's top at 0 enables it, while a top of -40
            // means that row is scrolled partly out of view and disables it.
            list.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {

                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // use this to decide whether you can trigger the swipe event to the SwipeRefreshLayout
                    int topRowVerticalPosition =
                            (list == null || list.getChildCount() == 0) ?
                                    0 : list.getChildAt(0).getTop();
                    // Writes to a static field of MTNActivity, so that layout must already exist
                    // whenever this list scrolls.
                    MTNActivity.swipeRefreshLayout.setEnabled(firstVisibleItem == 0 && topRowVerticalPosition >= 0);
                }
            });
            list.setAdapter(adapter);

            // A tap logs a SELECT_CONTENT event and opens a Dialog showing the plan's four texts
            // under the headers.
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> a, View v, final int position, long id) {
                    // Adapter items are the names from listF, so this is the plan's nom; the local
                    // variable hides the titre field.
                    final String titre = (String) a.getItemAtPosition(position);

                    final String presentation = listItem.get(position).get("presentation");
                    final String details = listItem.get(position).get("details");
                    final String code = listItem.get(position).get("code");
                    final String prix = listItem.get(position).get("prix");

                    Bundle bundle = new Bundle();
                    bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "mtn_forfait_tout_en_un");
                    bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, titre);
                    bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Item");
                    Analytics.getFirebaseAnalytics().logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                    Analytics.getFirebaseAnalytics().setAnalyticsCollectionEnabled(true);

                    // Each header gets a one-element child list, so every group expands to exactly
                    // one line of text.
                    List<String> listPresentation = new ArrayList<String>();
                    listPresentation.add(presentation);

                    List<String> listDetails = new ArrayList<String>();
                    listDetails.add(details);

                    List<String> listCode = new ArrayList<String>();
                    listCode.add(code);

                    List<String> listPrix = new ArrayList<String>();
                    listPrix.add(prix);

                    final Dialog dialog = new Dialog(getActivity());
                    dialog.setContentView(R.layout.dialog_mtn);
                    dialog.setTitle(titre);

                    // These fields are overwritten on each tap and refer to the most recently
                    // opened dialog.
                    expListView = (ExpandableListView) dialog.findViewById(R.id.lvExp);
                    activation_forfait = (Button) dialog.findViewById(R.id.activate_mtn);


                    listDataChild = new HashMap<String, List<String>>();

                    // The keys are the header strings, so renaming an entry in titleExpandable
                    // changes both the label and the key together.
                    listDataChild.put(listDataHeader.get(0), listPresentation);
                    listDataChild.put(listDataHeader.get(1), listDetails);
                    listDataChild.put(listDataHeader.get(2), listCode);
                    listDataChild.put(listDataHeader.get(3), listPrix);

                    listAdapter = new ExpandableListMTNAdapter(getActivity(), listDataHeader, listDataChild);

                    expListView.setAdapter(listAdapter);

                    // The button is made visible and wired only for plans with a "ussd" value;
                    // otherwise it keeps its layout state and gets no listener.
                    if(listItem.get(position).get("ussd").length()>0) {

                        activation_forfait = (Button) dialog.findViewById(R.id.activate_mtn);
                        activation_forfait.setVisibility(View.VISIBLE);
                        activation_forfait.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                // The confirmation dialog is skipped when CALL_PHONE is not
                                // granted. In that case the permission is requested with request
                                // code 2, and the user must tap once more after answering.
                                if (ActivityCompat.checkSelfPermission(getActivity(),
                                        Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {

                                    ActivityCompat.requestPermissions(getActivity(),
                                            new String[] { Manifest.permission.CALL_PHONE },
                                            MPSParameters.RequestPermissionCodeTelephone);

                                } else {
                                    // The position captured by the item click selects the plan to
                                    // confirm and dial.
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
        // Releases the DAO opened in onCreateView; onCreateView makes a new one if the view is
        // rebuilt.
        forfaitDAO.close();
        super.onDestroyView();
    }
    /**
     * Asks for confirmation, then on "Activer" logs a Button SELECT_CONTENT event and dials the
     * plan's "ussd" value when CALL_PHONE is granted.
     */
    private void activationForfait(final int position){

        AlertDialog.Builder adb=new AlertDialog.Builder(getActivity());
        adb.setTitle("Activation");
        // The question names the plan through its nom entry.
        adb.setMessage("Etes-vous s\u00fbr de vouloir activer "+listItem.get(position).get("nom")+" ?");
        adb.setIcon(R.drawable.btn_check_on_focused_holo_dark);
        adb.setPositiveButton("Activer", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which){

                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "mtn_forfait_tout_en_un");
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, listItem.get(position).get("nom"));
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Button");
                Analytics.getFirebaseAnalytics().logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                Analytics.getFirebaseAnalytics().setAnalyticsCollectionEnabled(true);

                // A value containing '*' is treated as a USSD code and any other value as a plain
                // number; either is dialled only if CALL_PHONE is already granted. If it is not
                // granted, nothing happens after the analytics event.
                if (listItem.get(position).get("ussd").indexOf('*') != -1) {

                    final PackageManager pm = getActivity().getPackageManager();

                    if (pm.checkPermission(Manifest.permission.CALL_PHONE, getActivity().getPackageName()) == PackageManager.PERMISSION_GRANTED) {
                        // Granted

                        String code = listItem.get(position).get("ussd");
                        // Uri.encode("#") yields "%23"; a bare '#' in a tel: URI would start a
                        // fragment and be dropped, so a value such as "*123*1" becomes
                        // "tel:*123*1%23".
                        String encodedHash = Uri.encode("#");

                        String ussd = code+encodedHash;
                        // The call is started with request code 1.
                        startActivityForResult(new Intent(Intent.ACTION_CALL, Uri
                                .parse("tel:"+ussd)), 1);

                    }
                } else if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                    // A value without '*' is dialled exactly as stored, with no '#' appended.
                    String tel = listItem.get(position).get("ussd");

                    Intent callIntent = new Intent(Intent.ACTION_CALL);
                    callIntent.setData(Uri.parse("tel:"+tel));
                    startActivity(callIntent);

                }
            }
        });
        // A null listener means "Annuler" only closes the dialog.
        adb.setNegativeButton("Annuler",null);
        adb.show();
    }

    @Override
    public void onClick(final View v) {

        // Only btn_activation is handled; any other view that uses this listener is ignored.
        switch (v.getId()) {
            case R.id.btn_activation:

                // This is the same permission branch as the dialog button. Without CALL_PHONE it is
                // requested instead of opening the confirmation.
                if (ActivityCompat.checkSelfPermission(getActivity(),
                        Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {

                    ActivityCompat.requestPermissions(getActivity(),
                            new String[] { Manifest.permission.CALL_PHONE },
                            MPSParameters.RequestPermissionCodeTelephone);

                } else {
                    AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
                    adb.setTitle("Activation");
                    // The tag is the boxed row position set in getView, unboxed here to index
                    // listItem.
                    adb.setMessage("Etes-vous s\u00fbr de vouloir activer " + listItem.get((int) v.getTag()).get("nom") + " ?");
                    adb.setIcon(R.drawable.btn_check_on_focused_holo_dark);
                    adb.setPositiveButton("Activer", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            Bundle bundle = new Bundle();
                            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "mtn_forfait_tout_en_un");
                            // The tag is read again when "Activer" is pressed, so it reflects
                            // whatever getView last set on that button.
                            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, listItem.get((int) v.getTag()).get("nom"));
                            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Button");
                            Analytics.getFirebaseAnalytics().logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                            Analytics.getFirebaseAnalytics().setAnalyticsCollectionEnabled(true);

                            // This branch matches activationForfait step for step, so a change to
                            // the dialling rule belongs in both places.
                            if (listItem.get((int) v.getTag()).get("ussd").indexOf('*') != -1) {

                                final PackageManager pm = getActivity().getPackageManager();

                                if (pm.checkPermission(Manifest.permission.CALL_PHONE, getActivity().getPackageName()) == PackageManager.PERMISSION_GRANTED) {
                                    // Granted

                                    String code = listItem.get((int) v.getTag()).get("ussd");
                                    String encodedHash = Uri.encode("#");

                                    String ussd = code + encodedHash;
                                    startActivityForResult(new Intent(Intent.ACTION_CALL, Uri
                                            .parse("tel:" + ussd)), 1);

                                }
                            } else if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                                String tel = listItem.get((int) v.getTag()).get("ussd");

                                Intent callIntent = new Intent(Intent.ACTION_CALL);
                                callIntent.setData(Uri.parse("tel:" + tel));
                                startActivity(callIntent);

                            }
                        }
                    });
                    adb.setNegativeButton("Annuler", null);
                    adb.show();
                    break;
                }
        }
    }
}
