/*
 * Shows a list of data plans loaded from the local database and lets the user read a plan's
 * details or dial its USSD code. onCreateView opens the DAO, copies each plan into a map in
 * listItem, and binds a list of names whose row positions match listItem indices. A row tap opens
 * a dialog with three expandable sections, and a row or dialog button leads to a confirmation
 * dialog that dials the code. Dialling needs CALL_PHONE; the DAO opened in onCreateView is closed
 * in onDestroyView.
 */
package com.quadaza.hermann.fragment.orange;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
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

/**
 * Fragment that is also the click listener for every row's activation button. onClick tells rows
 * apart by the position stored in each button's tag.
 */
public class ForfaitInternet extends Fragment implements View.OnClickListener {

    final Activity context = getActivity();
    Button activation_forfait;

    private ListView list;
    /**
     * One map per plan, with the keys nom, prix, code, ussd and presentation. It is null until
     * onCreateView finds at least one plan, and its indices are the list positions used by every
     * listener.
     */
    ArrayList<HashMap<String, String>> listItem;

    /**
     * Rebuilt on each row tap, together with expListView and listDataChild, so they always
     * describe the dialog opened last.
     */
    ExpandableListOrangeAdapter listAdapter;
    ExpandableListView expListView;
    /**
     * Group titles for the details dialog, filled from titleExpandable in that array's order. The
     * group mapping in onItemClick relies on index 0, 1 and 2 staying in that order.
     */
    List<String> listDataHeader;
    HashMap<String, List<String>> listDataChild;

    private OrangeDAO forfaitDAO;

    private final String NUMBER = "orange";
    /**
     * Passed to getForfaits to choose which plans are loaded; it is never changed here.
     */
    private int numero = 1;
    private final String[] titleExpandable = {"Présentation", "Codes d'activation", "Prix"};

    /**
     * A public constructor with no arguments, needed because the framework recreates fragments by
     * reflection.
     */
    public ForfaitInternet() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.activity_list_activity_orange, container, false);

        listDataHeader = new ArrayList<String>();

        for (int i = 0; i < titleExpandable.length; i++) {
            listDataHeader.add(titleExpandable[i]);
        }

        this.list = rootView.findViewById(R.id.listview_orange);

        // The DAO uses the application context, so it does not keep a reference to the activity.
        // It stays open for the life of the view and is closed in onDestroyView.
        this.forfaitDAO = new OrangeDAO(this.getActivity().getApplicationContext());
        this.forfaitDAO.Open();

        List<Forfait> values = this.forfaitDAO.getForfaits(this.numero);


        // With no plans, listItem stays null and the list gets no adapter and no listeners. The
        // view then shows an empty list, and onClick and activationForfait can never be reached.
        if (values.size() > 0) {

            listItem = new ArrayList<HashMap<String, String>>();

            for (int i = 0; i < values.size(); i++) {
                HashMap<String, String> map = new HashMap<>();
                map.put("nom", values.get(i).getNom());
                map.put("prix", values.get(i).getPrix());
                map.put("code", values.get(i).getCode());
                map.put("ussd", values.get(i).getUssd());
                map.put("presentation", values.get(i).getPresentation());
                listItem.add(map);
            }


            // Only the names go to the adapter, so listF[i] and listItem.get(i) describe the same
            // plan. Each click handler depends on that matching index.
            String[] listF = new String[listItem.size()];

            for (int i = 0; i < listItem.size(); i++) {
                listF[i] = listItem.get(i).get("nom").toString();
            }

            final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this.getActivity().getBaseContext(), R.layout.target_item, R.id.item_title, listF) {

                @Override
                public View getView(final int position, View convertView, ViewGroup parent) {

                    // The base adapter fills R.id.item_title with listF[position] and may reuse
                    // convertView. Visibility is therefore set on both branches so that a recycled
                    // row does not keep the previous row's button state.
                    final View row = super.getView(position, convertView, parent);
                    View activation = row.findViewById(R.id.btn_activation);

                    // An empty ussd string hides the button. For example, a plan whose ussd is ""
                    // shows its name but has no activation button.
                    if (listItem.get(position).get("ussd").length() > 0) {
                        activation.setVisibility(View.VISIBLE);
                        // The tag carries the row position, which onClick reads back with (int)
                        // v.getTag() to find the plan in listItem.
                        activation.setTag(position);
                        activation.setOnClickListener(ForfaitInternet.this);

                    } else activation.setVisibility(View.GONE);


                    activation.setTag(position);
                    activation.setOnClickListener(ForfaitInternet.this);

                    return row;
                }
            };


            // Writes to the static swipeRefreshLayout of OrangeActivity, so this listener assumes
            // that activity is hosting the fragment and has already set the field.
            this.list.setOnScrollListener(new AbsListView.OnScrollListener() {

                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {

                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                    // Pull-to-refresh is only allowed when the list is scrolled to the very top
                    int topRowVerticalPosition = (list == null || list.getChildCount() == 0) ? 0 : list.getChildAt(0).getTop();
                    OrangeActivity.swipeRefreshLayout.setEnabled(firstVisibleItem == 0 && topRowVerticalPosition >= 0);

                }
            });

            this.list.setAdapter(adapter);

            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                public void onItemClick(AdapterView<?> parent, View v,
                                        final int position, long id) {

                    // The item is the plan name from listF, used both as the analytics item name
                    // and as the dialog title.
                    String titre = (String) parent.getItemAtPosition(position);

                    String presentation = listItem.get(position).get("presentation");
                    String code = listItem.get(position).get("code");
                    String prix = listItem.get(position).get("prix");

                    Bundle bundle = new Bundle();
                    bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "orange_forfait_internet");
                    bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, titre);
                    bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Item");

                    // Logs a content-selection event for the tapped plan. Collection is then
                    // switched on after each event, both here and on every activation.
                    Analytics.getFirebaseAnalytics().logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                    Analytics.getFirebaseAnalytics().setAnalyticsCollectionEnabled(true);

                    List<String> listPresentation = new ArrayList<>();
                    listPresentation.add(presentation);

                    List<String> listCode = new ArrayList<>();
                    listCode.add(code);

                    List<String> listPrix = new ArrayList<>();
                    listPrix.add(prix);

                    final Dialog dialog = new Dialog(getActivity());
                    dialog.setContentView(R.layout.dialog_orange);
                    dialog.setTitle(titre);

                    expListView = dialog
                            .findViewById(R.id.lvExp);

                    // Each of the three groups gets exactly one child. Presentation goes under
                    // header 0, code under header 1 and price under header 2, all taken from the
                    // same listItem entry.
                    listDataChild = new HashMap<String, List<String>>();

                    listDataChild.put(listDataHeader.get(0), listPresentation);
                    listDataChild.put(listDataHeader.get(1), listCode);
                    listDataChild.put(listDataHeader.get(2), listPrix);

                    listAdapter = new ExpandableListOrangeAdapter(getActivity(), listDataHeader, listDataChild);
                    expListView.setAdapter(listAdapter);

                    // Same rule as the row button: the dialog's activation button is shown only
                    // when the plan has a non-empty ussd string, and otherwise it keeps the
                    // layout's default visibility.
                    if (listItem.get(position).get("ussd").length() > 0) {

                        activation_forfait = dialog.findViewById(R.id.activation_orange);
                        activation_forfait.setVisibility(View.VISIBLE);

                        activation_forfait.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                // The permission prompt is shown when CALL_PHONE is not granted.
                                // Otherwise the confirmation dialog opens directly, and the
                                // permission is checked again before dialling.
                                if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {

                                    // The request goes through the host activity, so its result
                                    // reaches the activity's callback rather than this fragment.
                                    // Nothing here resumes the activation once the permission is
                                    // granted.
                                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CALL_PHONE}, MPSParameters.RequestPermissionCodeTelephone);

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
        // Closes the DAO opened in onCreateView. It runs even when no plans were found, because
        // the DAO is opened before the size check.
        forfaitDAO.close();
        super.onDestroyView();
    }



    /**
     * Asks for confirmation and then dials the USSD code of the plan at position in listItem.
     * onClick contains the same branches inline, so a change to the dialling rules has to be made
     * in both places.
     */
    private void activationForfait(final int position) {

        AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());

        adb.setTitle("Activation");
        adb.setMessage("Etes-vous sûr de vouloir activer " + this.listItem.get(position).get("nom") + " ?");
        adb.setIcon(R.drawable.btn_check_on_focused_holo_dark);

        adb.setPositiveButton("Activer", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "orange_forfait_internet");
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, listItem.get(position).get("nom"));
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Button");

                Analytics.getFirebaseAnalytics().logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                Analytics.getFirebaseAnalytics().setAnalyticsCollectionEnabled(true);

                // USSD codes containing '*' are dialled wrapped in encoded '#'
                if (listItem.get(position).get("ussd").indexOf('*') != -1) {

                    PackageManager pm = getActivity().getPackageManager();
                    // If the permission is not granted at this point, the branch does nothing and
                    // the user gets no message.
                    int hasPerm = pm.checkPermission(Manifest.permission.CALL_PHONE, getActivity().getPackageName());
                    if (hasPerm == PackageManager.PERMISSION_GRANTED) {

                        String ussdCode = listItem.get(position).get("ussd");
                        String hash = Uri.encode("#");
                        ussdCode = hash + ussdCode + hash;

                        Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + ussdCode));
                        // Request code 1 is given, but the result is not read in this class.
                        startActivityForResult(callIntent, 1);

                    }

                } else {

                    // Codes containing '$' have their first character dropped before dialling
                    if (listItem.get(position).get("ussd").indexOf('$') != -1) {

                        PackageManager pm = getActivity().getPackageManager();
                        int hasPerm = pm.checkPermission(Manifest.permission.CALL_PHONE, getActivity().getPackageName());
                        if (hasPerm == PackageManager.PERMISSION_GRANTED) {

                            String ussdCode = listItem.get(position).get("ussd");
                            String hash = Uri.encode("#");
                            // substring(1) removes the first character wherever the '$' appears.
                            // For example, "$123" becomes "%23123%23", while "1$23" would lose its
                            // leading "1" and keep the '$'.
                            ussdCode = hash + ussdCode.substring(1) + hash;

                            Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + ussdCode));
                            startActivityForResult(callIntent, 1);

                        }

                    } else if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {

                        // Neither '*' nor '$' is present, so the code is dialled unchanged with a
                        // plain startActivity.
                        String tel = listItem.get(position).get("ussd");
                        Intent callIntent = new Intent(Intent.ACTION_CALL);
                        callIntent.setData(Uri.parse("tel:" + tel));
                        startActivity(callIntent);

                    }

                }
            }
        });

        // A null listener means Cancel only closes the confirmation dialog.
        adb.setNegativeButton("Annuler", null);
        adb.show();

    }

    @Override
    public void onClick(final View v) {

        // Only the row buttons created in getView register this listener, so btn_activation is the
        // only id expected here.
        switch (v.getId()) {

            case R.id.btn_activation:

                // The same permission check as the dialog button. Without CALL_PHONE it asks for
                // it and shows no confirmation.
                if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {

                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CALL_PHONE}, MPSParameters.RequestPermissionCodeTelephone);

                } else {

                    AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());

                    adb.setTitle("Activation");
                    // The position comes back from the tag that getView set, then is unboxed from
                    // Integer. The positive button reads the tag again on each access through the
                    // final v.
                    adb.setMessage("Etes-vous sûr de vouloir activer " + this.listItem.get((int) v.getTag()).get("nom") + " ?");
                    adb.setIcon(R.drawable.btn_check_on_focused_holo_dark);

                    adb.setPositiveButton("Activer", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            Bundle bundle = new Bundle();
                            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "orange_forfait_internet");
                            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, listItem.get((int) v.getTag()).get("nom"));
                            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Button");

                            Analytics.getFirebaseAnalytics().logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                            Analytics.getFirebaseAnalytics().setAnalyticsCollectionEnabled(true);

                            // The same dialling rules as activationForfait: a code with '*' is
                            // wrapped in encoded '#', a code with '$' loses its first character
                            // and is then wrapped, and any other code is dialled as is.
                            if (listItem.get((int) v.getTag()).get("ussd").indexOf('*') != -1) {

                                PackageManager pm = getActivity().getPackageManager();
                                int hasPerm = pm.checkPermission(Manifest.permission.CALL_PHONE, getActivity().getPackageName());
                                if (hasPerm == PackageManager.PERMISSION_GRANTED) {

                                    String ussdCode = listItem.get((int) v.getTag()).get("ussd");
                                    String hash = Uri.encode("#");
                                    ussdCode = hash + ussdCode + hash;

                                    Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + ussdCode));
                                    startActivityForResult(callIntent, 1);

                                }

                            } else {

                                if (listItem.get((int) v.getTag()).get("ussd").indexOf('$') != -1) {

                                    PackageManager pm = getActivity().getPackageManager();
                                    int hasPerm = pm.checkPermission(Manifest.permission.CALL_PHONE, getActivity().getPackageName());
                                    if (hasPerm == PackageManager.PERMISSION_GRANTED) {

                                        String ussdCode = listItem.get((int) v.getTag()).get("ussd");
                                        String hash = Uri.encode("#");
                                        ussdCode = hash + ussdCode.substring(1) + hash;

                                        Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + ussdCode));
                                        startActivityForResult(callIntent, 1);

                                    }

                                } else if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {

                                    String tel = listItem.get((int) v.getTag()).get("ussd");
                                    Intent callIntent = new Intent(Intent.ACTION_CALL);
                                    callIntent.setData(Uri.parse("tel:" + tel));
                                    startActivity(callIntent);

                                }

                            }
                        }
                    });

                    adb.setNegativeButton("Annuler", null);
                    adb.show();

                }

                break;

            default:
                break;
        }
    }

}
