/*
 * Lists the plans stored under category 1 in CamtelDAO and lets the user view details of one or
 * activate it by dialing its code. onCreateView reads the rows once into listItem, a list of
 * string maps indexed by row position. The row adapter, the details dialog, activationForfait and
 * onClick all look rows up in listItem by that position. Activation needs CALL_PHONE: when it is
 * missing it is requested, otherwise a confirmation dialog logs a Firebase select event and starts
 * a call intent. The DAO is opened in onCreateView and closed in onDestroyView.
 */
package com.quadaza.hermann.fragment.camtel;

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
import com.quadaza.hermann.adapter.ExpandableListCamtelAdapter;
import com.quadaza.hermann.bdCamtel.CamtelDAO;
import com.quadaza.hermann.controller.MPSParameters;
import com.quadaza.hermann.mps.CamtelActivity;
import com.quadaza.hermann.mps.R;
import com.quadaza.hermann.to.Forfait;
import com.quadaza.hermann.utilities.Analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ForfaitInternet extends Fragment implements View.OnClickListener{

	/**
	 * Category number passed to getForfaits; this fragment shows only the rows of category 1.
	 */
	private int numero =1;

	private ListView list;

	private CamtelDAO forfaitDAO;

	/**
	 * Row data keyed by "nom", "prix", "code", "ussd" and "presentation". It stays null when the
	 * query returns no rows, and the handlers that read it are attached only after it is filled.
	 */
	ArrayList<HashMap<String, String>> listItem;

	private String titre;
	ExpandableListView expListView;
	List<String> listDataHeader;
	HashMap<String, List<String>> listDataChild;
	ExpandableListCamtelAdapter listAdapter;
	Button activation_forfait;
	/**
	 * Dialog section headings. Their order must match the child lists put into listDataChild:
	 * index 0 gets the presentation, 1 the code and 2 the price, so reordering this array changes
	 * which text appears under which heading.
	 */
	private final String []titleExpandable = {"Présentation", "Codes d'activation & de résilitation", "Prix"};



	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.activity_list_activity_camtel,
				container, false);

		listDataHeader = new ArrayList<>();
		// Copied into listDataHeader, whose strings the details adapter uses as group keys into
		// listDataChild.
		for(int i = 0 ; i < titleExpandable.length ; i++){
			listDataHeader.add(titleExpandable[i]);
		}
		// Acces a la ListView
		list = (ListView) rootView.findViewById(R.id.listview_camtel);


		// Accessing the database and getting the values
		forfaitDAO = new CamtelDAO(getActivity().getApplicationContext());
		forfaitDAO.Open();
		List<Forfait> values = forfaitDAO.getForfaits(numero);

		// With no rows, no adapter or listener is attached and the list stays empty.
		if(values.size()>0){


			// creating a HashMap
			listItem = new ArrayList<HashMap<String,String>>();

			for (int i = 0; i < values.size(); i++) {
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("nom", values.get(i).getNom());
				map.put("prix", values.get(i).getPrix());
				map.put("code", values.get(i).getCode());
				map.put("ussd", values.get(i).getUssd());
				map.put("presentation", values.get(i).getPresentation());
				listItem.add(map);
			}
			// Only the names go to the ArrayAdapter, so position i in the list always matches
			// listItem.get(i).
			String[] listF = new String[listItem.size()];
			for (int i = 0; i < listItem.size(); i++) {
				listF[i]=listItem.get(i).get("nom").toString();
			}
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this.getActivity().getBaseContext(),R.layout.target_item,R.id.item_title,listF) {
				@Override
		        public View getView(int position, View convertView, ViewGroup parent) {
		            // Let the adapter inflate the view and return it to you
		            View row = super.getView(position, convertView, parent);

		            View activation = row.findViewById(R.id.btn_activation);

		            // The row's activation button is shown only when the row has a non-empty ussd
		            // string. Its tag holds the row position as an Integer, which onClick casts
		            // back to look up the row.
		            if(listItem.get(position).get("ussd").length()>0) {
		            	activation.setVisibility(View.VISIBLE);
		            	activation.setTag(position);
		            	activation.setOnClickListener(ForfaitInternet.this);
		            } else {
		            	activation.setVisibility(View.GONE);
		            }

		            activation.setTag(position); // set the tag so we know on which item clicked
		            activation.setOnClickListener(ForfaitInternet.this);

		            return row;
		        }
			};


			list.setOnScrollListener(new AbsListView.OnScrollListener() {


		        @Override
		        public void onScrollStateChanged(AbsListView view, int scrollState) {
		        }


		        @Override
		        public void onScroll(AbsListView view,
		                int firstVisibleItem, int visibleItemCount,
		                int totalItemCount) {
		        	// The top offset of the first visible child tells whether the list is scrolled
		        	// fully up; an empty list counts as 0.
		        	int topRowVerticalPosition =
		        	        (list == null || list.getChildCount() == 0) ?
		        	            0 : list.getChildAt(0).getTop();
		        	        // Pull-to-refresh on the host activity is enabled only at the very
		        	        // top. For example, firstVisibleItem 0 with a top of -12 disables it,
		        	        // so a downward drag scrolls the list instead of refreshing.
		        	        CamtelActivity.swipeRefreshLayout.setEnabled((firstVisibleItem == 0 && topRowVerticalPosition >= 0));
		        }
		       });

			list.setAdapter(adapter);
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> a, View v, int position, long id) {
					// The item text is the plan name from listF; it serves as both the dialog
					// title and the analytics item name.
					String titre = (String) a.getItemAtPosition(position);

					String presentation = listItem.get(position).get("presentation");
					String code = listItem.get(position).get("code");
					String prix = listItem.get(position).get("prix");

					Bundle bundle = new Bundle();
					bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "camtel_forfait_internet");
					bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, titre);
					bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Item");
					Analytics.getFirebaseAnalytics().logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
					Analytics.getFirebaseAnalytics().setAnalyticsCollectionEnabled(true);




					// Header, Child data
					List<String> listPresentation = new ArrayList<>();
					listPresentation.add(presentation);
					List<String> listCode = new ArrayList<>();
					listCode.add(code);
					List<String> listPrix = new ArrayList<>();
					listPrix.add(prix);



					// Dialog showing the details of the selected item
					final Dialog dialog = new Dialog(getActivity());
					dialog.setContentView(R.layout.dialog_camtel);
					dialog.setTitle(titre);

					expListView = (ExpandableListView) dialog.findViewById(R.id.lvExp);
					// A new map is built per click, so the adapter never shows a previous
					// selection's data.
					listDataChild = new HashMap<>();
					// Adding child data
	                listDataChild.put(listDataHeader.get(0), listPresentation);
	                listDataChild.put(listDataHeader.get(1), listCode);
	                listDataChild.put(listDataHeader.get(2), listPrix);

					listAdapter = new ExpandableListCamtelAdapter(getActivity(), listDataHeader, listDataChild);
					expListView.setAdapter(listAdapter);

					// The dialog's activation button is made visible only for rows with a ussd
					// string; otherwise it keeps the visibility set in the layout.
					if(listItem.get(position).get("ussd").length()>0) {
						activation_forfait = (Button) dialog.findViewById(R.id.activation_camtel);
						activation_forfait.setVisibility(View.VISIBLE);
						activation_forfait.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								 // When the permission is missing it is requested and this handler
								 // stops; activationForfait runs only on a later tap once the
								 // permission is granted.
								 if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
										ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CALL_PHONE}, MPSParameters.RequestPermissionCodeTelephone);
								    } else {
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
		forfaitDAO.close();
		super.onDestroyView();
	}


	/**
	 * Builds the confirmation dialog for the row at position. Nothing is dialed unless the user
	 * presses "Activer", and the "Annuler" button simply closes the dialog.
	 */
	private void activationForfait(final int position) {
		AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
		adb.setTitle("Activation");
		adb.setMessage("Etes-vous sûr de vouloir activer "+listItem.get(position).get("nom")+" ?");
		adb.setIcon(R.drawable.btn_check_on_focused_holo_dark);
		adb.setPositiveButton("Activer", new DialogInterface.OnClickListener() {


			@Override
			public void onClick(DialogInterface dialog, int which) {
				Bundle bundle = new Bundle();
				bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "camtel_forfait_internet");
				bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, listItem.get(position).get("nom"));
				bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Button");
				Analytics.getFirebaseAnalytics().logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
				Analytics.getFirebaseAnalytics().setAnalyticsCollectionEnabled(true);

				// A code containing '*' is treated as a USSD sequence and gets a trailing '#'; any
				// other value is dialed as a plain number.
				if(listItem.get(position).get("ussd").indexOf('*') != -1){
					// check the permission
					PackageManager pm = getActivity().getPackageManager();
					// The permission is checked again at confirm time; if it has been revoked
					// since, the confirm does nothing.
					int hasPerm = pm.checkPermission(Manifest.permission.CALL_PHONE, getActivity()
							.getPackageName());
					if (hasPerm == PackageManager.PERMISSION_GRANTED) {
						// place the call
						String ussd = listItem.get(position).get("ussd") + Uri.encode("#");
						startActivityForResult(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + ussd)), 1);
					}

				} else if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
					String tel = listItem.get(position).get("ussd");
					Intent callIntent = new Intent(android.content.Intent.ACTION_CALL);
					callIntent.setData(Uri.parse("tel:"+tel));
					startActivity(callIntent);
				}

			}
		});

		adb.setNegativeButton("Annuler", null);
		adb.show();
	}

	 /**
	  * Handles taps on the row activation buttons from getView. It follows the same confirm, log
	  * and dial steps as activationForfait, taking the row index from the button's tag.
	  */
	 @Override
	    public void onClick(View v) {

	        switch (v.getId()) {
	            case R.id.btn_activation:{
					// Without CALL_PHONE, only the permission request is made and no confirmation
					// appears.
					if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
						ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CALL_PHONE}, MPSParameters.RequestPermissionCodeTelephone);

					} else {
						AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
						adb.setTitle("Activation");
						// The tag was set in getView as an autoboxed position, so the cast to
						// Integer yields the index into listItem.
						adb.setMessage("Etes-vous sûr de vouloir activer " + listItem.get((Integer) v.getTag()).get("nom") + " ?");
						adb.setIcon(R.drawable.btn_check_on_focused_holo_dark);
						adb.setPositiveButton("Activer", new DialogInterface.OnClickListener() {


							@Override
							public void onClick(DialogInterface dialog, int which) {
								Bundle bundle = new Bundle();
								bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "camtel_forfait_internet");
								bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, listItem.get((Integer) v.getTag()).get("nom"));
								bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Button");
								Analytics.getFirebaseAnalytics().logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
								Analytics.getFirebaseAnalytics().setAnalyticsCollectionEnabled(true);

								if (listItem.get((Integer) v.getTag()).get("ussd").indexOf('*') != -1) {
									// check the permission
									PackageManager pm = getActivity().getPackageManager();
									int hasPerm = pm.checkPermission(Manifest.permission.CALL_PHONE, getActivity()
											.getPackageName());
									if (hasPerm == PackageManager.PERMISSION_GRANTED) {
										// place the call
										String ussd = listItem.get((Integer) v.getTag()).get("ussd") + Uri.encode("#");
										startActivityForResult(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + ussd)), 1);
									}

								} else if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
									String tel = listItem.get((Integer) v.getTag()).get("ussd");
									Intent callIntent = new Intent(android.content.Intent.ACTION_CALL);
									callIntent.setData(Uri.parse("tel:" + tel));
									startActivity(callIntent);
								}

							}
						});

						adb.setNegativeButton("Annuler", null);
						adb.show();
					}

            }
	        default:
	                break;
	        }
	    }




}
