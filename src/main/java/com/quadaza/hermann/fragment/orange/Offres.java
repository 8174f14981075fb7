/*
 * Lists the offers that OrangeDAO returns for selector 2, one row per offer name, with an
 * activation button on rows whose ussd string is not empty. Tapping a row logs a select-content
 * analytics event and opens a dialog whose expandable list has three sections: presentation, code
 * and price. Activation can start from the row button (onClick) or from the dialog button
 * (activationForfait). Both ask for CALL_PHONE first, confirm with an AlertDialog, then dial the
 * ussd string. The listItem maps, indexed by row position, are shared by the adapter, the click
 * listeners and both activation paths; the DAO is opened in onCreateView and closed in
 * onDestroyView.
 */
package com.quadaza.hermann.fragment.orange;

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
import com.quadaza.hermann.adapter.ExpandableListOrangeAdapter;
import com.quadaza.hermann.bdOrange.OrangeDAO;
import com.quadaza.hermann.controller.MPSParameters;
import com.quadaza.hermann.mps.OrangeActivity;
import com.quadaza.hermann.mps.R;
import com.quadaza.hermann.to.Forfait;
import com.quadaza.hermann.utilities.Analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Offres extends Fragment implements View.OnClickListener {

    /**
     * Holds one map per Forfait with keys nom, prix, code, ussd and presentation, in DAO order, so
     * a row position indexes straight into it. It is filled only when the DAO returns at least one
     * offer; otherwise it stays null.
     */
    ArrayList<HashMap<String,String>> listItem;
    ExpandableListView expListView;
    /**
     * Holds a copy of titleExpandable in the same order, so index 0 is the presentation, 1 the
     * codes and 2 the price; the item dialog relies on these indices.
     */
    List<String> listDataHeader;
    /**
     * Rebuilt on every row click, keyed by the header strings, each mapping to a single-element
     * list for the tapped offer.
     */
    HashMap<String,List<String>> listDataChild;
    ExpandableListOrangeAdapter listAdapter;
    private ListView list;
    /**
     * Opened in onCreateView and closed in onDestroyView, so a new instance is opened each time
     * the view is recreated.
     */
    private OrangeDAO forfaitDAO;
    private  String titre;
    Button activation_forfait;
    private final String NUMBER="orange";
    /**
     * Passed to getForfaits as the selector for which offers are loaded.
     */
    private int numero=2;
    /**
     * The order matters: the item dialog puts presentation, code and price under headers 0, 1 and
     * 2 in that order.
     */
    private final String[] titleExpandable = new String[] {
            "Présentation",
            "Codes d'activation",
            "Prix"
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.activity_list_activity_orange, container, false);

        listDataHeader=new ArrayList<String>();
        for (int i=0; i < titleExpandable.length; i++){
            listDataHeader.add(titleExpandable[i]);
        }

        list = (ListView) rootView.findViewById(R.id.listview_orange);

        // The DAO must be opened before getForfaits is queried; it stays open until onDestroyView.
        forfaitDAO = new OrangeDAO(getActivity().getApplicationContext());
        forfaitDAO.Open();
        List<Forfait> values = forfaitDAO.getForfaits(numero);
        // With an empty result, no adapter or listeners are attached and listItem stays null, so
        // the list shows nothing.
        if(values.size() > 0) {
            String[] listF;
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
            // listF parallels listItem index for index, so the name the adapter shows at a
            // position and the map read at that position describe the same offer.
            listF = new String[listItem.size()];
            for (int i = 0; i < listItem.size(); i++) {
                listF[i] = listItem.get(i).get("nom").toString();
            }

            // Each row is inflated from target_item with the name in item_title; getView then sets
            // up the activation button for that position.
            final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this.getActivity().getBaseContext(), R.layout.target_item, R.id.item_title, listF) {
                @Override
                public View getView(final int position, View convertView, ViewGroup parent) {
                    View row = super.getView(position, convertView, parent);

                    View activation = row.findViewById(R.id.btn_activation);
                    // Recycled rows come back through convertView, so visibility is set in both
                    // branches; otherwise a reused row could keep a button from an offer with a
                    // ussd code.
                    if(listItem.get(position).get("ussd").length()>0) {
                        activation.setVisibility(View.VISIBLE);
                        // The position is stored as the tag; onClick later reads it back through
                        // toString and parseInt to find the offer.
                        activation.setTag(position);
                        activation.setOnClickListener(Offres.this);
                    }
                    else
                        activation.setVisibility(View.GONE);

                    activation.setTag(position);
                    activation.setOnClickListener(Offres.this);
                    return row;

                }
            };

            list.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {

                }
                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // Takes the top of the first visible child, or 0 when there is no list or no
                    // child. Swipe-to-refresh is enabled only at the very top: with first item 0
                    // and top 0 it is on, with first item 0 and top -12 it is off.
                    int topRowVerticalPosition = (list == null || list.getChildCount() == 0) ?
                            0 : list.getChildAt(0).getTop();
                    OrangeActivity.swipeRefreshLayout.setEnabled(firstVisibleItem == 0 && topRowVerticalPosition >= 0);
                }
            });

            list.setAdapter(adapter);


            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Reads the name from listF through the adapter; this local shadows the titre
                    // field.
                    String titre = (String) parent.getItemAtPosition(position);
                    String presentation = listItem.get(position).get("presentation");
                    String code = listItem.get(position).get("code");
                    String prix = listItem.get(position).get("prix");

                    Bundle bundle = new Bundle();
                    // Logs a select-content event with the fixed id "orange_offres" and the offer
                    // name as item name, then enables analytics collection.
                    bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "orange_offres");
                    bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, titre);
                    bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Item");
                    Analytics.getFirebaseAnalytics().logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                    Analytics.getFirebaseAnalytics().setAnalyticsCollectionEnabled(true);

                    // Each section gets exactly one child, the matching value from the tapped
                    // offer.
                    List<String> listPresentation = new ArrayList<String>();
                    listPresentation.add(presentation);

                    List<String> listCode = new ArrayList<String>();
                    listCode.add(code);

                    List<String> listPrix = new ArrayList<String>();
                    listPrix.add(prix);

                    final Dialog dialog = new Dialog(getActivity());
                    dialog.setContentView(R.layout.dialog_orange);
                    dialog.setTitle(titre);

                    // Looked up in the dialog's layout, not in the fragment's root view, because
                    // the list lives in dialog_orange.
                    expListView = (ExpandableListView) dialog.findViewById(R.id.lvExp);
                    // The header strings are used as keys, so the adapter receives the same header
                    // list and child map that were filled here.
                    listDataChild = new HashMap<String, List<String>>();
                    listDataChild.put(listDataHeader.get(0), listPresentation);
                    listDataChild.put(listDataHeader.get(1), listCode);
                    listDataChild.put(listDataHeader.get(2), listPrix);


                    listAdapter = new ExpandableListOrangeAdapter(getActivity(), listDataHeader, listDataChild);
                    expListView.setAdapter(listAdapter);

                    // Only offers with a non-empty ussd string get their activation button made
                    // visible; otherwise it is left as the layout defines it.
                    if (listItem.get(position).get("ussd").length() > 0) {
                        // activer le bouton d'activation
                        activation_forfait = (Button) dialog.findViewById(R.id.activation_orange);
                        activation_forfait.setVisibility(View.VISIBLE);

                        activation_forfait.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // When CALL_PHONE is not granted, the permission is requested with
                                // request code 2 and activation is not started; the user has to tap
                                // again after granting.
                                if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                                    // ce qui suit ce passe si la permission est refusée
                                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CALL_PHONE}, MPSParameters.RequestPermissionCodeTelephone);
                                } else {
                                    // sinon on peut continuer les traitement
                                    activationForfait(position);
                                }
                            }
                        });
                    }

                    // Shown only after the expandable list has its adapter, so the sections are
                    // present when the dialog opens.
                    dialog.show();
                }
            });
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Pairs with Open in onCreateView, so the DAO is released each time the view is destroyed.
        forfaitDAO.close();
        super.onDestroyView();
    }

    /**
     * Confirms activation of the offer at this position; on "Activer" it logs a "Button" analytics
     * event, then picks a way to dial from the ussd string. The first match wins: a string
     * containing '*', then one containing '$', otherwise a plain number.
     */
    private void activationForfait(final int position){
        AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
        adb.setTitle("Activation");
        adb.setMessage("Etes-vous sûr de vouloir activer " + listItem.get(position).get("nom") + " ?");
        adb.setIcon(R.drawable.btn_check_on_focused_holo_dark);
        adb.setPositiveButton("Activer", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "orange_offres");
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, listItem.get(position).get("nom"));
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Button");
                Analytics.getFirebaseAnalytics().logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                Analytics.getFirebaseAnalytics().setAnalyticsCollectionEnabled(true);

                // '*' is checked before '$', so a string containing both takes this branch and
                // keeps its '$'.
                if (listItem.get(position).get("ussd").indexOf('*') != -1) {
                    final PackageManager pm = getActivity().getPackageManager();
                    // In every branch the call is skipped without notice when CALL_PHONE is not
                    // granted.
                    if (pm.checkPermission(Manifest.permission.CALL_PHONE, getActivity().getPackageName()) == PackageManager.PERMISSION_GRANTED) {
                        final String code = listItem.get(position).get("ussd");
                        // Uri.encode turns '#' into "%23"; a raw '#' in a tel: URI would begin a
                        // fragment and be cut from the number. For example, "*12*3" is dialed as
                        // "tel:%23*12*3%23".
                        final String encodedHash = Uri.encode("#");
                        final String ussd = encodedHash + code + encodedHash;
                        startActivityForResult(new Intent(Intent.ACTION_CALL,
                                Uri.parse("tel:" + ussd)), 1);
                    }
                } else if (listItem.get(position).get("ussd").indexOf('$') != -1) {
                    final PackageManager pm = getActivity().getPackageManager();
                    if (pm.checkPermission(Manifest.permission.CALL_PHONE, getActivity().getPackageName()) == PackageManager.PERMISSION_GRANTED) {
                        final String code = listItem.get(position).get("ussd");
                        final String encodedHash = Uri.encode("#");
                        // Drops the first character before wrapping, so "$150" becomes
                        // "tel:%23150%23".
                        final String ussd = encodedHash + code.substring(1) + encodedHash;
                        startActivityForResult(new Intent(Intent.ACTION_CALL,
                                Uri.parse("tel:" + ussd)), 1);
                    }
                } else if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                    // The string is dialed as it stands, without the '#' wrapping.
                    String tel = listItem.get(position).get("ussd");
                    Intent callIntent = new Intent(Intent.ACTION_CALL);
                    callIntent.setData(Uri.parse("tel:" + tel));
                    startActivity(callIntent);
                }
            }
        });

        // A null listener means "Annuler" only dismisses the dialog.
        adb.setNegativeButton("Annuler", null);
        adb.show();
    }

    /**
     * Handles taps on the row activation buttons set up in getView; btn_activation is the only id
     * the switch handles.
     */
    @Override
    public void onClick(final View v) {

        switch (v.getId()) {
            case R.id.btn_activation:
                // Without CALL_PHONE, the permission is requested and the method returns without
                // confirming; the user has to tap the button again after granting.
                if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                    // ce qui suit ce passe si la permission est refusée
                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CALL_PHONE}, MPSParameters.RequestPermissionCodeTelephone);
                    return;
                }
                AlertDialog.Builder adb=new AlertDialog.Builder(getActivity());
                adb.setTitle("Activation");
                // The offer is found from the position stored in the button's tag, which is parsed
                // again wherever the offer is needed inside the listener.
                adb.setMessage("Etes-vous sûr de vouloir activer "+listItem.get(Integer.parseInt(v.getTag().toString())).get("nom")+" ?");
                adb.setIcon(R.drawable.btn_check_on_focused_holo_dark);
                adb.setPositiveButton("Activer", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        Bundle bundle = new Bundle();
                        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "orange_offres");
                        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, listItem.get(Integer.parseInt(v.getTag().toString())).get("nom"));
                        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Button");
                        Analytics.getFirebaseAnalytics().logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                        Analytics.getFirebaseAnalytics().setAnalyticsCollectionEnabled(true);

                        // Uses the same three-way dispatch as activationForfait: '*' strings are
                        // wrapped in encoded '#', '$' strings lose their first character and are
                        // wrapped, and anything else is dialed as a plain number.
                        if(listItem.get(Integer.parseInt(v.getTag().toString())).get("ussd").indexOf('*')!=-1){
                            final PackageManager pm = getActivity().getPackageManager();
                            if (pm.checkPermission(Manifest.permission.CALL_PHONE, getActivity().getPackageName()) == PackageManager.PERMISSION_GRANTED) {
                                String code = listItem.get(Integer.parseInt(v.getTag().toString())).get("ussd");
                                final String encodedHash = Uri.encode("#");
                                final String ussd = encodedHash + code + encodedHash;
                                startActivityForResult(new Intent(Intent.ACTION_CALL,
                                        Uri.parse("tel:" + ussd)), 1);
                            }
                        }
                        else if(listItem.get(Integer.parseInt(v.getTag().toString())).get("ussd").indexOf('$')!=-1){
                            final PackageManager pm = getActivity().getPackageManager();
                            if (pm.checkPermission(Manifest.permission.CALL_PHONE, getActivity().getPackageName()) == PackageManager.PERMISSION_GRANTED) {
                                String code = listItem.get(Integer.parseInt(v.getTag().toString())).get("ussd");
                                final String encodedHash = Uri.encode("#");

                                // For example, "$150" becomes "%23150%23" before being placed in
                                // the tel: URI.
                                final String ussd = encodedHash + code.substring(1) + encodedHash;
                                startActivityForResult(new Intent(Intent.ACTION_CALL,
                                        Uri.parse("tel:" + ussd)), 1);
                            }
                        }
                        else if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                            String tel = listItem.get(Integer.parseInt(v.getTag().toString())).get("ussd");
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
