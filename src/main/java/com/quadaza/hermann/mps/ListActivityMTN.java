/*
 * Shows the packages stored under one identifier in a list, with a detail dialog per row and an
 * activation button that dials the package's code. onCreate opens the DAO, reads the identifier
 * and title from the intent, fetches the packages and copies each into a HashMap in listItem,
 * including a details field. That list is shared by the adapter and both click handlers, which
 * index it by list position. A row tap opens FragmentDialogMTN with title, price, presentation,
 * details and code; the activation button asks for confirmation and then calls the stored ussd
 * value. onDestroy closes the DAO opened in onCreate.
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
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.quadaza.hermann.bdMtn.MtnDAO;
import com.quadaza.hermann.fragment.FragmentDialogMTN;
import com.quadaza.hermann.to.ForfaitMTN;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Cette classe permet d'afficher la liste des forfaits Mtn
 */
public class ListActivityMTN extends AppCompatActivity implements View.OnClickListener{

    /**
     * Holds the activity so the anonymous positive-button listener can call the package manager
     * and the permission check.
     */
    final Context context = this;

    /**
     * l'item liste
     */
    private ListView list;

    /**
     * la clé de l'extra contenant l'identifiant des forfaits Mtn
     */
    private final String NUMBER = "mtn";

    /**
     * la clé de l'extra contenant le titre
     */
    private final String TITRE = "titre";

    /**
     * choix des menus de cette activité
     */
    private final String [] choice = {"Détails", "Codes-courts", "Prix"};

    /**
     * l'identifiant reçu dans l'intent, servant à récupérer les forfaits
     */
    private int numero;

    /**
     * les données des forfaits affichés dans la liste
     */
    ArrayList<HashMap<String ,String>> listItem;

    /**
     * l'interface entre la base de données et l'activité
     */
    private MtnDAO forfaitDAO;

    /**
     * le titre affiché dans la toolbar
     */
    private String titre;

    /**
     * la toolbar
     */
    private Toolbar mToolbar;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls that follow, or they return null.
        setContentView(R.layout.activity_list_activity_mtn);

        //votre ToolBar
        mToolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);

        // Installing the toolbar first makes the later getSupportActionBar calls act on it.
        setSupportActionBar(mToolbar);

        // Adds the Up arrow; its selection goes to onOptionsItemSelected, which hands it to the
        // superclass.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        list = (ListView) findViewById(R.id.listview_mtn);

        // The DAO is opened before getForfaits runs and stays open until onDestroy closes it.
        forfaitDAO = new MtnDAO(this);
        forfaitDAO.Open();

        Bundle bundle = getIntent().getExtras();
        if (bundle != null && bundle.containsKey(NUMBER)) {
            // The identifier travels as a long under NUMBER and is cast to int. Without that key
            // numero stays 0 and the query below still runs with 0; a non-long value under the key
            // also gives the default 0.
            numero = (int)getIntent().getLongExtra(NUMBER, 0);
            // The title is read under the literal key rather than TITRE, and only when the
            // identifier key is present, so otherwise it stays null.
            titre = getIntent().getStringExtra("titre");
        }

        getSupportActionBar().setTitle(titre);

        //on récupère la liste
        List<ForfaitMTN> values = forfaitDAO.getForfaits(numero);

        // An empty result leaves listItem null and sets no adapter or listeners, so the list stays
        // blank.
        if(values.size() > 0) {
            listItem = new ArrayList<HashMap<String ,String>>();

            //On crée la liste d'items pour la boîte de dialogue
            for (int i = 0; i < values.size(); i++) {

                // One map per package, keyed nom, prix, code, ussd, presentation and details;
                // getView, onItemClick and onClick all read these keys, so a rename must be made
                // everywhere.
                HashMap<String,String> map = new HashMap<String,String>();
                map.put("nom", values.get(i).getNom());
                map.put("prix", values.get(i).getPrix());
                map.put("code", values.get(i).getCode());
                map.put("ussd", values.get(i).getUssd());
                map.put("presentation", values.get(i).getPresentation());
                map.put("details", values.get(i).getDetails());
                listItem.add(map);
            }

            // The adapter gets only names, and listF[i] corresponds to listItem.get(i); so row
            // position 4 reads listItem.get(4) in every handler.
            String[] listF = new String[listItem.size()];
            for (int i = 0; i < listItem.size(); i++) {
                listF[i] = listItem.get(i).get("nom").toString();
            }

            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getBaseContext(), R.layout.target_item, R.id.item_title, listF) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {

                    // super.getView inflates or reuses the row view and writes listF[position]
                    // into item_title.
                    View row = super.getView(position, convertView, parent);

                    View activation = row.findViewById(R.id.btn_activation);

                    // Recycled rows keep their old state, so visibility is decided again here: an
                    // empty ussd hides the button, any non-empty value shows it.
                    if (listItem.get(position).get("ussd").length() > 0) {
                        activation.setVisibility(View.VISIBLE);
                        activation.setTag(position);
                        activation.setOnClickListener(ListActivityMTN.this);
                    }
                    else
                        activation.setVisibility(View.GONE);

                    // The tag and listener are set again for every row, whether the button is
                    // shown or hidden, so a reused button always carries its current position.
                    activation.setTag(position);
                    activation.setOnClickListener(ListActivityMTN.this);


                    return row;
                }
            };

            list.setAdapter(adapter);
            //lorsque l'utilisateur clique sur un item de la liste, on appelle la boîte de dialogue
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    // The clicked item is the name from listF; the rest comes from the map at the
                    // same position.
                    String titre = (String) adapterView.getItemAtPosition(position);
                    String presentation = listItem.get(position).get("presentation");
                    String details = listItem.get(position).get("details");
                    String code = listItem.get(position).get("code");
                    String prix = listItem.get(position).get("prix");


                    Bundle bundles = new Bundle();
                    bundles.putString("titre", titre);
                    bundles.putString("presentation",presentation);
                    bundles.putString("details", details);
                    bundles.putString("code", code);
                    bundles.putString("prix", prix);

                    // The factory arguments run title, price, presentation, details, code; this
                    // order must match the factory's parameters.
                    FragmentDialogMTN myDialog = FragmentDialogMTN.newInstance(titre,prix,presentation,details,code);
                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    // show adds the dialog to the transaction and commits it under the tag
                    // Transition.
                    myDialog.show(transaction,"Transition");

                }
            });

        }
    }

    @Override
    protected void onDestroy() {
        // Closes the DAO opened in onCreate before the activity goes away.
        forfaitDAO.close();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_list_activity_mtn, menu);

        // Returning true displays the inflated menu.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Nothing is handled here; every item, including Up, goes to the superclass.
        return super.onOptionsItemSelected(item);
    }

    /**
     * lorsque l'utilisateur clique sur un bouton
     * @param view le composant graphique
     */
    @Override
    public void onClick(final View view) {

        // Only btn_activation is handled; clicks from other views leave the switch with nothing
        // done.
        switch (view.getId()){
            case R.id.btn_activation :

                AlertDialog.Builder adb = new AlertDialog.Builder(this);

                adb.setTitle("Activation");
                // The Integer tag from getView selects the package; a button tagged 0 asks about
                // listItem.get(0)'s nom.
                adb.setMessage("Etes-vous sûr de vouloir activer " + listItem.get((Integer) view.getTag()).get("nom")+" ?");
                adb.setIcon(R.drawable.btn_check_on_focused_holo_dark);
                adb.setPositiveButton("Activer", new DialogInterface.OnClickListener() {

                    // Values containing '*' are handled as USSD codes and get a trailing '#';
                    // others are dialled as stored. A call starts only with CALL_PHONE granted;
                    // otherwise the dialog closes silently.
                    public void onClick(DialogInterface dialog, int which) {
                        String number;
                        //on vérifie si c'est un code USSD ou non
                        if (listItem.get((Integer) view.getTag()).get("ussd").indexOf('*') != -1){
                            // Checks CALL_PHONE through the package manager for this app's package
                            // name.
                            PackageManager pm = context.getPackageManager();
                            int hasPerm = pm.checkPermission(
                                    Manifest.permission.CALL_PHONE,
                                    context.getPackageName());
                            if (hasPerm == PackageManager.PERMISSION_GRANTED) {
                                number = listItem.get((Integer) view.getTag()).get("ussd");
                                // '#' is encoded as %23 because inside a tel: URI a bare '#'
                                // starts the fragment and the symbol would be lost; a stored
                                // *200*3 becomes tel:*200*3%23.
                                String encodedHash = Uri.encode("#");
                                number = number+encodedHash;
                                // ACTION_CALL dials at once without showing the dialler, started
                                // with request code 1.
                                startActivityForResult(new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+number)), 1);
                            }
                        }else if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                            // A value without '*' is dialled as stored, only when CALL_PHONE is
                            // granted.
                            number = listItem.get((Integer) view.getTag()).get("ussd");
                            Intent callIntent = new Intent(Intent.ACTION_CALL);
                            callIntent.setData(Uri.parse("tel:" + number));
                            startActivity(callIntent);
                        }
                    }
                });

                // With a null listener Annuler simply dismisses the dialog.
                adb.setNegativeButton("Annuler", null);
                adb.show();
                break;
        }

    }

}
