/*
 * Lists the plans that a local database returns for category value 2, one row per plan, and lets
 * the user read a plan's details or activate it by dialling its code. onCreateView opens the DAO,
 * copies each ForfaitMTN into a string map kept in listItem, and binds the plan names to the
 * ListView, so row positions and listItem indexes line up. Tapping a row opens a dialog with a
 * four-section expandable list. A plan with a non-empty ussd value also gets an activation button,
 * both in its row and in that dialog. Activation checks CALL_PHONE, asks for confirmation, logs a
 * Firebase select_content event and starts a call intent, and onDestroyView closes the DAO.
 */
package com.quadaza.hermann.fragment.mtn;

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

import static android.Manifest.permission.CALL_PHONE;

public class ForfaitInternet extends Fragment implements View.OnClickListener {

    /**
     * Opened in onCreateView and closed in onDestroyView, so any query through it has to run
     * between those two callbacks.
     */
    private MtnDAO forfaitDAO;
    private ListView list;
    Button activation_forfait;
    ExpandableListView expListView;
    ExpandableListMTNAdapter listAdapter;
    List<String> listDataHeader;
    HashMap<String, List<String>> listDataChild;
    /**
     * One map per plan with the keys nom, prix, code, ussd, presentation and details, where index
     * i matches list row i. It stays null when the DAO returns no plans, and in that case no
     * adapter or listener is ever attached.
     */
    ArrayList<HashMap<String, String>> listItem;
    final Activity context = getActivity();
    /**
     * Argument passed to getForfaits, which picks the plans this fragment lists.
     */
    private int numero = 2;
    private String titre;
    private final String[] choice = new String[]{
            "Détails",
            "Codes-courts",
            "Prix"
    };

    /**
     * Header order matters: onItemClick fills the children by index, so 0 gets the presentation, 1
     * the details, 2 the code and 3 the price.
     */
    private final String[] titleExpandable = new String[]{"Présentation", "Détails", "Codes-courts", "Prix"};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.activity_list_activity_mtn, container, false);
        // A fresh list each time the view is created, so headers do not pile up when the view is
        // rebuilt.
        listDataHeader = new ArrayList<String>();

        int i;
        for (i = 0; i < titleExpandable.length; i++) {
            listDataHeader.add(titleExpandable[i]);
        }
        list = (ListView) rootView.findViewById(R.id.listview_mtn);
        forfaitDAO = new MtnDAO(getActivity());
        // Open has to run before getForfaits; the matching close is in onDestroyView.
        forfaitDAO.Open();
        List<ForfaitMTN> values = forfaitDAO.getForfaits(numero);
        // With zero plans the method skips all setup and returns an empty list view.
        if (values.size() > 0) {
            listItem = new ArrayList<HashMap<String, String>>();
            for (i = 0; i < values.size(); i++) {
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("nom", values.get(i).getNom());
                map.put("prix", values.get(i).getPrix());
                map.put("code", values.get(i).getCode());
                map.put("ussd", values.get(i).getUssd());
                map.put("presentation", values.get(i).getPresentation());
                map.put("details", values.get(i).getDetails());
                listItem.add(map);
            }

            // Names only, in the same order as listItem, so an adapter position is also a listItem
            // index.
            String[] listF = new String[listItem.size()];
            for (i = 0; i < listItem.size(); i++) {
                listF[i] = listItem.get(i).get("nom").toString();
            }

            // Inflates target_item and shows each name in item_title; getView is overridden to
            // manage the row's activation button.
            final ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity().getBaseContext(), R.layout.target_item, R.id.item_title, listF) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    // super may hand back a recycled row, so the button's visibility has to be set
                    // on every call, which both branches below do.
                    View row = super.getView(position, convertView, parent);
                    View activation = row.findViewById(R.id.btn_activation);
                    if (listItem.get(position).get("ussd").length() > 0) {
                        activation.setVisibility(View.VISIBLE);
                        // The tag stores the row position so the shared onClick can find the plan
                        // in listItem.
                        activation.setTag(position);
                        activation.setOnClickListener(ForfaitInternet.this);
                    } else {
                        activation.setVisibility(View.GONE);
                    }
                    activation.setTag(position);
                    activation.setOnClickListener(ForfaitInternet.this);
                    return row;
                }
            };

            list.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem,
                                     int visibleItemCount, int totalItemCount) {
                    // Top offset of the first visible child, or 0 when nothing is laid out; for
                    // example, a first row scrolled 10 pixels up gives -10.
                    int topRowVerticalPosition = (list == null || list.getChildCount() == 0) ?
                            0 : list.getChildAt(0).getTop();
                    // Pull-to-refresh is enabled only when the list sits at its very top. With
                    // firstVisibleItem 0 and a top of -10 it stays disabled, so a downward swipe
                    // scrolls the list instead of refreshing. The static swipeRefreshLayout must
                    // already be set by MTNActivity.
                    MTNActivity.swipeRefreshLayout.setEnabled((firstVisibleItem == 0) && (topRowVerticalPosition >= 0));

                }
            });
            list.setAdapter(adapter);

            list.setOnItemClickListener(new ListView.OnItemClickListener() {
                // The list has no header views, so position is used directly as the listItem
                // index.
                public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {

                    // Instance item & position
                    final String titre = (String) (parent.getItemAtPosition(position));
                    final String presentation = listItem.get(position).get("presentation");
                    final String details = listItem.get(position).get("details");
                    final String code = listItem.get(position).get("code");
                    final String prix = listItem.get(position).get("prix");

                    // Set Event on Firebase Analytics
                    Bundle bundle = new Bundle();
                    bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "mtn_forfait_internet");
                    bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, titre);
                    bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Item");
                    Analytics.getFirebaseAnalytics().logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                    Analytics.getFirebaseAnalytics().setAnalyticsCollectionEnabled(true);

                    // Preparing list data
                    List<String> listPresentation = new ArrayList<String>();
                    listPresentation.add(presentation);

                    List<String> listDetails = new ArrayList<String>();
                    listDetails.add(details);

                    List<String> listCode = new ArrayList<String>();
                    listCode.add(code);

                    List<String> listPrix = new ArrayList<String>();
                    listPrix.add(prix);

                    // Create Dialog
                    Dialog dialog = new Dialog(getActivity());
                    // A new Dialog is built on every tap, and the expListView, listDataChild and
                    // listAdapter fields are overwritten, so they always refer to the most recent
                    // dialog.
                    dialog.setContentView(R.layout.dialog_mtn);
                    dialog.setTitle(titre);
                    expListView = (ExpandableListView) dialog.findViewById(R.id.lvExp);

                    // A new map per tap, so children from a previously opened plan do not remain.
                    listDataChild = new HashMap<>();

                    // Adding child data
                    listDataChild.put(listDataHeader.get(0), listPresentation); // Header, Child data
                    listDataChild.put(listDataHeader.get(1), listDetails);
                    listDataChild.put(listDataHeader.get(2), listCode);
                    listDataChild.put(listDataHeader.get(3), listPrix);

                    listAdapter = new ExpandableListMTNAdapter(getActivity(), listDataHeader, listDataChild);

                    // setting list adapter
                    expListView.setAdapter(listAdapter);


                    // Only plans with a ussd value show the activation button; otherwise the
                    // layout's default visibility applies.
                    if (listItem.get(position).get("ussd").length() > 0
                            ) {
                        activation_forfait = (Button) dialog.findViewById(R.id.activate_mtn);
                        activation_forfait.setVisibility(View.VISIBLE);
                        activation_forfait.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                // When CALL_PHONE is not granted, the code asks for it, using
                                // request code 2, instead of confirming. The user has to tap again
                                // after answering before the confirmation appears.
                                if (ActivityCompat.checkSelfPermission(getActivity(), CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                                    ActivityCompat.requestPermissions(getActivity(), new String[]{CALL_PHONE}, MPSParameters.RequestPermissionCodeTelephone);

                                } else {
                                    // position is the final parameter captured from onItemClick,
                                    // so the plan shown in the dialog is the one activated.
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
        // Matches the Open in onCreateView, which opens the DAO again whenever the view is
        // recreated.
        forfaitDAO.close();
        super.onDestroyView();
    }

    /**
     * Confirmation flow for the dialog's activation button. Its body repeats the confirmation in
     * onClick, so a change to one has to be made in the other too.
     */
    private void activationForfait(final int position) {

        AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
        adb.setTitle("Activation");
        // The confirmation message includes the plan name from listItem.
        adb.setMessage("Etes-vous sûr de vouloir activer " + listItem.get(position).get("nom") + " ?");
        adb.setIcon(R.drawable.btn_check_on_focused_holo_dark);
        adb.setPositiveButton("Activer", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "mtn_forfait_internet");
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, listItem.get(position).get("nom"));
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Button");
                Analytics.getFirebaseAnalytics().logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                Analytics.getFirebaseAnalytics().setAnalyticsCollectionEnabled(true);

                // A value containing '*' is treated as a USSD code and gets a trailing '#'; any
                // other value is dialled as a plain number.
                if (listItem.get(position).get("ussd").indexOf('*') != -1) {
                    PackageManager pm = getActivity().getPackageManager();
                    // Permission is checked again at confirmation time; if it was revoked
                    // meanwhile, the dialog just closes and nothing is dialled.
                    if (pm.checkPermission(CALL_PHONE, getActivity().getPackageName()) == PackageManager.PERMISSION_GRANTED) {

                        String code = listItem.get(position).get("ussd");
                        // In a tel: URI a raw '#' would start the fragment and be dropped, so it
                        // is encoded as %23; for example, *123*1 becomes tel:*123*1%23.
                        String encodedHash = Uri.encode("#");
                        String ussd = code + encodedHash;
                        // Started for result with request code 1.
                        startActivityForResult(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + ussd)), 1);
                    }
                } else if (ActivityCompat.checkSelfPermission(getActivity(), CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                    String tel = listItem.get(position).get("ussd");
                    Intent callIntent = new Intent(Intent.ACTION_CALL);
                    callIntent.setData(Uri.parse("tel:" + tel));
                    startActivity(callIntent);
                }
            }

        });
        // A null listener means Annuler only dismisses the dialog.
        adb.setNegativeButton("Annuler", null);
        adb.show();
    }

    @Override
    public void onClick(final View v) {
        // Only btn_activation is handled; clicks from any other view id do nothing.
        switch (v.getId()) {
            case R.id.btn_activation:
                // The same ask-first step as the dialog button: without CALL_PHONE, only the
                // permission request is shown, and the user must tap again.
                if (ActivityCompat.checkSelfPermission(getActivity(), CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(getActivity(), new String[]{CALL_PHONE}, MPSParameters.RequestPermissionCodeTelephone);

                } else {
                    AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
                    adb.setTitle("Activation");
                    // The tag is the Integer position set in getView; the cast unboxes it to index
                    // listItem.
                    adb.setMessage("Etes-vous sûr de vouloir activer " + listItem.get((int) v.getTag()).get("nom") + " ?");
                    adb.setIcon(R.drawable.btn_check_on_focused_holo_dark);
                    adb.setPositiveButton("Activer", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            Bundle bundle = new Bundle();
                            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "mtn_forfait_internet");
                            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, listItem.get((int) v.getTag()).get("nom"));
                            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Button");
                            Analytics.getFirebaseAnalytics().logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                            Analytics.getFirebaseAnalytics().setAnalyticsCollectionEnabled(true);

                            // Same branching as activationForfait: a '*' marks a USSD code that
                            // gets an encoded '#', and anything else is called as a number.
                            if (listItem.get((int) v.getTag()).get("ussd").indexOf('*') != -1) {
                                PackageManager pm = getActivity().getPackageManager();
                                if (pm.checkPermission(CALL_PHONE, getActivity().getPackageName()) == PackageManager.PERMISSION_GRANTED) {

                                    String code = listItem.get((int) v.getTag()).get("ussd");
                                    String encodedHash = Uri.encode("#");
                                    String ussd = code + encodedHash;
                                    startActivityForResult(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + ussd)), 1);
                                }
                            } else if (ActivityCompat.checkSelfPermission(getActivity(), CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                                String tel = listItem.get((int) v.getTag()).get("ussd");
                                Intent callIntent = new Intent(Intent.ACTION_CALL);
                                callIntent.setData(Uri.parse("tel:" + tel));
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
