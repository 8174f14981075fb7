/*
 * Shows the rows that forfaitDAO.getForfaits returns for numero, and lets the user read a row's
 * details or dial its "ussd" value. onCreateView opens the DAO and copies each Forfait into a
 * string map in listItem. It feeds the names to an ArrayAdapter whose rows show an activation
 * button when "ussd" is non-empty. Tapping a row opens a dialog with a three-header expandable
 * list, and the activation buttons in the rows and in that dialog both go through a CALL_PHONE
 * check and then a confirmation dialog that logs an analytics event and places the call. listItem
 * is indexed by list position, so it must stay aligned with the adapter's names.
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

public class GestionCompte extends Fragment implements View.OnClickListener {

    /**
     * Opened in onCreateView and closed in onDestroyView, so it is usable only while the view
     * exists.
     */
    private NexttelDAO forfaitDAO;

    private ListView list;

    /**
     * Holds one map per Forfait with the keys nom, prix, code, ussd and presentation; index i
     * matches ListView position i. It is only filled when the query returns at least one row.
     */
    ArrayList<HashMap<String, String>> listItem;
    private final String NUMBER = "nexttel";
    /**
     * Passed unchanged to getForfaits to select which rows this screen lists.
     */
    private int numero = 4;

    private String titre;
    /**
     * The order matters, because onItemClick pairs index 0 with the presentation, 1 with the code
     * and 2 with the price.
     */
    private final String[] titleExpandable = new String[]{
            "Présentation", "Codes d'activation", "Prix"};


    /**
     * These dialog fields are reassigned on every item click, so they always refer to the most
     * recently opened dialog.
     */
    ExpandableListView expListView;
    ExpandableListNexttelAdapter listAdapter;
    List<String> listDataHeader;
    HashMap<String, List<String>> listDataChild;
    Button activation_forfait;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {


        View rootView = inflater.inflate(R.layout.activity_list_activity_nexttel, container,
                false);

        // Rebuilt on each view creation so that repeated onCreateView calls do not append
        // duplicate headers.
        listDataHeader = new ArrayList<String>();


        for (int i = 0; i < titleExpandable.length; i++) {
            listDataHeader.add(titleExpandable[i]);
        }


        list = (ListView) rootView.findViewById(R.id.listview_nexttel);

        //recuperation des details du forfait

        forfaitDAO = new NexttelDAO(getActivity().getApplicationContext());
        // Open must run before getForfaits, since the query goes through this DAO.
        forfaitDAO.Open();

        // Interrogation de la table Forfait

        final List<Forfait> values = forfaitDAO.getForfaits(numero);

        // With an empty result, no adapter or listeners are installed and the inflated view is
        // returned with an empty list.
        if (values.size() > 0) {

            listItem = new ArrayList<HashMap<String, String>>();


            for (int i = 0; i < values.size(); i++) {
                final HashMap<String, String> map = new HashMap<String, String>();

                map.put("nom", values.get(i).getNom());
                map.put("prix", values.get(i).getPrix());
                map.put("code", values.get(i).getCode());
                map.put("ussd", values.get(i).getUssd());
                map.put("presentation", values.get(i).getPresentation());

                listItem.add(map);
            }

            // A parallel array of names in listItem order, so adapter position i names the same
            // forfait as listItem.get(i).
            String[] listNames = new String[listItem.size()];


            for (int i = 0; i < listItem.size(); i++) {
                listNames[i] = listItem.get(i).get("nom").toString();
            }

            final ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity()
                    .getBaseContext(), R.layout.target_item, R.id.item_title, listNames) {
                // Lets ArrayAdapter bind the title text into item_title, then adjusts the row's
                // activation button for that position.
                public View getView(final int position, View convertView, ViewGroup parent) {
                    View row = super.getView(position, convertView, parent);

                    View button = row.findViewById(R.id.btn_activation);

                    // A row gets a visible button only when its ussd string is non-empty; for
                    // example, an empty ussd hides the button with GONE so it takes no space.
                    if (listItem.get(position).get("ussd").length() > 0) {
                        button.setVisibility(View.VISIBLE);
                        // The position is stored as the tag so that the shared onClick can find
                        // the row's map, e.g. tag 2 selects listItem.get(2).
                        button.setTag(position);
                        button.setOnClickListener(GestionCompte.this);
                    } else {
                        button.setVisibility(View.GONE);
                    }
                    button.setTag(position);
                    button.setOnClickListener(GestionCompte.this);

                    return row;
                }
            };

            list.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {

                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                    // The first child's top edge is negative when that row is partly scrolled off
                    // screen, and it falls back to 0 when the list has no children yet.
                    int topRowVerticalPosition =
                            (list == null || list.getChildCount() == 0) ?
                                    0 : list.getChildAt(0).getTop();

                    // Swipe-to-refresh is enabled only when item 0 is fully at the top. For
                    // example, if item 0 is scrolled up by 10 pixels its top is -10, refresh stays
                    // disabled, and a downward drag scrolls the list instead.
                    NexttelActivity.swipeRefreshLayout.setEnabled(firstVisibleItem == 0 && topRowVerticalPosition >= 0);
                }
            });

            list.setAdapter(adapter);

            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                public void onItemClick(AdapterView<?> a, View v, final int position, long id) {
                    // On recupere l'item clique
                    final String titre = (String) a.getItemAtPosition(position);
                    String presentation = listItem.get(position).get("presentation");
                    String code = listItem.get(position).get("code");
                    String prix = listItem.get(position).get("prix");
                    Bundle bundle = new Bundle();
                    // The row click is logged with content type "Item", while a confirmed
                    // activation logs the same ITEM_ID with "Button".
                    bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "nexttel_gestion_compte");
                    bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, titre);
                    bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Item");

                    Analytics.getFirebaseAnalytics().logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                    Analytics.getFirebaseAnalytics().setAnalyticsCollectionEnabled(true);

                    // Each header gets a one-element child list holding the matching value from
                    // the clicked row.
                    List<String> listPresentation = new ArrayList<String>();
                    listPresentation.add(presentation);

                    List<String> listCode = new ArrayList<String>();
                    listCode.add(code);

                    List<String> listPrix = new ArrayList<String>();
                    listPrix.add(prix);


                    final Dialog dialog = new Dialog(getActivity());
                    dialog.setContentView(R.layout.dialog_nexttel);
                    dialog.setTitle(titre);

                    // The lookup goes through the dialog, so setContentView must run before it or
                    // the view would not be found.
                    expListView = (ExpandableListView) dialog.findViewById(R.id.lvExp);

                    // preparing list data

                    listDataChild = new HashMap<String, List<String>>();

                    // Adding child data
                    listDataChild.put(listDataHeader.get(0), listPresentation); // Header, Child data
                    listDataChild.put(listDataHeader.get(1), listCode);
                    listDataChild.put(listDataHeader.get(2), listPrix);


                    // A new adapter is built for each click from the shared headers and the
                    // freshly built child map.
                    listAdapter = new ExpandableListNexttelAdapter(getActivity(), listDataHeader, listDataChild);

                    // setting list adapter
                    expListView.setAdapter(listAdapter);

                    // The dialog's activation button is made visible only under the same non-empty
                    // ussd rule as the row button.
                    if (listItem.get(position).get("ussd").length() > 0) {
                        activation_forfait = (Button) dialog.findViewById(R.id.activation_nexttel);
                        activation_forfait.setVisibility(View.VISIBLE);
                        activation_forfait.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View view) {

                                // A permission request is made when CALL_PHONE is not granted;
                                // otherwise the confirmation dialog opens directly.
                                if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                                    // After the request, the handler returns without activating,
                                    // so the user has to tap again once the permission is granted.
                                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CALL_PHONE}, MPSParameters.RequestPermissionCodeTelephone);
                                } else {
                                    // The position captured by the item click decides which
                                    // forfait is activated.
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
        // Releases the DAO opened in onCreateView before the view is torn down.
        forfaitDAO.close();
        super.onDestroyView();
    }


    /**
     * Activation du forfait sélectionné
     *
     * @param position position du forfait
     */
    private void activationForfait(final int position) {


        // Builds a confirmation dialog. Its positive button logs the event and dials, and the
        // negative button has a null listener, so it only dismisses.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle("Activation");
        builder.setMessage("Etes-vous sûr de vouloir activer "
                + listItem.get(position).get("nom") + " ?");

        builder.setIcon(R.drawable.btn_check_on_focused_holo_dark);

        builder.setPositiveButton("Activer",
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        Bundle bundle = new Bundle();
                        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "nexttel_gestion_compte");
                        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, listItem.get(position).get("nom"));
                        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Button");

                        Analytics.getFirebaseAnalytics().logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                        Analytics.getFirebaseAnalytics().setAnalyticsCollectionEnabled(true);

                        // A "ussd" value containing '*' is treated as a USSD code and dialled with
                        // a trailing "#"; any other value is dialled as a plain phone number. Both
                        // need CALL_PHONE to be granted.
                        if (listItem.get(position).get("ussd").indexOf('*') != -1) {
                            // The permission is checked again when the user confirms; if it is not
                            // granted at that moment, nothing is dialled and the dialog just
                            // closes.
                            PackageManager pm = getActivity().getPackageManager();

                            if (pm.checkPermission(Manifest.permission.CALL_PHONE,
                                    getActivity().getPackageName()) == PackageManager.PERMISSION_GRANTED) {

                                String code = listItem.get(position).get("ussd");
                                // '#' has to be percent-encoded as "%23", because a raw '#' in a
                                // tel: URI would start a fragment and be dropped. For example,
                                // "*123" becomes "tel:*123%23".
                                String encodedHash = Uri.encode("#");
                                code = code + encodedHash;
                                // ACTION_CALL dials directly instead of opening the dialer, which
                                // is why CALL_PHONE is required.
                                startActivityForResult(new Intent(Intent.ACTION_CALL,
                                        Uri.parse("tel:" + code)), 1);
                            }
                        } else if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                            // A value without '*' is dialled unchanged as a phone number, with no
                            // trailing '#'.
                            final String tel = listItem.get(position).get("ussd");

                            Intent callIntent = new Intent(Intent.ACTION_CALL);
                            callIntent.setData(Uri.parse("tel:"
                                    + tel));
                            startActivity(callIntent);
                        }

                    }
                });

        builder.setNegativeButton("Annuler", null);
        builder.show();
    }

    @Override
    public void onClick(final View v) {

        // Handles only the row activation buttons registered in getView; any other id does
        // nothing.
        switch (v.getId()) {

            case R.id.btn_activation:

                // The same permission gate as the dialog's activation button: request the
                // permission if it is missing, otherwise confirm.
                if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CALL_PHONE}, MPSParameters.RequestPermissionCodeTelephone);
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                    builder.setTitle("Activation");
                    builder.setMessage("Etes-vous sûr de vouloir activer "
                            + listItem.get((Integer) v.getTag()).get("nom") + " ?");

                    builder.setIcon(R.drawable.btn_check_on_focused_holo_dark);

                    builder.setPositiveButton("Activer",
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    Bundle bundle = new Bundle();
                                    bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "nexttel_gestion_compte");
                                    bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, listItem.get((Integer) v.getTag()).get("nom"));
                                    bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Button");

                                    Analytics.getFirebaseAnalytics().logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                                    Analytics.getFirebaseAnalytics().setAnalyticsCollectionEnabled(true);

                                    // Uses the same USSD-or-phone-number branching as
                                    // activationForfait, with the position taken from the view
                                    // tag.
                                    if (listItem.get((Integer) v.getTag()).get("ussd").indexOf('*') != -1) {
                                        PackageManager pm = getActivity().getPackageManager();

                                        if (pm.checkPermission(Manifest.permission.CALL_PHONE,
                                                getActivity().getPackageName()) == PackageManager.PERMISSION_GRANTED) {

                                            String code = listItem.get((Integer) v.getTag()).get("ussd");
                                            String encodedHash = Uri.encode("#");
                                            code = code + encodedHash;
                                            startActivityForResult(new Intent(Intent.ACTION_CALL,
                                                    Uri.parse("tel:" + code)), 1);
                                        }
                                    } else if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                                        final String tel = listItem.get((Integer) v.getTag()).get("ussd");

                                        Intent callIntent = new Intent(Intent.ACTION_CALL);
                                        callIntent.setData(Uri.parse("tel:"
                                                + tel));
                                        startActivity(callIntent);
                                    }

                                }
                            });

                    builder.setNegativeButton("Annuler", null);
                    builder.show();
                    // When the permission had to be requested, control skips this break and leaves
                    // through the default case instead.
                    break;
                }
            default:
                break;
        }

    }
}
