/*
 * Shows a list of Orange plans read from the local database through OrangeDAO, and lets the user
 * dial a plan's activation code. onCreateView opens the DAO, copies each Forfait into a map of
 * name, price, code, ussd and presentation in listItem, and binds the names to the ListView;
 * onDestroyView closes the DAO. Tapping a row opens a dialog with an expandable list of
 * presentation, code and price. When CALL_PHONE is granted, the row button and the dialog button
 * both open a confirmation dialog that logs a Firebase event and starts the call. Row positions
 * index listItem throughout, so the list and listItem must stay in the same order.
 */
package com.quadaza.hermann.fragment.orange;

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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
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

public class GestionCompte extends Fragment implements OnClickListener{

	private ListView list;
	private final String NUMBER = "orange";
	/**
	 * Passed to getForfaits to choose which plans are loaded.
	 */
	private int numero = 3;
	/**
	 * Headers of the detail dialog. Their order matters: index 0 is paired with the presentation,
	 * 1 with the code and 2 with the price when listDataChild is filled.
	 */
	private final String[] titleExpandable = new String[]{"Présentation", "Codes d'activation","Prix"};
	ExpandableListOrangeAdapter listAdapter;
	ExpandableListView expListView;
	List<String> listDataHeader;
	/**
	 * Rebuilt on each row tap, it maps each header string to a one-element list holding that
	 * plan's text.
	 */
	HashMap<String, List<String>> listDataChild;
	/**
	 * Activation button of the most recently opened detail dialog.
	 */
	Button activation_forfait;
	private String titre;
	
	/**
	 * Opened in onCreateView and closed in onDestroyView.
	 */
	private OrangeDAO forfaitDAO;
	//hashMap qui contient l'info à afficher dans la listView (nom,prix,code,ussd,presentation)
    ArrayList<HashMap<String, String>> listItem;
	
	public GestionCompte(){
	}

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.activity_list_activity_orange, container, false);
		
		// A new list is built on each view creation, so the headers are not added twice when the
		// view is recreated.
		listDataHeader = new ArrayList<String>();
		    
		// On ajoute les éléments à afficher
		for(int i=0;i<titleExpandable.length;i++){
		   listDataHeader.add(titleExpandable[i]);
		   
		}
		
		list = (ListView) rootView.findViewById(R.id.listview_orange);
		  
	    forfaitDAO = new OrangeDAO(getActivity().getApplicationContext());
		  //On ouvre la BDD
		  forfaitDAO.Open();
		  
		//On recupere tous les forfaits
		  List<Forfait> values = forfaitDAO.getForfaits(numero);
		  // With no plans, listItem stays null and the ListView gets no adapter or listeners, so
		  // the fragment shows an empty list.
		  if(values.size()>0){
			  listItem = new ArrayList<HashMap<String, String>>();
				
				//On ajoute les éléments à afficher
				for(int i=0;i<values.size();i++){
					HashMap<String, String> map; 
					map = new HashMap<String, String>();
		            map.put("nom", values.get(i).getNom());
		            map.put("prix", values.get(i).getPrix());
		            map.put("code", values.get(i).getCode());
		            map.put("ussd", values.get(i).getUssd());
		            map.put("presentation", values.get(i).getPresentation());
		            listItem.add(map);
				}
				
				
				// listF holds only the names, in the same order as listItem, so an adapter
				// position is also a listItem index.
				final String listF[] = new String[listItem.size()];
				for(int i=0;i<listItem.size();i++){
				   listF[i] = listItem.get(i).get("nom").toString();
				}
				  
				// getView reuses the stock row inflated from target_item and only adjusts its
				// activation button.
				final ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity().getBaseContext(), R.layout.target_item, R.id.item_title, listF) {
				      @Override
				      public View getView(final int position, View convertView, ViewGroup parent) {
				          View row = super.getView(position, convertView, parent);
				          View btn = (row.findViewById(R.id.btn_activation));
				          // An empty ussd string means the plan has nothing to dial, so its button
				          // is hidden.
				          if(!(listItem.get(position).get("ussd").length()>0)){
				        	  btn.setVisibility(View.GONE);
				          }else{
				        	  btn.setVisibility(View.VISIBLE);
					          btn.setTag(position);
					          btn.setOnClickListener(GestionCompte.this);
				          }
				          // The tag carries the row position, which onClick(View) casts back to
				          // Integer to find the plan in listItem.
				          btn.setTag(position);
				          btn.setOnClickListener(GestionCompte.this);
				          
				          return row;
				      }
				  };
				  
				  /********************* ListView disponible grâce au swipe *****************/
				  
				  list.setOnScrollListener(new AbsListView.OnScrollListener()
			        {
			          @Override
			          public void onScrollStateChanged(AbsListView absListView, int scrollState)
			          {

			          }

			          @Override
			          public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount)
			          {
			            // With no child views the top is taken as 0. Otherwise it is the top pixel
			            // of the first visible row, which turns negative once that row is partly
			            // scrolled off.
			            int topRowVerticalPosition =
			                    (list == null || list.getChildCount() == 0) ?
			                            0 : list.getChildAt(0).getTop();
			            // Pull-to-refresh is enabled only when item 0 is first and fully visible.
			            // For example, firstVisibleItem 0 with top 0 enables it, while top -12
			            // disables it so the gesture scrolls the list instead.
			            OrangeActivity.swipeRefreshLayout.setEnabled((firstVisibleItem == 0 &&
			                    topRowVerticalPosition >= 0));
			          }
			        });
				  
				  list.setAdapter(adapter);
				  
				  //Quand on clique sur l'un des forfaits qui sont dans la listView
				  list.setOnItemClickListener(new OnItemClickListener() {
	
				      @Override
				      public void onItemClick(AdapterView<?> adapterView, View v, final int position, long id) {
	
				        //On recupere le titre de la cible
				        String titre = (String) adapterView.getItemAtPosition(position);
				        // The adapter position indexes listItem directly, since listF was built in
				        // the same order.
				        String presentation = listItem.get(position).get("presentation");
				        String code = listItem.get(position).get("code");
				        String prix = listItem.get(position).get("prix");
				        
				      //Firebase event
				        Bundle bundle = new Bundle();
				        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "orange_gestion_compte");
				        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, titre);
				        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Item");
				        // Logs a select_content event with content type Item for the tapped plan,
				        // then turns analytics collection on.
				        Analytics.getFirebaseAnalytics().logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
						Analytics.getFirebaseAnalytics().setAnalyticsCollectionEnabled(true);
				        
				        // Form childList
				        List<String> listPresentation = new ArrayList<String>();
				        listPresentation.add(presentation);
				        
				        List<String> listCode = new ArrayList<String>();
				        listCode.add(code);
				        
				        List<String> listPrix = new ArrayList<String>();
				        listPrix.add(prix);
				        
				        //On cree un dialogue
				         final Dialog dialog = new Dialog(getActivity());
				         
				         //On lui associe la mise en page
				         dialog.setContentView(R.layout.dialog_orange);
				        
				         //On donne un titre à la boite de dialogue
				         dialog.setTitle(titre);
				         
				         // get the listview
				         expListView = (ExpandableListView) dialog.findViewById(R.id.lvExp);
				 
				      
				         // A fresh map on each tap, so the dialog shows only the tapped plan's
				         // three texts.
				         listDataChild = new HashMap<String, List<String>>();
				 
				         
				         // Adding child data
				         listDataChild.put(listDataHeader.get(0), listPresentation); // Header, Child data
				         listDataChild.put(listDataHeader.get(1), listCode);
				         listDataChild.put(listDataHeader.get(2), listPrix);
				 
				         listAdapter = new ExpandableListOrangeAdapter(getActivity(), listDataHeader, listDataChild);
				 
				         // setting list adapter
				         expListView.setAdapter(listAdapter);
				         
				        	  // The dialog's activation button appears only for plans with a
				        	  // non-empty ussd, the same rule as the row button.
				        	  if(listItem.get(position).get("ussd").length()>0){
				        		  activation_forfait = (Button) dialog.findViewById(R.id.activation_orange);
				        		  activation_forfait.setVisibility(View.VISIBLE);
						          activation_forfait.setOnClickListener(new OnClickListener(){
				
									@Override
									public void onClick(View v) {
										// The permission request (request code 2) is made when
										// CALL_PHONE is not granted. Otherwise the confirmation
										// dialog opens directly, and the call branches check the
										// permission again before dialing.
										if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED){
											
											ActivityCompat.requestPermissions(getActivity(),  new String[]{Manifest.permission.CALL_PHONE},MPSParameters.RequestPermissionCodeTelephone);
										
										}else{
												// The position captured from onItemClick selects the
												// plan to confirm.
												activationForfait(position);
										}
										
										
									}
									
								}); 
				        	  }

				 
				         dialog.show(); 
				   }
				});
		  }//end if
		    
	   return rootView;
	}

	@Override
	public void onDestroyView() {
		// Closes the DAO opened in onCreateView before the view is torn down.
		forfaitDAO.close();
		super.onDestroyView();
	}
	
	/**
	 * Asks for confirmation before dialing the ussd of the plan at this listItem position. The way
	 * the number is dialed depends on the characters in the ussd.
	 */
	private void activationForfait(final int position){
		AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
		
		//On lui donne un titre
		adb.setTitle("Activation");
		
		//On lui donne un message
		adb.setMessage("Etes-vous sûr de vouloir activer "+listItem.get(position).get("nom")+" ?");
		
		//On lui donne une image
		adb.setIcon(R.drawable.btn_check_on_focused_holo_dark);
		
	    //On modifie l'evenement du bouton positif
	    adb.setPositiveButton("Activer", new AlertDialog.OnClickListener() {

	     @Override
	     public void onClick(DialogInterface dialog, int which) {
	     
	     //Firebase event
         Bundle bundle = new Bundle();
         bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "orange_gestion_compte");
         bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, listItem.get(position).get("nom"));
         bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Button");
         Analytics.getFirebaseAnalytics().logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
		 Analytics.getFirebaseAnalytics().setAnalyticsCollectionEnabled(true);
				
			 // A ussd containing '*' is wrapped in an encoded '#' at both ends, so "*123" becomes
			 // tel:%23*123%23. This test runs before the '$' one, so a code with both characters
			 // keeps its '$'.
			 if(listItem.get(position).get("ussd").indexOf('*') != -1){
	        		 PackageManager pm = getActivity().getPackageManager();
	     				int hasPerm = pm.checkPermission(
	     						Manifest.permission.CALL_PHONE,
	     						getActivity().getPackageName());
	     				// In every branch nothing happens when CALL_PHONE is not granted.
	     				if (hasPerm == PackageManager.PERMISSION_GRANTED) {
	     						String code = listItem.get(position).get("ussd");
	     				        // Uri.encode turns "#" into "%23", so the character survives in
	     				        // the tel URI instead of being read as a fragment marker.
	     				        String encodedHash = Uri.encode("#");
	     				        code = encodedHash+code+encodedHash;
	     				       Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + code));
	     				       startActivityForResult (intent, 1);
	     				}
	        	 }else if(listItem.get(position).get("ussd").indexOf('$') != -1){
	        		 PackageManager pm = getActivity().getPackageManager();
	     				int hasPerm = pm.checkPermission(
	     						Manifest.permission.CALL_PHONE,
	     						getActivity().getPackageName());
	     				if (hasPerm == PackageManager.PERMISSION_GRANTED) {
	     						String code = listItem.get(position).get("ussd");
	     						// A ussd with '$' but no '*' loses its first character, whatever
	     						// it is, before wrapping. For example, "$123" becomes
	     						// tel:%23123%23.
	     						code = code.substring(1);
	     				        String encodedHash = Uri.encode("#");
	     				        code = encodedHash+code+encodedHash;
	     				       Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + code));
	     				       startActivityForResult (intent, 1);
	     				}
	          	 }else if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED){
	        	   // Any other ussd is dialed as it stands, with no '#' added; for example, "0123"
	        	   // gives tel:0123.
	        	   final String tel = listItem.get(position).get("ussd");
	               Intent callIntent = new Intent(Intent.ACTION_CALL);
	               callIntent.setData(Uri.parse("tel:"+tel));
				  startActivity(callIntent);
				  
	     }
	     }
	    
	    });
	    
	    // A null listener lets Annuler just dismiss the dialog.
	    adb.setNegativeButton("Annuler", null);
	   
	    adb.show();
	}
	
	/*
#			*		#			APPEL CODE D'ACTIVATION

 */
	
	public void onClick(View v){
		
		// Only btn_activation is handled; any other view id does nothing.
		switch(v.getId()){
		case R.id.btn_activation:{
			// Same rule as the dialog button: request CALL_PHONE when it is not granted, otherwise
			// go straight to the confirmation dialog.
			if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED){
				
				ActivityCompat.requestPermissions(getActivity(),  new String[]{Manifest.permission.CALL_PHONE},MPSParameters.RequestPermissionCodeTelephone);
			
			}else{
				 // Builds the same confirmation as activationForfait, but takes the plan index
				 // from the button tag instead of a captured position.
				 AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
				
				 //On lui donne un titre
				 adb.setTitle("Activation");
					
				 //On lui donne un message
				 adb.setMessage("Etes-vous sûr de vouloir activer "+listItem.get((Integer) v.getTag()).get("nom")+" ?");
					
				 //On lui donne une image
				 adb.setIcon(R.drawable.btn_check_on_focused_holo_dark);
					
				 //On modifie l'evenement du bouton positif
				 adb.setPositiveButton("Activer", new AlertDialog.OnClickListener() {

				 @Override
				 public void onClick(DialogInterface dialog, int which) {
				     
				//Firebase event
		         Bundle bundle = new Bundle();
		         bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "orange_gestion_compte");
		         // The button's tag is read again when Activer is pressed, so it must still hold
		         // the position set in getView at that moment.
		         bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, listItem.get((Integer) v.getTag()).get("nom"));
		         bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Button");
		         Analytics.getFirebaseAnalytics().logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
				 Analytics.getFirebaseAnalytics().setAnalyticsCollectionEnabled(true);
		       
						 // The same dialing rules as activationForfait apply: '*' wraps in an
						 // encoded '#', '$' drops the first character and then wraps, and anything
						 // else is dialed as is.
						 if(listItem.get((Integer) v.getTag()).get("ussd").indexOf('*') != -1){
						 PackageManager pm = getActivity().getPackageManager();
						 int hasPerm = pm.checkPermission(
						    Manifest.permission.CALL_PHONE,
						     getActivity().getPackageName());
						 if (hasPerm == PackageManager.PERMISSION_GRANTED) {
						        String code = listItem.get((Integer) v.getTag()).get("ussd");
						         String encodedHash = Uri.encode("#");
						  	           code = encodedHash+code+encodedHash;
						  	          Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + code));
						  	          startActivityForResult (intent, 1);
						 }
					        	 }else if(listItem.get((Integer) v.getTag()).get("ussd").indexOf('$') != -1){
					        		 PackageManager pm = getActivity().getPackageManager();
					     			    int hasPerm = pm.checkPermission(
					     			    Manifest.permission.CALL_PHONE,
					     			    getActivity().getPackageName());
					     			 if (hasPerm == PackageManager.PERMISSION_GRANTED) {
					     				        String code = listItem.get((Integer) v.getTag()).get("ussd");
					     				        code = code.substring(1);
					     				        String encodedHash = Uri.encode("#");
					     				        code = encodedHash+code+encodedHash;
					     				       Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + code));
					     				       startActivityForResult (intent, 1);
					     				        }
					        	 }else if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED){
					        	   final String tel = listItem.get((Integer) v.getTag()).get("ussd");
					               Intent callIntent = new Intent(Intent.ACTION_CALL);
					               callIntent.setData(Uri.parse("tel:"+tel));
					               startActivity(callIntent);
					        		 }
				 }
					    
				 });
					    
				 adb.setNegativeButton("Annuler", null);
					    
                 adb.show();
			}
				
		 }
		default:{}
		break;
		}
	}
}
