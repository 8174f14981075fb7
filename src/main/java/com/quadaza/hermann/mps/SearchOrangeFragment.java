/*
 * Lists the Orange plans that match a search text and lets the user view a plan's details or dial
 * its activation code. onCreateView opens an OrangeDAO, loads it when it is empty, and converts
 * each matching Forfait into a string map stored in listItemOrange. It then binds the plan names
 * to the list. One row position indexes listItemOrange from the list rows, the item click handler
 * and the activation button's tag. onClick confirms with a dialog before starting a call intent,
 * and onDestroyView closes the DAO that onCreateView opened.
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

import com.quadaza.hermann.bdOrange.OrangeDAO;
import com.quadaza.hermann.fragment.FragmentDialog;
import com.quadaza.hermann.to.Forfait;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SearchOrangeFragment extends  Fragment  implements View.OnClickListener {
	
	private OrangeDAO forfaitDAO;
	/**
	 * One map per result, with the keys "nom", "prix", "code", "ussd" and "presentation". It is
	 * recreated with every view, in the same order as the adapter positions.
	 */
	ArrayList<HashMap<String, String>> listItemOrange;
	private final String[] choice={"Présentation","Codes d'activation","Prix"};
	/**
	 * Argument key for the search text, so callers must supply an arguments bundle containing a
	 * string under "text".
	 */
	private final String SEARCH="text";
	
	private ListView mListSearchOrange= null;
	private TextView textResultat= null;

	
	private Context context = getActivity();

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.fragment_orange_search, container, false);

		textResultat = (TextView) view.findViewById(R.id.textSearchOrange);
		mListSearchOrange = (ListView)view.findViewById(R.id.listview_orange_search);
		
		/* Ouverture de la base de données*/
		forfaitDAO=new OrangeDAO(getActivity());
		// Each Open here is balanced by the close in onDestroyView.
		forfaitDAO.Open();
		// The search can come before any operator screen: load the plans when the table is empty.
		if (forfaitDAO.GetAll().size() <= 0) {
			forfaitDAO.loadForfaits(getActivity().getApplicationContext());
		}
		
		String texte = getArguments().getString(SEARCH);
		
		List<Forfait> valuesOrange = forfaitDAO.getListForfaits(texte);
	//titre vaut nom
			
			listItemOrange= new ArrayList<HashMap<String,String>>();
		 // Keeps the DAO's result order, so map i matches list row i.
		 for (int i = 0; i < valuesOrange.size(); i++)
		 {
			 HashMap<String,String> mapOrange = new HashMap<String, String>();
			 mapOrange.put("nom",valuesOrange.get(i).getNom());
			 mapOrange.put("prix",valuesOrange.get(i).getPrix());
			 mapOrange.put("code",valuesOrange.get(i).getCode());
			 mapOrange.put("ussd",valuesOrange.get(i).getUssd());
			 mapOrange.put("presentation",valuesOrange.get(i).getPresentation());
			 listItemOrange.add(mapOrange);
		 }
	 
		 // When nothing matches, the list gets neither adapter nor click listener, and only the
		 // "no result" message appears.
		 if(listItemOrange.size()>0){
			 textResultat.setText("Nombre de résultat(s) : "+listItemOrange.size());
		//Creation de listOrange
		 
		 String[] listOrange = new String[listItemOrange.size()];
		 for (int i = 0; i < listItemOrange.size(); i++){
			 // This names array runs parallel to listItemOrange, so the adapter position indexes
			 // both.
			 listOrange[i]=listItemOrange.get(i).get("nom").toString();  
		 }
		
		//Creation de l'adapter
		ArrayAdapter<String> adapter = new ArrayAdapter<String>
		(getActivity().getBaseContext(),
				R.layout.target_item,R.id.item_title,listOrange)
		{
			public View getView(final int position, View convertView, ViewGroup parent){
				View row = super.getView(position, convertView, parent);	
				
				View activation = row.findViewById(R.id.btn_activation);
				
				// An empty "ussd" hides the button. The tag always receives the row position and
				// the listener is always this fragment, so the shared onClick recovers the plan
				// from the tag.
				if(listItemOrange.get(position).get("ussd").length() > 0){
					activation.setVisibility(View.VISIBLE);
					activation.setTag(Integer.valueOf(position));
					activation.setOnClickListener(SearchOrangeFragment.this);
				}
				else	activation.setVisibility(View.GONE);
				
				activation.setTag(Integer.valueOf(position));
				activation.setOnClickListener(SearchOrangeFragment.this);
				
				return row;
			}


		}; 
				mListSearchOrange.setAdapter(adapter);
				
					// A row tap reads the name, price, presentation and code at that position and
					// shows them in a FragmentDialog through a new transaction.
					mListSearchOrange.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
				        // ListView Clicked item value
				        String titre  = (String) parent.getItemAtPosition(position);
				            
				            String presentation = listItemOrange.get(position).get("presentation");
				            String code = listItemOrange.get(position).get("code");
				            String prix = listItemOrange.get(position).get("prix");
				            Bundle bundles = new Bundle();
				            bundles.putString("titre", titre);
				        	bundles.putString("presentation", presentation);
				        	bundles.putString("code", code);
				        	bundles.putString("prix", prix);
				           
				        	FragmentDialog myDialog = FragmentDialog.newInstance(titre, prix, presentation, code);
							
							// L'appel
							FragmentTransaction transaction = getFragmentManager().beginTransaction();
				            myDialog.show(transaction,"Transition");
				           
				           
						}
				
					});
				
		 }else{
			 textResultat.setText("Aucun résultat pour votre recherche");
		 }
		return view;
	}

	@Override
	public void onDestroyView() {
		// Closes the DAO before the view is destroyed; a later onCreateView opens a new one.
		forfaitDAO.close();
		super.onDestroyView();
	}

	
	
	@Override
	public void onClick(View view) {
		// Only clicks from the activation button do anything; every other id falls to default.
		switch (view.getId()) {
		case R.id.btn_activation:
			AlertDialog.Builder adb=new AlertDialog.Builder(getActivity());
			adb.setTitle("Activation");
			adb.setMessage(
					"Etes-vous sûr de vouloir activer " + listItemOrange.get((Integer) view.getTag()).get("nom") + " ?");
			adb.setIcon(R.drawable.btn_check_on_focused_holo_dark);

			adb.setPositiveButton("Activer",
					new AlertDialog.OnClickListener() {
						// The ussd string is re-read from the button's tag on confirmation. If it
						// contains a "*", it takes the USSD path; otherwise it is dialled as
						// stored.
						public void onClick(DialogInterface dialog, int which) {
							// On décroche
							int position_calet = listItemOrange.get((Integer) view
									.getTag()).get("ussd").indexOf('*');
							// Si le code contient "*" sinon
							if (position_calet != -1) {

								// si le user a autorisé l'application à
								// émettre des APPELS sinon
								PackageManager pm = getActivity().getPackageManager();
								// CALL_PHONE is checked on both paths. Without the
								// permission, nothing happens after confirming.
								int hasPerm = pm
										.checkPermission(
												Manifest.permission.CALL_PHONE,
												getActivity().getPackageName());
								if (hasPerm == PackageManager.PERMISSION_GRANTED) {
									String code = listItemOrange.get(
											(Integer) view.getTag()).get("ussd");
									
									//Encodage de "#" pour qu'il ne soit plus assimilé à un hashtag
									String encodedHash = Uri.encode("#");
									// Here "#" is added on both sides, each encoded as "%23". For
									// example, "*123" gives the URI "tel:%23*123%23".
									String ussd = encodedHash+code+encodedHash;

									// On démarre l'activité
									Intent intent = new Intent(
											Intent.ACTION_CALL,
											Uri.parse("tel:" + ussd));
									// Launched with request code 1.
									startActivityForResult(intent, 1);

								}
							} else if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
								// A plain number is dialled as stored, only when CALL_PHONE is
								// granted.
								String tel = listItemOrange.get((Integer) view
										.getTag()).get("ussd");
								// ACTION_CALL calls at once without showing the dialer, so
								// CALL_PHONE is checked before it.
								Intent callIntent = new Intent(Intent.ACTION_CALL);
								callIntent.setData(Uri.parse("tel:" + tel));
								startActivity(callIntent);
							}
						}
					});

			// A null listener only closes the dialog, and no call is made.
			adb.setNegativeButton("Annuler", null);
			adb.show();
			break;
		default:
			break;
		}
		
	}

}
