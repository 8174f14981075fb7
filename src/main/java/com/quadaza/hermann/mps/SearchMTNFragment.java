/*
 * Shows the MTN plans that match the search text and lets the user open one or activate it.
 * onCreateView opens MtnDAO, fills it from the bundled plans if empty, and runs getListForfaits on
 * the "text" argument. Each ForfaitMTN, including its details, is copied into a map in
 * listItemMTN. A row's position is the shared index: getView uses it to show or hide the
 * activation button, a row click passes that plan to FragmentDialogMTN, and onClick reads it back
 * from the button's tag to dial the ussd value. The DAO lives from onCreateView to onDestroyView.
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

import com.quadaza.hermann.bdMtn.MtnDAO;
import com.quadaza.hermann.fragment.FragmentDialogMTN;
import com.quadaza.hermann.to.ForfaitMTN;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SearchMTNFragment extends Fragment implements View.OnClickListener
{
    /**
     * Has to match the key that SearchActivity writes the query under.
     */
    private final String SEARCH = "text";
    private final String[] choice = {"Détails", "Codes-courts", "Prix"};
    /**
     * Valid only between the Open in onCreateView and the close in onDestroyView.
     */
    private MtnDAO forfaitDAO;
    /**
     * One map per matched plan, with keys nom, prix, code, ussd, presentation and details, in the
     * same order as the list rows.
     */
    ArrayList<HashMap<String, String>> listItemMTN;
    private ListView mListSearchMTN = null;
    private TextView textResultat = null;
    private Context context = getActivity();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final View view = inflater.inflate(R.layout.fragment_mtn_search, container, false);

        textResultat = (TextView) view.findViewById(R.id.textSearchMTN);
        mListSearchMTN = (ListView) view.findViewById(R.id.listview_mtn_search);
        //lancement de la recherche
        forfaitDAO = new MtnDAO(getActivity());
        forfaitDAO.Open();
        // The search can come before any operator screen: load the plans when the table is empty.
        if (forfaitDAO.GetAll().size() <= 0) {
            forfaitDAO.loadForfaits(getActivity().getApplicationContext());
        }
        // getArguments() is null unless the fragment was built by SearchActivity.displayView, in
        // which case this line throws.
        String texte = getArguments().getString(SEARCH);
        List<ForfaitMTN> valuesMTN = forfaitDAO.getListForfaits(texte);
        listItemMTN = new ArrayList<HashMap<String, String>>();
        HashMap<String, String> mapMTN;
        for (int i = 0; i < valuesMTN.size(); i++)
        {
            mapMTN = new HashMap<String, String>();
            mapMTN.put("nom", valuesMTN.get(i).getNom());
            mapMTN.put("prix", valuesMTN.get(i).getPrix());
            mapMTN.put("code", valuesMTN.get(i).getCode());
            mapMTN.put("ussd", valuesMTN.get(i).getUssd());
            mapMTN.put("presentation", valuesMTN.get(i).getPresentation());
            mapMTN.put("details", valuesMTN.get(i).getDetails());

            listItemMTN.add(mapMTN);
        }
        // With no match, only the no-result text is shown and no adapter is set on the list.
        if (listItemMTN.size() > 0)
        {
            textResultat.setText("Nombre de résultat(s) : " + listItemMTN.size());
            // on remplit la liste à partir de l'ArrayList
            String[] listMTN = new String[listItemMTN.size()];
            // Copying titles in listItemMTN order keeps each adapter position equal to its map
            // index.
            for (int i=0; i < listItemMTN.size(); i++)
                listMTN[i] = listItemMTN.get(i).get("nom").toString();
            // on remplit la liste à partir de l'ArrayList
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity().getBaseContext(), R.layout.target_item,
                    R.id.item_title, listMTN){
                // Each row is a target_item with the plan name in item_title. The activation
                // button is visible only when the ussd value is non-empty, and that value must not
                // be null or length() throws.
                @Override
                public View getView(final int position, View convertView, ViewGroup parent) {

                    View row = super.getView(position, convertView, parent);

                    final View activation = row.findViewById(R.id.btn_activation);

                    if(listItemMTN.get(position).get("ussd").length() > 0)
                    {
                        activation.setVisibility(View.VISIBLE);
                        activation.setTag(position);
                        activation.setOnClickListener(SearchMTNFragment.this);
                    }else
                    {
                        activation.setVisibility(View.GONE);
                    }

                    // The tag and listener are reassigned for every row, so a recycled view never
                    // keeps a stale position.
                    activation.setTag(position);
                    activation.setOnClickListener(SearchMTNFragment.this);

                    return row;
                }
            };
            mListSearchMTN.setAdapter(adapter);
            mListSearchMTN.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> parent, View view , int position, long id)
                {
                    // Unlike the Camtel screen, the details text is also sent, so
                    // FragmentDialogMTN receives five values: name, price, presentation, details
                    // and code.
                    String titre = (String) parent.getItemAtPosition(position);
                    String presentation = listItemMTN.get(position).get("presentation");
                    String details = listItemMTN.get(position).get("details");
                    String code = listItemMTN.get(position).get("code");
                    String prix = listItemMTN.get(position).get("prix");
                    Bundle bundles = new Bundle();
                    bundles.putString("titre", titre);
                    bundles.putString("presentation", presentation);
                    bundles.putString("details", details);
                    bundles.putString("code", code);
                    bundles.putString("prix", prix);

                    FragmentDialogMTN myDialog = FragmentDialogMTN.newInstance(titre,prix,
                            presentation,details, code);
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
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
        // Pairs with the Open in onCreateView and runs every time the view is destroyed.
        forfaitDAO.close();
        super.onDestroyView();
    }

    @Override
    public void onClick(final View v) {

        switch (v.getId())
        {
            // The tag, set in getView, is the row position and selects the plan in listItemMTN.
            case R.id.btn_activation:

                AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
                adb.setTitle("Activation");
                adb.setMessage("Etes-vous sûr de vouloir activer " + listItemMTN.get((Integer)v.getTag()).get("nom") + " ?");
                adb.setIcon(R.drawable.btn_check_on_focused_holo_dark);
                // Nothing is dialed until the user confirms; "Annuler" has a null listener and
                // just closes the dialog.
                adb.setPositiveButton("Activer", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // A '*' marks a USSD code, which is dialed only when the package holds
                        // CALL_PHONE; otherwise the click does nothing.
                        if(listItemMTN.get((Integer)v.getTag()).get("ussd").indexOf('*') != -1)
                        {
                            PackageManager pm = getActivity().getPackageManager();
                            int hasPerm = pm.checkPermission(Manifest.permission.CALL_PHONE, getActivity().getPackageName());
                            if (hasPerm == PackageManager.PERMISSION_GRANTED)
                            {
                                String code = listItemMTN.get((Integer) v.getTag()).get("ussd");
                                // The '#' is sent as %23 because an unencoded '#' would begin the
                                // URI fragment and be lost; a value like *123 becomes tel:*123%23.
                                String encodedHash = Uri.encode("#");
                                String ussd = code + encodedHash;
                                startActivityForResult(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + ussd)), 1);
                            }
                        }else if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED)
                        {
                            // Values with no '*' are called directly as phone numbers, when
                            // CALL_PHONE is granted.
                            String tel = listItemMTN.get((Integer) v.getTag()).get("ussd");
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
