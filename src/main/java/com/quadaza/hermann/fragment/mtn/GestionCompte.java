/*
 * Loads offers from MtnDAO, shows their names in a ListView and lets the user view or activate
 * each one. onCreateView copies each ForfaitMTN into a map in listItem, and every later callback
 * finds its offer by list position in that list. Tapping a row logs a Firebase event and opens a
 * dialog whose expandable list shows four sections built from that offer. Activation starts from a
 * row button or from the dialog button; it checks or requests CALL_PHONE, asks for confirmation,
 * then places an ACTION_CALL to the offer's ussd string. The DAO is opened in onCreateView and
 * closed in onDestroyView.
 */
package com.quadaza.hermann.fragment.mtn;

import android.Manifest;
import android.app.Activity;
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
import com.quadaza.hermann.adapter.ExpandableListMTNAdapter;
import com.quadaza.hermann.bdMtn.MtnDAO;
import com.quadaza.hermann.controller.MPSParameters;
import com.quadaza.hermann.mps.MTNActivity;
import com.quadaza.hermann.mps.R;
import com.quadaza.hermann.to.ForfaitMTN;
import com.quadaza.hermann.utilities.Analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class GestionCompte extends Fragment implements View.OnClickListener{
	final Activity context=getActivity();
	private final String[] choice={"Détails","Codes-courts","Prix"};
	/**
	 * Order matters: onItemClick keys the child data by index 0 to 3, mapping them to
	 * presentation, details, code and price in that order.
	 */
	private final String[] titleExpandable={"Présentation","Détails","Codes-courts","Prix"};
	private String titre;
	Button activation_forfait;
	/**
	 * Passed unchanged to getForfaits to choose which offers are loaded; nothing in this class
	 * changes it.
	 */
	private int numero=5;
	private MtnDAO forfaitDAO;
    private ListView list;
    /**
     * One map per offer, in the same order as the adapter's names, so a list position indexes
     * both; each map holds the keys nom, prix, code, ussd, presentation and details.
     */
    ArrayList<HashMap<String, String>> listItem;
    ExpandableListView expListView;
    ExpandableListMTNAdapter listAdapter;
    List<String> listDataHeader;
    HashMap<String, List<String>> listDataChild;
    
    public void onCreate(Bundle savedInstanceState){
	super.onCreate(savedInstanceState);
	
    }
    
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
    	
    	View rootView = inflater.inflate(R.layout.activity_list_activity_mtn, container, false);
		// preparing list data
		listDataHeader = new ArrayList<String>();
        for(int i=0; i<titleExpandable.length;i++)
        {
        	listDataHeader.add(titleExpandable[i]);
        }
		list=(ListView) rootView.findViewById(R.id.listview_mtn);
    		 // Instanciation de la base MTN
	     forfaitDAO = new MtnDAO(getActivity());
	     // Must run before getForfaits; onDestroyView closes the same DAO.
	     forfaitDAO.Open();

	     // Récupérer les forfaits contenus dans la base
	     List<ForfaitMTN> values = forfaitDAO.getForfaits(numero);
	     // With no offers, the list gets no adapter, no scroll listener and no item listener, so
	     // the view shows an empty list.
	     if(values.size()>0){
	     //mettre les forfaits dans un Array List
		    listItem = new ArrayList<HashMap<String,String>>();
		    
		 	for (int i = 0; i < values.size(); i++) {
		 		HashMap<String, String> map = new HashMap<String, String>();
		        map.put("nom",values.get(i).getNom());
				map.put("prix",values.get(i).getPrix());
				map.put("code",values.get(i).getCode());
				map.put("ussd", values.get(i).getUssd());
				map.put("presentation", values.get(i).getPresentation());
				map.put("details",values.get(i).getDetails());
				listItem.add(map);
		     }
		 	
		 	// Names only, for the ArrayAdapter; with three offers, listF has length 3 and listF[1]
		 	// is the second offer's nom.
		 	String[] listF=new String[listItem.size()];
		 	for(int i=0;i<listItem.size();i++)
		 		listF[i]=listItem.get(i).get("nom").toString();

	        ArrayAdapter<String> adapter = new ArrayAdapter<String>( 
			(getActivity()).getBaseContext(), R.layout.target_item, R.id.item_title, listF){

		        @Override
		        public View getView(int position, View convertView, ViewGroup parent) {
		            // super.getView may hand back a recycled row, so the button's visibility is
		            // set in both branches; otherwise a reused row would keep the previous item's
		            // state.
		            View row = super.getView(position, convertView, parent);

		            View activation = row.findViewById(R.id.btn_activation);
		            // An empty ussd string means the offer cannot be activated, so its button is
		            // hidden.
		            if(listItem.get(position).get("ussd").length()>0){
		          	  activation.setVisibility(View.VISIBLE);
		          	  
		            	activation.setTag(position);
		            	
		          	  activation.setOnClickListener(GestionCompte.this);
		            }
		            else{
		          	  activation.setVisibility(View.GONE);	
		            }
		            // The tag and listener are set on every row, whatever the branch; onClick
		            // reads the row position back from this tag with an Integer cast.
		            activation.setTag(position);
		            	
		       	  activation.setOnClickListener(GestionCompte.this);
		            return row;
		        }
		         
		    };
		    // Lets the activity's swipe-to-refresh work only when the list is scrolled fully to
		    // the top.
		    list.setOnScrollListener(new AbsListView.OnScrollListener() {
			    
		    	@Override
		    	public void onScrollStateChanged(AbsListView view, int scrollState) {
		        }
		        
		    	@Override
		        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		            // With the first item scrolled up by 20 pixels, getTop returns -20 and refresh
		            // is disabled, so the gesture scrolls the list instead; a null or empty list
		            // counts as being at the top.
		            int topRowVerticalPosition =(list == null || list.getChildCount() == 0) ? 0 : list.getChildAt(0).getTop();
		            MTNActivity.swipeRefreshLayout.setEnabled(firstVisibleItem == 0 && topRowVerticalPosition >= 0);
		        }
		    });

		 	
	    list.setAdapter(adapter);
	    list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	    	public void onItemClick(AdapterView<?> parent, View v, final int position, long id) {
	    		    		
	        	// The adapter item is the offer's nom, so it serves as both the analytics name and
	        	// the dialog title.
	        	String titre = (String) (parent.getItemAtPosition(position));
	        	String presentation= listItem.get(position).get("presentation");
	        	String details=listItem.get(position).get("details");
				String code = listItem.get(position).get("code");
			    String prix = listItem.get(position).get("prix");
			    
			    Bundle bundle = new Bundle();
			    bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "mtn_gestion_compte");
			    bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, titre);
			    bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Item");
			    // Logs the row tap as a select_content event of type Item; collection is switched
			    // on after each event is logged.
			    Analytics.getFirebaseAnalytics().logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
			    Analytics.getFirebaseAnalytics().setAnalyticsCollectionEnabled(true);
			    
			    //ajout des données à la vue expandable
			    List<String> listPresentation = new ArrayList<String>();
				listPresentation.add(presentation);
				
				// Adding child data
				List<String> listDetails = new ArrayList<String>();
				listDetails.add(details);
				List<String> listCode = new ArrayList<String>();
				listCode.add(code);
				List<String> listPrix = new ArrayList<String>();
				listPrix.add(prix);
				
	        	// Each tap builds a new dialog; expListView, listDataChild and listAdapter are
	        	// overwritten on each tap, so they always describe the latest dialog.
	        	final Dialog dialog = new Dialog(getActivity());
	 
	 			dialog.setContentView(R.layout.dialog_mtn);
	 			dialog.setTitle(titre);

	 	 		expListView=(ExpandableListView)dialog.findViewById(R.id.lvExp);
	 	 		
	 	 	    // Each of the four headers gets a single child string from the tapped offer.
	 	 	    listDataChild = new HashMap<String, List<String>>();
	 	 	    // Adding child data
	 	 		listDataChild.put(listDataHeader.get(0), listPresentation); // Header, Child data
	 	 		listDataChild.put(listDataHeader.get(1), listDetails);
	 	 		listDataChild.put(listDataHeader.get(2), listCode);
	 	 		listDataChild.put(listDataHeader.get(3), listPrix);

	 	 	    listAdapter = new ExpandableListMTNAdapter(getActivity(), listDataHeader, listDataChild);
	 	 	    // setting list adapter
     		    expListView.setAdapter(listAdapter);
     		    
     		    // The dialog's activation button is made visible and wired only for offers with a
     		    // non-empty ussd; otherwise it keeps its state from the layout.
     		    if(listItem.get(position).get("ussd").length()>0){
			          	  activation_forfait = (Button) dialog.findViewById(R.id.activate_mtn);
			          	  activation_forfait.setVisibility(View.VISIBLE);
			          	  activation_forfait.setOnClickListener(new View.OnClickListener() {
			    			  
			                  @Override
			                  public void onClick(View v) {
			                      // Ask for the call permission when it is not granted.
			                      if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
			                          // After requesting permission this tap does nothing more;
			                          // activation runs only on a later tap once the permission is
			                          // granted.
			                          ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CALL_PHONE}, MPSParameters.RequestPermissionCodeTelephone);
			                      } else {
			    							// position is the final parameter of onItemClick,
			    							// captured so this listener activates the offer the
			    							// dialog was opened for.
			    							activationForfait(position);
			                      }
			                  }
             			
			          	  });
			            }

					 	dialog.show();
				};
			});
	    }
      return rootView;
	}

    @Override
    public void onDestroyView() {
        // Closes the DAO opened in onCreateView.
        forfaitDAO.close();
        super.onDestroyView();
    }
    /**
     * Shows a confirmation dialog for the offer at position; only the Activer button logs a Button
     * event and places the call.
     */
    private void activationForfait(final int position){
    	AlertDialog.Builder adb=new AlertDialog.Builder(getActivity());
        // 设置消息对话框的标题
        adb.setTitle("Activation");
        // 设置要显示的消息
        adb.setMessage("Etes-vous sûr de vouloir activer "+listItem.get(position).get("nom")+" ?");
        adb.setIcon(R.drawable.btn_check_on_focused_holo_dark);
     // 添加按钮，并为其定义单击事件响应
        adb.setPositiveButton("Activer", new DialogInterface.OnClickListener() {
               
               @Override
               public void onClick(DialogInterface dialog, int which) {
            	   Bundle bundle = new Bundle();
   			    	bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "mtn_gestion_compte");
   			    	bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, listItem.get(position).get("nom"));
   			    	bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Button");
   			    	Analytics.getFirebaseAnalytics().logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
   			    	Analytics.getFirebaseAnalytics().setAnalyticsCollectionEnabled(true);
   			    	
            	   // A ussd containing '*' takes the USSD path, which appends an encoded '#'; any
            	   // other string is dialled as it stands.
            	   if(listItem.get(position).get("ussd").indexOf('*')!=-1){
            		   
            	   // Code USSD : l'appel n'est lancé que si la permission est accordée
            	   PackageManager pm = getActivity().getPackageManager();
            	    // Checks CALL_PHONE through PackageManager against this app's package; with no
            	    // permission, the confirm click places no call.
            	    int hasPerm = pm.checkPermission(
            	        android.Manifest.permission.CALL_PHONE, 
            	        getActivity().getPackageName());
            	    if (hasPerm == PackageManager.PERMISSION_GRANTED)
            	    {
            	           String telephone=listItem.get(position).get("ussd");
            	           
            	           // '#' doit être encodé dans l'URI tel:
            	           String encodedHash = Uri.encode("#");
            	           
            	           // Use the ACTION_CALL intent instead of the ACTION_DIAL to initiate the call directly.
            	           telephone = telephone + encodedHash;
            	           
            	           // For ussd "*123", Uri.encode("#") gives "%23", so the URI is
            	           // "tel:*123%23"; the call is started with request code 1.
            	           startActivityForResult(new Intent(Intent.ACTION_CALL, Uri.parse(
									   "tel:" + telephone)), 1);
					
            	    }
            	   } else if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED){
            		   
            		   // Like the USSD path above, this path calls only once the permission is
            		   // granted.
            		   String telephone=listItem.get(position).get("ussd");
                       // Here no '#' is added: ussd "123" becomes "tel:123".
                       Intent callIntent = new Intent(Intent.ACTION_CALL);
                       callIntent.setData(Uri.parse("tel:" + telephone));
                       startActivity(callIntent);
            	   }
               }
           });
        // A null listener means Annuler only closes the dialog.
        adb.setNegativeButton("Annuler", null);
       // show相当于create + show
           adb.show();
    }
    
	@Override
	public void onClick(final View v) {
	    // Serves the row buttons wired in getView; any other view id is ignored.
	    switch (v.getId()) {
	    case R.id.btn_activation:
		           // Ask for the call permission when it is not granted.
		           if (ActivityCompat.checkSelfPermission(getActivity(),
		                   Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
		               // Like the dialog button, this tap ends after the request; activation needs
		               // a later tap once CALL_PHONE is granted.
		               ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CALL_PHONE}, MPSParameters.RequestPermissionCodeTelephone);
		           } else {
		        	   AlertDialog.Builder adb=new AlertDialog.Builder(getActivity());
		        	   adb.setTitle("Activation");
		        	   // The row position comes from the tag set in getView.
		        	   adb.setMessage("Etes-vous sûr de vouloir activer "+listItem.get((Integer) (v.getTag())).get("nom")+" ?");
		        	   adb.setIcon(R.drawable.btn_check_on_focused_holo_dark);
			        			// 添加按钮，并为其定义单击事件响应
			               adb.setPositiveButton("Activer", new DialogInterface.OnClickListener() {
			                       
			                       @Override
			                       public void onClick(DialogInterface dialog, int which) {
			                    	   Bundle bundle = new Bundle();
			        			    	bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "mtn_gestion_compte");
			        			    	bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, listItem.get((Integer) v.getTag()).get("nom"));
			        			    	bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Button");
			        			    	Analytics.getFirebaseAnalytics().logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
			        			    	Analytics.getFirebaseAnalytics().setAnalyticsCollectionEnabled(true);
			                    	   // Same steps as activationForfait, but the position is read
			                    	   // again from the button's tag each time the user confirms.
			                    	   if(listItem.get((Integer) v.getTag()).get("ussd").indexOf('*')!=-1){
			                    		   
			                    	   // Code USSD : l'appel n'est lancé que si la permission est accordée
			                    	   PackageManager pm = getActivity().getPackageManager();
			                    	    int hasPerm = pm.checkPermission(
			                    	        android.Manifest.permission.CALL_PHONE, 
			                    	        getActivity().getPackageName());
			                    	    if (hasPerm == PackageManager.PERMISSION_GRANTED)
			                    	    {
			                    	           String telephone=listItem.get((Integer) v.getTag()).get("ussd");
			                    	           
			                    	           // '#' doit être encodé dans l'URI tel:
			                    	           String encodedHash = Uri.encode("#");
			                    	           
			                    	           // Use the ACTION_CALL intent instead of the ACTION_DIAL to initiate the call directly.
			                    	           telephone = telephone + encodedHash;
			                    	           
			                    	           // Same encoding as in activationForfait: ussd "*123"
			                    	           // becomes "tel:*123%23", started with request code
			                    	           // 1.
			                    	           startActivityForResult(new Intent(Intent.ACTION_CALL, Uri.parse(
														   "tel:" + telephone)), 1);
										
			                    	    }
			                    	   } else if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED){
			 				                     String telephone=listItem.get((Integer) v.getTag()).get("ussd");
			                    	           	 Intent callIntent = new Intent(Intent.ACTION_CALL);
			                     	 			 callIntent.setData(Uri.parse("tel:" + telephone));
			                     	 			 startActivity(callIntent);
			                    	   }
			               			}
			           			});
			        				adb.setNegativeButton("Annuler", null);
			       			// show相当于create + show
			           				adb.show();
		            		}
	    	break;
	    default:
	    	break;
	    }
	}
}
