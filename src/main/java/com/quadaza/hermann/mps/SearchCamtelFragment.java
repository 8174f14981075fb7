/*
 * Shows the Camtel plans that match the search text and lets the user read or activate one.
 * onCreateView opens CamtelDAO and loads the plans if the table is empty. It then queries with the
 * "text" argument and copies each Forfait into a map in listItemCamtel, whose index equals the row
 * position. That position links getView, which decides whether to show the activation button; the
 * row click, which opens FragmentDialog; and onClick, which confirms and dials the plan's ussd
 * value. The DAO is opened in onCreateView and closed in onDestroyView.
 */
package com.quadaza.hermann.mps;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.quadaza.hermann.bdCamtel.CamtelDAO;
import com.quadaza.hermann.fragment.FragmentDialog;
import com.quadaza.hermann.to.Forfait;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SearchCamtelFragment extends Fragment implements View.OnClickListener
{

    /**
     * Opened in onCreateView and closed in onDestroyView, so it is usable only between those two
     * calls.
     */
    private CamtelDAO forfaitDAO;
    private final String[] choice = {"Présentation","Codes d'activation","Prix"};
    /**
     * One map per matched plan, with keys nom, prix, code, ussd and presentation; index i holds
     * the plan shown at list position i.
     */
    ArrayList<HashMap<String, String>> listItemCamtel;
    /**
     * Must equal the key SearchActivity uses when it builds the arguments bundle.
     */
    private final String SEARCH = "text";
    private ListView mListSearchCamtel = null;
    private TextView textResultat = null;
    private Context context = getActivity();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final View view = inflater.inflate(R.layout.fragment_camtel_search, container, false);

        textResultat = (TextView) view.findViewById(R.id.textSearchCamtel);
        mListSearchCamtel = (ListView) view.findViewById(R.id.listview_camtel_search);
        //lancement de la recherche
        forfaitDAO = new CamtelDAO(getActivity());
        forfaitDAO.Open();
        // The search can come before any operator screen: load the plans when the table is empty.
        if (forfaitDAO.GetAll().size() <= 0) {
            forfaitDAO.loadForfaits(getActivity().getApplicationContext());
        }
        // The arguments bundle comes from SearchActivity.displayView; a fragment created without
        // it gets null from getArguments() and throws here.
        String texte = getArguments().getString(SEARCH);
        List<Forfait> valuesCamtel = forfaitDAO.getListForfaits(texte);
        listItemCamtel = new ArrayList<HashMap<String, String>>();
        HashMap<String, String> mapCamtel;
        for (int i = 0; i < valuesCamtel.size(); i++)
        {
            mapCamtel = new HashMap<String, String>();
            mapCamtel.put("nom", valuesCamtel.get(i).getNom());
            mapCamtel.put("prix", valuesCamtel.get(i).getPrix());
            mapCamtel.put("code", valuesCamtel.get(i).getCode());
            mapCamtel.put("ussd", valuesCamtel.get(i).getUssd());
            mapCamtel.put("presentation", valuesCamtel.get(i).getPresentation());

            listItemCamtel.add(mapCamtel);
        }
        // An empty result only sets the no-result text and leaves the list without an adapter.
        if (listItemCamtel.size() > 0)
        {
           textResultat.setText("Nombre de résultat(s) : " + listItemCamtel.size());
            // on remplit la liste à partir de l'ArrayList
            String[] listCamtel = new String[listItemCamtel.size()];
            // Titles are taken in the same order as listItemCamtel, so adapter positions and map
            // indexes line up.
            for (int i=0; i < listItemCamtel.size(); i++)
                listCamtel[i] = listItemCamtel.get(i).get("nom").toString();
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity().getBaseContext(), R.layout.target_item,
                    R.id.item_title, listCamtel){
                // Rows use target_item with the plan name in item_title. The activation button
                // shows only for plans with a non-empty ussd value, which must not be null or
                // length() throws.
                @Override
                public View getView(final int position, View convertView, ViewGroup parent) {

                    View row = super.getView(position, convertView, parent);

                    final View activation = row.findViewById(R.id.btn_activation);
                    if(listItemCamtel.get(position).get("ussd").length() > 0)
                    {
                        activation.setVisibility(View.VISIBLE);
                        activation.setTag(position);
                        activation.setOnClickListener(SearchCamtelFragment.this);
                    }else
                    {
                        activation.setVisibility(View.GONE);
                    }
                    // The tag and listener are set on every row, so a recycled row view always
                    // carries its current position for onClick.
                    activation.setTag(position);
                    activation.setOnClickListener(SearchCamtelFragment.this);

                    return row;
                }
            };
            mListSearchCamtel.setAdapter(adapter);
            mListSearchCamtel.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> parent, View view , int position, long id)
                {
                    // The name comes from the adapter, while the price, presentation and code come
                    // from listItemCamtel at the same position; all four go to
                    // FragmentDialog.newInstance.
                    String titre = (String) parent.getItemAtPosition(position);
                    String presentation = listItemCamtel.get(position).get("presentation");
                    String code = listItemCamtel.get(position).get("code");
                    String prix = listItemCamtel.get(position).get("prix");
                    Bundle bundles = new Bundle();
                    bundles.putString("titre", titre);
                    bundles.putString("presentation", presentation);
                    bundles.putString("code", code);
                    bundles.putString("prix", prix);

                    FragmentDialog myDialog = FragmentDialog.newInstance(titre,prix,
                            presentation,code);
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    // Affichage en tant qu'élément de l'activité
                    myDialog.show(transaction, "Transition");
                }
            });
        }else
        {
            textResultat.setText("Aucun résultat pour votre recherche");
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        // Closes the DAO opened in onCreateView each time the view is torn down.
        forfaitDAO.close();
        super.onDestroyView();
    }

    @Override
    public void onClick(final View v) {

        switch (v.getId())
        {
            // Only activation buttons reach here; their tag is the row position set in getView,
            // used to look up the plan.
            case R.id.btn_activation:

                AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
                adb.setTitle("Activation");
                adb.setMessage("Etes-vous sûr de vouloir activer " + listItemCamtel.get((Integer)v.getTag()).get("nom") + " ?");
                adb.setIcon(R.drawable.btn_check_on_focused_holo_dark);
                // The user must confirm first; "Annuler" has no listener and just dismisses the
                // dialog.
                adb.setPositiveButton("Activer", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // A value containing '*' is treated as a USSD code and dialed only when
                        // CALL_PHONE is granted; without the permission, nothing happens.
                        if(listItemCamtel.get((Integer)v.getTag()).get("ussd").indexOf('*') != -1)
                        {
                            PackageManager pm = getActivity().getPackageManager();
                            int hasPerm = pm.checkPermission(Manifest.permission.CALL_PHONE, getActivity().getPackageName());
                            if (hasPerm == PackageManager.PERMISSION_GRANTED)
                            {
                                String code = listItemCamtel.get((Integer) v.getTag()).get("ussd");
                                // '#' is encoded because a raw '#' in a tel: URI would start a
                                // fragment and be cut off; for a value like *123, the URI becomes
                                // tel:*123%23.
                                String encodedHash = Uri.encode("#");
                                String ussd = code + encodedHash;
                                startActivityForResult(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + ussd)), 1);
                            }
                        }else if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED)
                        {
                            // A value with no '*' is dialed as a plain phone number with
                            // ACTION_CALL, when CALL_PHONE is granted.
                            String tel = listItemCamtel.get((Integer) v.getTag()).get("ussd");
                            Intent callIntent = new Intent(Intent.ACTION_CALL);
                            callIntent.setData(Uri.parse("tel:" + tel));
                            startActivity(callIntent);
                        }
                    }
                });
                adb.setNegativeButton("Annuler", null);
                adb.show();
                break;
            default:
                break;
        }
    }
}
