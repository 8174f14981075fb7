/*
 * Lists the tariff plans that MtnDAO returns for plan number 1 and lets the user read one plan's
 * details or dial its USSD code. onCreateView opens the DAO, copies each ForfaitMTN into a string
 * map in listItem, and binds the plan names to the ListView. A row tap logs a Firebase Analytics
 * event and opens a dialog with four expandable sections. Both the row button and the dialog's
 * button lead to a confirmation that dials the code through ACTION_CALL. The DAO opened in
 * onCreateView is closed in onDestroyView.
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

/**
 * Handles clicks from the activation button in each list row itself; getView registers this
 * fragment as that button's listener.
 */
public class PlanTarifaire extends Fragment implements View.OnClickListener {

	final Activity context = this.getActivity();
	private String titre;
	ArrayList<HashMap<String, String>> listItem;
	private ListView list;
	/**
	 * Passed to getForfaits to pick which set of plans to load; it is never changed here, so it
	 * always loads plan set 1.
	 */
	private int numero = 1;
	ExpandableListMTNAdapter listAdapter;
	ExpandableListView expListView;
	List<String> listDataHeader;
	HashMap<String, List<String>> listDataChild;

	private MtnDAO forfaitDAO;
	private final String[] choice = { "D\u00e9tails", "Codes-courts", "Prix" };
	/**
	 * The four section headers of the details dialog, in the order they are shown; they are also
	 * the keys of listDataChild.
	 */
	private final String[] titleExpandable = { "Pr\u00e9sentation", "D\u00e9tails",
			"Codes-courts", "Prix" };

	Button activation_forfait;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View rootView = inflater.inflate(
				R.layout.activity_list_activity_mtn, container, false);

		// The headers are built once per view and reused by every dialog, which reads them by
		// index 0 to 3.
		listDataHeader = new ArrayList<String>();

		for (int i = 0; i < titleExpandable.length; i++) {
			listDataHeader.add(titleExpandable[i]);
		}

		list = (ListView) rootView.findViewById(R.id.listview_mtn);

		// The DAO stays open for the view's lifetime, and onDestroyView closes it.
		forfaitDAO = new MtnDAO(getActivity());
		forfaitDAO.Open();
		List<ForfaitMTN> values = forfaitDAO.getForfaits(numero);

		// When no plans come back, listItem stays null and the list gets no adapter or listeners,
		// so it shows nothing.
		if (values.size() > 0) {
			listItem = new ArrayList<HashMap<String, String>>();

			// initialize the item list
			for (int i = 0; i < values.size(); i++) {
				// creation of a map which stores the fields of one plan
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("nom", values.get(i).getNom());
				map.put("prix", values.get(i).getPrix());
				map.put("code", values.get(i).getCode());
				map.put("ussd", values.get(i).getUssd());
				map.put("presentation", values.get(i).getPresentation());
				map.put("details", values.get(i).getDetails());
				listItem.add(map);
			}

			// Names are copied in the same order as listItem, so an adapter position is also an
			// index into listItem and its maps.
			String[] listF ;
			listF = new String[listItem.size()];
			for (int i = 0; i < listItem.size(); i++) {
				listF[i] = listItem.get(i).get("nom").toString();
			}

			// create new ArrayAdapter
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity().getBaseContext(),
					R.layout.target_item, R.id.item_title, listF) {
				// Reuses the ArrayAdapter row, which fills item_title with the name, and then sets
				// up the row's activation button; the Integer tag carries the row position to
				// onClick.
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					View row = super.getView(position, convertView, parent);
					View activation = row.findViewById(R.id.btn_activation);
					// show the activation button only for plans with a USSD code
					if (listItem.get(position).get("ussd").length() > 0) {
						activation.setVisibility(View.VISIBLE);
						activation.setTag(Integer.valueOf(position));
						activation.setOnClickListener(PlanTarifaire.this);
					} else {
						activation.setVisibility(View.GONE);
					}
					activation.setTag(Integer.valueOf(position));
					activation.setOnClickListener(PlanTarifaire.this);
					return row;
				}
			};

            list.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                }
                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // The top of the first child is negative once the first row has scrolled
                    // partly off screen; an empty list counts as 0.
                    int topRowVerticalPosition = (list == null || list.getChildCount() == 0) ?
                            0 : list.getChildAt(0).getTop();
                    // Pull-to-refresh works only when the list is at its very top. For example,
                    // firstVisibleItem 0 with a top of -12 turns it off, and 0 with a top of 0
                    // turns it on.
                    MTNActivity.swipeRefreshLayout.setEnabled(firstVisibleItem == 0 && topRowVerticalPosition >= 0);
                }
            });

            list.setAdapter(adapter);
			// push event onClickListItem enabled on ListView
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, final View v,
						final int position, long id) {

					// Gives the plan name, because the adapter's items are the listF names.
					String titre = (String) parent.getItemAtPosition(position);

					String presentation = listItem.get(position).get(
							"presentation");
					String details = listItem.get(position).get(
							"details");
					String code = listItem.get(position).get("code");
					String prix = listItem.get(position).get("prix");


					//firebase send event
					Bundle bundle = new Bundle();
					bundle.putString(FirebaseAnalytics.Param.ITEM_ID,  "mtn_plan_tarifaire");
					bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, titre);
					bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Item");

					Analytics.getFirebaseAnalytics().logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
					Analytics.getFirebaseAnalytics().setAnalyticsCollectionEnabled(true);

					// Each section holds exactly one child: the plan's single value for that
					// header.
					final List<String> listPresentation = new ArrayList<String>();
					listPresentation.add(presentation);
					final List<String> listDetails = new ArrayList<String>();
					listDetails.add(details);
					final List<String> listCode = new ArrayList<String>();
					listCode.add(code);
					final List<String> listPrix = new ArrayList<String>();
					listPrix.add(prix);

					// Create the dialog_mtn (popup)
					final Dialog dialog = new Dialog(getActivity());
					dialog.setContentView(R.layout.dialog_mtn);
					dialog.setTitle(titre);

					// get the expandable listview from dialog_mtn
					expListView = (ExpandableListView) dialog
							.findViewById(R.id.lvExp);
					// preparing list data
					listDataChild = new HashMap<String, List<String>>();

					// Children are keyed by the header strings, so the headers and the map must
					// use the same text.
					listDataChild.put(listDataHeader.get(0),
							listPresentation); // Header, Child data
					listDataChild.put(listDataHeader.get(1), listDetails);
					listDataChild.put(listDataHeader.get(2), listCode);
					listDataChild.put(listDataHeader.get(3), listPrix);

					// A new adapter is built for each tap and stored in the shared listAdapter
					// field, replacing the one from any earlier dialog.
					listAdapter = new ExpandableListMTNAdapter(getActivity(),
							listDataHeader, listDataChild);

					// setting list adapter
					expListView.setAdapter(listAdapter);

					// Without a USSD code the activate_mtn button is left in its layout state, and
					// it gets no listener.
					if(listItem.get(position).get("ussd").length() > 0){
					// Let's get the "Activer" button within our popup
					activation_forfait = (Button) dialog
								.findViewById(R.id.activate_mtn);
						activation_forfait.setVisibility(View.VISIBLE);
						// Let's assign listener to our button
						activation_forfait.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// whether the call permission must still be asked for
								boolean featureRequestPhone = ActivityCompat.checkSelfPermission(
										getActivity(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED;

								// A permission request is made whenever CALL_PHONE is not granted;
								// the confirmation opens only once it is.
								if (featureRequestPhone) {
									// The grant result goes to the host activity with
									// MPSParameters.RequestPermissionCodeTelephone; this tap ends
									// here.
									ActivityCompat.requestPermissions(
											getActivity(),
											new String[]{Manifest.permission.CALL_PHONE},
											MPSParameters.RequestPermissionCodeTelephone);
								} else {

									activationForfait(position);

								}
							}
						});}

					// Display the popup
					dialog.show();
				}
			});
		}
		return rootView;
	}

	@Override
	public void onDestroyView() {
		// Closes the DAO opened in onCreateView, so the two calls stay paired across view
		// re-creation.
		forfaitDAO.close();
		super.onDestroyView();
	}

	/**
	 * Shows the activation confirmation for the plan at position, which is an index into listItem;
	 * onClick builds the same dialog inline.
	 */
	private void activationForfait(final int position) {
		AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
		adb.setTitle("Activation");
		adb.setMessage("Etes-vous s\u00fbr de vouloir activer "+listItem.get(position).get("nom")+" ?");
		adb.setIcon(R.drawable.btn_check_on_focused_holo_dark);
		adb.setPositiveButton("Activer", new AlertDialog.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {

				//firebase send event
				Bundle bundle = new Bundle();
				bundle.putString(FirebaseAnalytics.Param.ITEM_ID,  "mtn_plan_tarifaire");
				bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, listItem.get(position).get("nom"));
				bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Button");

				Analytics.getFirebaseAnalytics().logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
				Analytics.getFirebaseAnalytics().setAnalyticsCollectionEnabled(true);

				// A code containing '*' is treated as USSD and gets an encoded '#' appended. Any
				// other value is dialled as it stands.
				if (listItem.get(position).get("ussd").indexOf('*') != -1)
				{
					PackageManager pm = getActivity()
							.getPackageManager();
					int hasPerm = pm.checkPermission(Manifest.permission.CALL_PHONE,
							getActivity().getPackageName());
					// Both branches dial only when CALL_PHONE is already granted; otherwise the
					// confirmation closes with no call.
					if (hasPerm == PackageManager.PERMISSION_GRANTED) {

						String code = listItem.get(position).get("ussd");
						// A raw '#' would end the tel: URI's path, so it is sent encoded. For
						// example, "*123" becomes "tel:*123%23".
						String hash = Uri.encode("#");
						String ussd = code+hash;
						// Started with request code 1, but this fragment handles no result here.
						startActivityForResult(
								new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + ussd)), 1);
					}
				}  else if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {

					// For a value without '*', such as "123", the URI is "tel:123", with nothing
					// appended.
					String tel = listItem.get(position).get("ussd");
					Intent callIntent = new Intent(Intent.ACTION_CALL);
					callIntent.setData(Uri.parse("tel:" + tel));
					startActivity(callIntent);

				}
			}
		});
		// A null listener makes "Annuler" only dismiss the dialog.
		adb.setNegativeButton("Annuler", null);
		adb.show();
	}

	@Override
	public void onClick(final View v) {
		// Only the row activation button is handled; any other view id falls to default and does
		// nothing.
		switch (v.getId()) {
		case R.id.btn_activation:
			boolean featureRequestPhone = ActivityCompat.checkSelfPermission(
					getActivity(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED;
			if (featureRequestPhone) {
				ActivityCompat.requestPermissions(
						getActivity(),
						new String[]{Manifest.permission.CALL_PHONE},
						MPSParameters.RequestPermissionCodeTelephone);
			}else
			{

				AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
				adb.setTitle("Activation");
				// The tag set in getView is an Integer, and the cast unboxes it to the row's
				// listItem index.
				adb.setMessage("Etes-vous s\u00fbr de vouloir activer "+listItem.get((int) v.getTag()).get("nom")+" ?");
				adb.setIcon(R.drawable.btn_check_on_focused_holo_dark);
				adb.setPositiveButton("Activer", new AlertDialog.OnClickListener() {

					// This inline listener repeats the confirm logic of activationForfait, with
					// the position read from the button's tag instead of a parameter.
					public void onClick(DialogInterface dialog, int which) {

						//firebase send event
						Bundle bundle = new Bundle();
						bundle.putString(FirebaseAnalytics.Param.ITEM_ID,  "mtn_plan_tarifaire");
						bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, listItem.get((int) v.getTag()).get("nom"));
						bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Button");

						Analytics.getFirebaseAnalytics().logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
						Analytics.getFirebaseAnalytics().setAnalyticsCollectionEnabled(true);

						// The same rule as in activationForfait: a code with '*' is dialled as
						// USSD with an encoded '#', and any other value is dialled as a plain
						// number.
						if (listItem.get((int) v.getTag()).get("ussd").indexOf('*') != -1)
						{
							PackageManager pm = getActivity()
									.getPackageManager();
							int hasPerm = pm.checkPermission(Manifest.permission.CALL_PHONE,
									getActivity().getPackageName());
							if (hasPerm == PackageManager.PERMISSION_GRANTED) {

								// For example, a tag of 2 reads the third plan's ussd value, and
								// "*100" is dialled as "tel:*100%23".
								String code = listItem.get((int) v.getTag()).get("ussd");
								String hash = Uri.encode("#");
								String ussd = code+hash;
								startActivityForResult(
										new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + ussd)), 1);
							}
						}  else if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {

							String tel = listItem.get((int) v.getTag()).get("ussd");
							Intent callIntent = new Intent(Intent.ACTION_CALL);
							callIntent.setData(Uri.parse("tel:" + tel));
							startActivity(callIntent);

						}
					}
				});
				// "Annuler" closes the confirmation without dialling or logging an event.
				adb.setNegativeButton("Annuler", null);
				adb.show();

			}

			break;
		default:
			break;
		}

	}

}
