/*
 * Shows the plans that OrangeDAO returns for the id passed in the launching intent, titled by the
 * intent's "titre" extra. onCreate copies each Forfait into a string map in listItem and lists
 * only the names. Tapping a row opens a FragmentDialog with that plan's details. Tapping a row's
 * activation button asks for confirmation and then dials the plan's ussd value through
 * ACTION_CALL. listItem is shared by the adapter, the row listener and onClick, which all index it
 * by list position.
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

import com.quadaza.hermann.bdOrange.OrangeDAO;
import com.quadaza.hermann.fragment.FragmentDialog;
import com.quadaza.hermann.to.Forfait;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ListActivityOrange extends AppCompatActivity implements View.OnClickListener {
    private OrangeDAO forfaitDAO;
    private ListView list;
    /**
     * Holds one map per plan, keyed "nom", "prix", "code", "ussd" and "presentation". It stays
     * null when the DAO returns no plans.
     */
    ArrayList<HashMap<String, String>> listItem;
    final Context context = this;
    private int numero;
    private String titre;
    private Toolbar mToolbar;
    /**
     * Extra key whose presence decides whether numero and titre are read from the intent.
     */
    private final String NUMBER = "orange";
    private final String[] choice = new String[]{"Présentation", "Codes d'activation","Prix"};



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_activity_orange);

        mToolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        list = (ListView) findViewById(R.id.listview_orange);
        forfaitDAO = new OrangeDAO(this);
        // The DAO is opened here and closed in onDestroy.
        forfaitDAO.Open();
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            if (bundle.containsKey(NUMBER)) {
                // The id arrives as a long extra and is narrowed to int for the DAO. Without the
                // key, numero stays 0 and titre stays null, and the query runs with 0.
                numero = (int) getIntent().getLongExtra(NUMBER, 0);
                titre = getIntent().getStringExtra("titre");
            }
        }
        getSupportActionBar().setTitle(titre);
        List<Forfait> values = forfaitDAO.getForfaits(numero);
        // With an empty result no adapter or listener is installed, so the list stays blank.
        if (values.size() > 0) {
            listItem = new ArrayList<>();
            for (int i = 0; (i < values.size()); i++) {
                HashMap<String, String> map = new HashMap<>();
                map.put("nom", values.get(i).getNom());
                map.put("prix", values.get(i).getPrix());
                map.put("code", values.get(i).getCode());
                map.put("ussd", values.get(i).getUssd());
                map.put("presentation", values.get(i).getPresentation());
                listItem.add(map);
            }
            // listF is filled in the same order as listItem, so an adapter position is also an
            // index into listItem.
            String[] listF = new String[listItem.size()];
            for (int i = 0; i < listItem.size(); i++)
                listF[i] = listItem.get(i).get("nom").toString();
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                    getBaseContext(),
                    R.layout.target_item,
                    R.id.item_title,
                    listF)
            {
                public View getView(final int position, View convertView, ViewGroup parent) {
                    View row = super.getView(position, convertView,
                            parent);

                    // The activation button is only shown for plans that have a code to dial
                    View activation = row.findViewById(R.id.btn_activation);
                    if(listItem.get(position).get("ussd").length() > 0) {
                        activation.setVisibility(View.VISIBLE);
                        // The row position is stored as the button's tag. onClick has only the
                        // clicked view, so it uses this tag to find the plan.
                        activation.setTag(position);
                        activation.setOnClickListener(ListActivityOrange.this);
                    }
                    else
                        activation.setVisibility(View.GONE);

                    return row;
                }
            };

            list.setAdapter(adapter);
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> a, View v, int position, long id) {
                    // The adapter's item is the plan name, so the dialog title equals the "nom"
                    // entry for that position.
                    String titre = (String) a.getItemAtPosition(position);
                    String presentation = listItem.get(position).get("presentation");
                    String code = listItem.get(position).get("code");
                    String prix = listItem.get(position).get("prix");

                    Bundle bundles = new Bundle();
                    bundles.putString("titre", titre);
                    bundles.putString("presentation", presentation);
                    bundles.putString("code", code);
                    bundles.putString("prix", prix);

                    FragmentDialog myDialog = FragmentDialog.newInstance(titre, prix, presentation, code);
                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    myDialog.show(transaction, "Transition");
                }
            });
        }

    }

    @Override
    protected void onDestroy() {
        // Releases the DAO opened in onCreate before the activity is torn down.
        forfaitDAO.close();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_list_activity_orange, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onClick(final View v)
    {
        // Only the activation button is handled. Views with any other id fall through the switch
        // and do nothing.
        switch (v.getId())
        {
            case R.id.btn_activation:
                final AlertDialog.Builder adb = new AlertDialog.Builder(this);
                adb.setTitle("Activation");
                // The tag set in getView is unboxed back to the row index to name the plan in the
                // prompt.
                adb.setMessage("Etes-vous sûr de vouloir activer "+listItem.get((int) v.getTag()).get("nom") + " ?");
                adb.setIcon(R.drawable.btn_check_on_focused_holo_dark);
                adb.setPositiveButton("Activer", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    // USSD codes are wrapped in an encoded '#'; a leading '$' is dropped before dialing
                    if(listItem.get((int) v.getTag()).get("ussd").indexOf('*') != -1 ){
                        final PackageManager pm = context.getPackageManager();
                        // If CALL_PHONE is not granted to this package, the dialog closes and
                        // nothing is dialed.
                        if (pm.checkPermission(Manifest.permission.CALL_PHONE, context.getPackageName()) == PackageManager.PERMISSION_GRANTED) {
                            String code = listItem.get((int) v.getTag()).get("ussd");
                            String hash = Uri.encode("#");
                            String ussd = hash + code + hash;

                            startActivityForResult(
                                    new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + ussd)), 1);
                        }
                    }
                    else if(listItem.get((int) v.getTag()).get("ussd").indexOf('$') != -1){
                        final PackageManager pm = context.getPackageManager();
                        if (pm.checkPermission(Manifest.permission.CALL_PHONE, context.getPackageName()) == PackageManager.PERMISSION_GRANTED) {
                            String code = listItem.get((int) v.getTag()).get("ussd");
                            String hash = Uri.encode("#");
                            // substring(1) removes the first character whatever it is. For
                            // example, "$1234" becomes "%231234%23", a '#'-wrapped code without
                            // the '$'.
                            String ussd = hash + code.substring(1) + hash;

                            startActivityForResult(
                                    new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + ussd)), 1);
                        }
                    }
                    else if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED){
                        String tel = listItem.get((int) v.getTag()).get("ussd");
                        Intent callIntent = new Intent(Intent.ACTION_CALL);
                        callIntent.setData(Uri.parse("tel:" + tel));
                        startActivity(callIntent);
                    }
                    }
                });

                // A null listener makes "Annuler" only dismiss the dialog.
                adb.setNegativeButton("Annuler", null);
                adb.show();
                break;
        }
    }
}
