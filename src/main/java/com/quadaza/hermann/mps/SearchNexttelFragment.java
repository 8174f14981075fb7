/*
 * Shows the Nexttel plans that match a search text and lets the user open a plan's details or dial
 * its activation code. onCreateView opens a NexttelDAO and fills it when it is empty. It then
 * copies each matching Forfait into a string map kept in listItemNexttel and binds the plan names
 * to the list. The row position is the shared key: list rows, item clicks and the activation
 * button's tag all index the same listItemNexttel entry. onClick asks for confirmation and then
 * starts a call intent, and the DAO opened in onCreateView is closed in onDestroyView.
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

import com.quadaza.hermann.bdNexttel.NexttelDAO;
import com.quadaza.hermann.fragment.FragmentDialog;
import com.quadaza.hermann.to.Forfait;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SearchNexttelFragment extends  Fragment  implements View.OnClickListener {
	
	private NexttelDAO forfaitDAO;
	/**
	 * One map per matching plan, with the keys "nom", "prix", "code", "ussd" and "presentation".
	 * It is rebuilt on each onCreateView, and its order matches the adapter positions used by
	 * getView, onItemClick and onClick.
	 */
	ArrayList<HashMap<String, String>> listItemNexttel;
	private final String[] choice={"Présentation","Codes d'activation","Prix"};
	/**
	 * Argument key for the search text, so the fragment must be created with an arguments bundle
	 * holding a string under "text".
	 */
	private final String SEARCH="text";
	
	private ListView mListSearchNexttel= null;
	private TextView textResultat= null;

	private Context context = getActivity();

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.fragment_nexttel_search, container, false);
		
		textResultat = (TextView) view.findViewById(R.id.textSearchNexttel);
		mListSearchNexttel = (ListView)view.findViewById(R.id.listview_nexttel_search);
		
		/* Ouverture de la base de données*/
		forfaitDAO=new NexttelDAO(getActivity());
		// Opened here and closed in onDestroyView, so each created view pairs one Open with one
		// close.
		forfaitDAO.Open();
		// The search can come before any operator screen: load the plans when the table is empty.
		if (forfaitDAO.GetAll().size() <= 0) {
			forfaitDAO.loadForfaits(getActivity().getApplicationContext());
		}
		
		String texte = getArguments().getString(SEARCH);
		
		List<Forfait> valuesNexttel = forfaitDAO.getListForfaits(texte);
		
			listItemNexttel= new ArrayList<HashMap<String,String>>();
		 // Copies the results in the order the DAO returns them, so index i here becomes list
		 // position i below.
		 for (int i = 0; i < valuesNexttel.size(); i++)
		 {
			 HashMap<String,String> mapNexttel = new HashMap<String, String>();
			 mapNexttel.put("nom",valuesNexttel.get(i).getNom());
			 mapNexttel.put("prix",valuesNexttel.get(i).getPrix());
			 mapNexttel.put("code",valuesNexttel.get(i).getCode());
			 mapNexttel.put("ussd",valuesNexttel.get(i).getUssd());
			 mapNexttel.put("presentation",valuesNexttel.get(i).getPresentation());
			 listItemNexttel.add(mapNexttel);
		 }
	 
		 // With no match, the list gets no adapter and no click listener, and only the "no result"
		 // text is shown.
		 if(listItemNexttel.size()>0){
		 textResultat.setText("Nombre de résultat(s) : "+listItemNexttel.size());
		//Creation de listNexttel
		 
		 String[] listNexttel = new String[listItemNexttel.size()];
		 for (int i = 0; i < listItemNexttel.size(); i++){
			 // The adapter shows only the names, and this array is parallel to listItemNexttel, so
			 // position i still points at map i.
			 listNexttel[i]=listItemNexttel.get(i).get("nom").toString();  
		 }
		
		//Creation de l'adapter
		ArrayAdapter<String> adapter = new ArrayAdapter<String>
		(getActivity().getBaseContext(),
				R.layout.target_item,R.id.item_title,listNexttel)
		{
			public View getView(final int position, View convertView, ViewGroup parent){
				View row = super.getView(position, convertView, parent);	
				
				View activation = row.findViewById(R.id.btn_activation);
				
				// An empty "ussd" hides the activation button. Every row's button gets its
				// position as tag and this fragment as listener, so one onClick serves all rows
				// and finds the plan through the tag.
				if(listItemNexttel.get(position).get("ussd").length() > 0){
					activation.setVisibility(View.VISIBLE);
					activation.setTag(Integer.valueOf(position));
					activation.setOnClickListener(SearchNexttelFragment.this);
				}
				else	activation.setVisibility(View.GONE);
				
				activation.setTag(Integer.valueOf(position));
				activation.setOnClickListener(SearchNexttelFragment.this);
				
				return row;
			}
		}; 
				mListSearchNexttel.setAdapter(adapter);
				
					// Tapping a row builds a FragmentDialog from that position's name, price,
					// presentation and code and shows it in a new transaction.
					mListSearchNexttel.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
				        // ListView Clicked item value
				        String titre  = (String) parent.getItemAtPosition(position);
				            
				            String presentation = listItemNexttel.get(position).get("presentation");
				            String code = listItemNexttel.get(position).get("code");
				            String prix = listItemNexttel.get(position).get("prix");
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
		// Releases the DAO opened in onCreateView before the view is torn down.
		forfaitDAO.close();
		super.onDestroyView();
	}

	
	
	@Override
	public void onClick(View view) {
		// Only the activation button is handled here; any other id reaches default and does
		// nothing.
		switch (view.getId()) {
		case R.id.btn_activation:
			AlertDialog.Builder adb=new AlertDialog.Builder(getActivity());
			adb.setTitle("Activation");
			adb.setMessage(
					"Etes-vous sûr de vouloir activer " + listItemNexttel.get((Integer) view.getTag()).get("nom") + " ?");
			adb.setIcon(R.drawable.btn_check_on_focused_holo_dark);

			adb.setPositiveButton("Activer",
					new AlertDialog.OnClickListener() {
						// The plan is looked up again from the button's tag when the user
						// confirms. A "*" anywhere in the ussd string selects the USSD path, and a
						// string without one is dialled as a plain number.
						public void onClick(DialogInterface dialog, int which) {
							// On décroche
							int position_calet = listItemNexttel.get((Integer) view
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
									String code = listItemNexttel.get(
											(Integer) view.getTag()).get("ussd");
									//Encodage de "#" pour qu'il ne soit plus assimilé à un hashtag
									String encodedHash = Uri.encode("#");
									// Only a trailing "#" is added, and it is encoded as "%23".
									// For example, "*123" becomes the URI "tel:*123%23".
									String ussd = code+encodedHash;

									// On démarre l'activité
									Intent intent = new Intent(
											Intent.ACTION_CALL,
											Uri.parse("tel:" + ussd));
									// Started with request code 1.
									startActivityForResult(intent, 1);

								}
							} else if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
								// A plain number is dialled as stored, only when CALL_PHONE is
								// granted.
								String tel = listItemNexttel.get((Integer) view
										.getTag()).get("ussd");
								// ACTION_CALL places the call directly instead of opening the
								// dialer, which is why CALL_PHONE is checked first.
								Intent callIntent = new Intent(Intent.ACTION_CALL);
								callIntent.setData(Uri.parse("tel:" + tel));
								startActivity(callIntent);
							}
						}
					});

			// A null listener just closes the dialog without calling.
			adb.setNegativeButton("Annuler", null);
			adb.show();
			break;
		default:
			break;
		}
		
	}

}
