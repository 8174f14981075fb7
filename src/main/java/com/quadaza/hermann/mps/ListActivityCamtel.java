/*
 * Lists the packages stored under one identifier and lets the user open their details or activate
 * them. onCreate opens the DAO, reads the identifier and title from the launching intent, loads
 * the packages and copies each into a HashMap in listItem. That list backs the adapter rows and
 * both click handlers, which look entries up by list position. Tapping a row opens a
 * FragmentDialog with title, price, presentation and code; the row's activation button asks for
 * confirmation and then places a call with the stored ussd value. The DAO opened in onCreate is
 * closed in onDestroy.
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

import com.quadaza.hermann.bdCamtel.CamtelDAO;
import com.quadaza.hermann.fragment.FragmentDialog;
import com.quadaza.hermann.to.Forfait;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Cette classe permet d'afficher la liste des forfaits Camtel
 */
public class ListActivityCamtel extends AppCompatActivity implements View.OnClickListener{

    /**
     * Holds the activity so the anonymous dialog listener in onClick can reach the package manager
     * and the permission check.
     */
    final Context context = this;

    /**
     * l'item liste
     */
    private ListView list;

    /**
     * la clé de l'extra contenant l'identifiant des forfaits Camtel
     */
    private final String NUMBER = "camtel";

    /**
     * choix des menus de cette activité
     */
    private final String [] choice = {"Présentation", "Codes d'activation & de résilitation", "Prix"};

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
    private CamtelDAO forfaitDAO;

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
        // The layout has to be set before any findViewById call below, or those lookups return
        // null.
        setContentView(R.layout.activity_list_activity_camtel);
        //votre ToolBar
        mToolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);

        // The toolbar is installed as the action bar first, so the getSupportActionBar calls that
        // follow act on it.
        setSupportActionBar(mToolbar);

        // Shows the Up arrow; its selection reaches onOptionsItemSelected, which passes it to the
        // superclass.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        list = (ListView) findViewById(R.id.listview_camtel);

        // Opened once before getForfaits is called and held for the activity's lifetime, until
        // onDestroy closes it.
        forfaitDAO = new CamtelDAO(this);
        forfaitDAO.Open();

        Bundle bundle = getIntent().getExtras();
        if (bundle != null && bundle.containsKey(NUMBER)) {
            // The identifier is sent as a long under NUMBER and narrowed to int. If the key is
            // absent, numero keeps its default 0 and the query below still runs with 0; a key
            // holding a non-long value also yields the default 0.
            numero = (int)getIntent().getLongExtra(NUMBER, 0);
            titre = getIntent().getStringExtra("titre");
        }
        // titre stays null when the intent had no identifier key, since the title is read only
        // inside that branch.
        getSupportActionBar().setTitle(titre);

        //on récupère la liste
        List<Forfait> values = forfaitDAO.getForfaits(numero);

        // With no rows, listItem stays null and neither the adapter nor the listeners are set, so
        // the list shows nothing.
        if(values.size() > 0) {
            listItem = new ArrayList<HashMap<String ,String>>();

            //On crée la liste d'items pour la boîte de dialogue
            for (int i = 0; i < values.size(); i++) {

                // Each package becomes a map keyed nom, prix, code, ussd and presentation;
                // getView, onItemClick and onClick read these same keys, so they must stay in
                // step.
                HashMap<String,String> map = new HashMap<String,String>();
                map.put("nom", values.get(i).getNom());
                map.put("prix", values.get(i).getPrix());
                map.put("code", values.get(i).getCode());
                map.put("ussd", values.get(i).getUssd());
                map.put("presentation", values.get(i).getPresentation());

                listItem.add(map);
            }

            // Only names go to the adapter, and listF[i] matches listItem.get(i), so one ListView
            // position indexes both; e.g. the third row, position 2, reads listItem.get(2).
            String[] listF = new String[listItem.size()];
            for (int i = 0; i < listItem.size(); i++) {
                listF[i] = listItem.get(i).get("nom").toString();
            }

            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getBaseContext(), R.layout.target_item, R.id.item_title, listF) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {

                    // super.getView inflates or recycles the row and sets item_title to
                    // listF[position].
                    View row = super.getView(position, convertView, parent);

                    View activation = row.findViewById(R.id.btn_activation);

                    // Rows are recycled, so visibility is set explicitly for every position: an
                    // empty ussd (length 0) hides the button and any non-empty value shows it.
                    if (listItem.get(position).get("ussd").length() > 0) {
                        activation.setVisibility(View.VISIBLE);
                        // The position is stored as an Integer tag so onClick can cast it back and
                        // find this row's map.
                        activation.setTag(position);
                        activation.setOnClickListener(ListActivityCamtel.this);
                    }
                    else
                        activation.setVisibility(View.GONE);

                    return row;
                }
            };

            list.setAdapter(adapter);
            //lorsque l'utilisateur clique sur un item de la liste, on appelle la boîte de dialogue
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    // The adapter item is the package name from listF; the other fields come from
                    // the map at the same position.
                    String titre = (String) adapterView.getItemAtPosition(position);
                    String presentation = listItem.get(position).get("presentation");
                    String code = listItem.get(position).get("code");
                    String prix = listItem.get(position).get("prix");

                    Bundle bundles = new Bundle();
                    bundles.putString("titre", titre);
                    bundles.putString("presentation",presentation);
                    bundles.putString("code", code);
                    bundles.putString("prix", prix);

                    // The dialog factory takes the values in the order title, price, presentation,
                    // code.
                    FragmentDialog myDialog = FragmentDialog.newInstance(titre,prix,presentation,code);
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
        // Closes the DAO opened in onCreate before the activity is torn down.
        forfaitDAO.close();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_list_activity_camtel, menu);

        // Returning true makes the inflated menu visible.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // No item is handled here; every selection, Up included, goes to the superclass unchanged.
        return super.onOptionsItemSelected(item);
    }

    /**
     * lorsque l'utilisateur clique sur un bouton
     * @param view le composant graphique
     */
    @Override
    public void onClick(final View view) {

        // Only the activation button is handled; any other id leaves the switch with no effect.
        switch (view.getId()){
            case R.id.btn_activation :

                AlertDialog.Builder adb = new AlertDialog.Builder(this);

                adb.setTitle("Activation");
                // The tag set in getView maps the button back to its package; a button tagged 2
                // names listItem.get(2)'s nom.
                adb.setMessage("Etes-vous sûr de vouloir activer " + listItem.get((Integer) view.getTag()).get("nom")+" ?");
                adb.setIcon(R.drawable.btn_check_on_focused_holo_dark);
                adb.setPositiveButton("Activer", new DialogInterface.OnClickListener() {

                    // A ussd value containing '*' is treated as a USSD code and gets a trailing
                    // '#'; any other value is dialled as stored. In both branches the call starts
                    // only when CALL_PHONE is granted; otherwise the dialog closes and nothing is
                    // dialled.
                    public void onClick(DialogInterface dialog, int which) {
                        String number;
                        //on vérifie si c'est un code USSD ou non
                        if (listItem.get((Integer) view.getTag()).get("ussd").indexOf('*') != -1){
                            // The grant is checked through the package manager against this app's
                            // own package name.
                            PackageManager pm = context.getPackageManager();
                            int hasPerm = pm.checkPermission(
                                    Manifest.permission.CALL_PHONE,
                                    context.getPackageName());
                            if (hasPerm == PackageManager.PERMISSION_GRANTED) {
                                number = listItem.get((Integer) view.getTag()).get("ussd");
                                // '#' is percent-encoded to %23 because a raw '#' in a tel: URI
                                // starts a fragment and would drop the symbol; e.g. a stored
                                // *100*1 is dialled as tel:*100*1%23.
                                String encodedHash = Uri.encode("#");
                                number = number+encodedHash;
                                // ACTION_CALL places the call directly instead of opening the
                                // dialler, with request code 1.
                                startActivityForResult(new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+number)), 1);
                            }
                        }else if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                            // A value without '*' is dialled exactly as stored, only when
                            // CALL_PHONE is granted.
                            number = listItem.get((Integer) view.getTag()).get("ussd");
                            Intent callIntent = new Intent(Intent.ACTION_CALL);
                            callIntent.setData(Uri.parse("tel:" + number));
                            startActivity(callIntent);
                        }
                    }
                });

                // A null listener means Annuler only dismisses the dialog.
                adb.setNegativeButton("Annuler", null);
                adb.show();
                break;
        }

    }

}
