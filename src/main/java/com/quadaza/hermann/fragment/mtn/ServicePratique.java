/*
 * Lists the offers that the local database returns for category 4 and lets the user read an
 * offer's details or dial its activation code. onCreateView opens the DAO, copies each offer into
 * a string map in listItem, and binds the offer names to a ListView. Every later handler relies on
 * listItem keeping the adapter's order, so a row position maps straight back to its offer. Tapping
 * a row opens a dialog with four expandable sections. The activation button, in the row or in the
 * dialog, checks CALL_PHONE, asks for confirmation, logs an analytics event and starts a call, and
 * the DAO opened in onCreateView is closed in onDestroyView.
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

public class ServicePratique extends Fragment implements View.OnClickListener {
	final Activity context = getActivity();

	/**
	 * Category number passed to getForfaits; it selects which offers this fragment lists.
	 */
	private int numero = 4;
	private MtnDAO forfaitDAO;
	private ListView list;
	private final String[] choice = {"Détails", "Codes-courts", "Prix"};
	/**
	 * Group headers of the details dialog; the item click handler maps indexes 0 to 3 to
	 * presentation, details, code and price, so reordering or removing an entry changes what each
	 * header shows.
	 */
	private final String[] titleExpandable = {"Présentation", "Détails", "Codes-courts", "Prix"};
	Button activation_forfait;
	private String titre;
	/**
	 * One map per offer with keys nom, prix, code, ussd, presentation and details; it stays null
	 * when the query returns no rows, and in that case no adapter or listener is ever set.
	 */
	ArrayList<HashMap<String, String>> listItem;
	ExpandableListView expListView;
	ExpandableListMTNAdapter listAdapter;
	List<String> listDataHeader;
	/**
	 * Rebuilt on every row tap, so it only ever holds the children of the offer currently shown in
	 * the dialog.
	 */
	HashMap<String, List<String>> listDataChild;

	public ServicePratique() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.activity_list_activity_mtn, container, false);
		// === Groups for expandable ListView ===
		listDataHeader = new ArrayList<String>();
		// Headers are copied in array order; the dialog reads them back by index.
		for (int i = 0; i < titleExpandable.length; i++) {
			listDataHeader.add(titleExpandable[i]);
		}

		list = (ListView) rootView.findViewById(R.id.listview_mtn);
		forfaitDAO = new MtnDAO(getActivity());
		// Open must come before getForfaits; the DAO then stays open until onDestroyView closes
		// it.
		forfaitDAO.Open();
		List<ForfaitMTN> values = forfaitDAO.getForfaits(numero);
		// With an empty result the inflated layout is returned with an empty list and no
		// listeners.
		if (values.size() > 0) {
			listItem = new ArrayList<HashMap<String, String>>();
			for (int i = 0; i < values.size(); i++) {
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("nom", values.get(i).getNom());
				map.put("prix", values.get(i).getPrix());
				map.put("code", values.get(i).getCode());
				map.put("ussd", values.get(i).getUssd());
				map.put("presentation", values.get(i).getPresentation());
				map.put("details", values.get(i).getDetails());
				listItem.add(map);
			}
			// listF holds only the names, in the same order as listItem, so adapter position p and
			// listItem.get(p) always describe the same offer.
			String[] listF = new String[listItem.size()];

			for (int i = 0; i < listItem.size(); i++) {
				listF[i] = listItem.get(i).get("nom").toString();
			}
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity().getBaseContext(),
					R.layout.target_item, R.id.item_title, listF) {
				// Reuses ArrayAdapter's row and configures its activation button; an empty ussd
				// hides the button, and every ussd value is expected to be non-null for length()
				// to work.
				public View getView(final int position, View convertView, ViewGroup parent) {
					View row = super.getView(position, convertView, parent);
					View activation = row.findViewById(R.id.btn_activation);
					if (listItem.get(position).get("ussd").length() > 0) {
						activation.setVisibility(View.VISIBLE);
						activation.setTag(position);
						activation.setOnClickListener(ServicePratique.this);
					} else {
						activation.setVisibility(View.GONE);
					}
					// Tag and listener are set on every call, so a recycled row always carries its
					// current position, which onClick reads back.
					activation.setTag(position);
					activation.setOnClickListener(ServicePratique.this);
					return row;
				}
			};

			list.setOnScrollListener(new AbsListView.OnScrollListener() {

				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {

				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
					// Top edge of the first visible child, or 0 when the list has no children yet.
					int topRowVerticalPosition = (list == null || list.getChildCount() == 0) ? 0 : list.getChildAt(0).getTop();
					// Pull-to-refresh is enabled only when the list sits at its very top:
					// firstVisibleItem 0 with a top of -12 gives false, while a top of 0 gives
					// true.
					MTNActivity.swipeRefreshLayout.setEnabled((firstVisibleItem == 0 && topRowVerticalPosition >= 0));
				}
			});
			list.setAdapter(adapter);
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {

					// The adapter item is the offer name from listF, which matches
					// listItem.get(position).
					final String titre = (String) parent.getItemAtPosition(position);
					final String presentation = listItem.get(position).get("presentation");
					final String details = listItem.get(position).get("details");
					final String code = listItem.get(position).get("code");
					final String prix = listItem.get(position).get("prix");


					Bundle bundle = new Bundle();
					bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "mtn_service_pratique");
					bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, titre);
					bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Item");
					// Logs a select_content event carrying the tapped offer's name as the item
					// name.
					Analytics.getFirebaseAnalytics().logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
					Analytics.getFirebaseAnalytics().setAnalyticsCollectionEnabled(true);
					// On construit le Dialog pour afficher les détails
					List<String> listPresentation = new ArrayList<String>();
					// Each section gets a one-element child list holding the offer's single text.
					listPresentation.add(presentation);

					List<String> listDetails = new ArrayList<String>();
					listDetails.add(details);

					List<String> listCode = new ArrayList<String>();
					listCode.add(code);

					List<String> listPrix = new ArrayList<String>();
					listPrix.add(prix);

					// A new dialog is built for every tap, and the expListView and listAdapter
					// fields are overwritten each time.
					final Dialog dialog = new Dialog(getActivity());
					dialog.setContentView(R.layout.dialog_mtn);
					dialog.setTitle(titre);

					expListView = (ExpandableListView) dialog.findViewById(R.id.lvExp);

					listDataChild = new HashMap<String, List<String>>();
					// Header text is the key, so two identical headers would make one section's
					// children replace the other's.
					listDataChild.put(listDataHeader.get(0), listPresentation); // Header, Child data
					listDataChild.put(listDataHeader.get(1), listDetails);
					listDataChild.put(listDataHeader.get(2), listCode);
					listDataChild.put(listDataHeader.get(3), listPrix);

					listAdapter = new ExpandableListMTNAdapter(getActivity(), listDataHeader, listDataChild);

					// Setting listAdapter
					expListView.setAdapter(listAdapter);

					// The dialog's activation button is shown only when the offer has a non-empty
					// ussd value.
					if (listItem.get(position).get("ussd").length() > 0) {
						activation_forfait = (Button) dialog.findViewById(R.id.activate_mtn);
						activation_forfait.setVisibility(View.VISIBLE);
						activation_forfait.setOnClickListener(new Button.OnClickListener() {
							public void onClick(View view) {

								// Si l'user refuse ou n'a pas encore autorisé l'appel
								if (ActivityCompat.checkSelfPermission(getActivity(),
										Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
									// Only the request is sent, with the code from MPSParameters;
									// the activation does not continue here, so the user taps
									// again once the permission is granted.
									ActivityCompat.requestPermissions(getActivity(),
											new String[] { Manifest.permission.CALL_PHONE },
											MPSParameters.RequestPermissionCodeTelephone);
								}
								else {
									// position is the final parameter captured from onItemClick
									// and indexes listItem.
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
		// Closes the DAO opened in onCreateView; it assumes onCreateView has already set
		// forfaitDAO.
		forfaitDAO.close();
		super.onDestroyView();
	}

	/**
	 * Shows a confirmation dialog for the offer at position; only the Activer button logs the
	 * event and places the call.
	 */
	private void activationForfait(final int position) {
		AlertDialog.Builder adb=new AlertDialog.Builder(getActivity());
		adb.setTitle("Activation");
		adb.setMessage("Etes-vous sûr de vouloir activer "+listItem.get(position).get("nom")+" ?");
		adb.setIcon(R.drawable.btn_check_on_focused_holo_dark);
		adb.setPositiveButton("Activer", new AlertDialog.OnClickListener() {
			public void onClick(DialogInterface dialog, int i) {

				Bundle bundle = new Bundle();
				bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "mtn_service_pratique");
				bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, listItem.get(position).get("nom"));
				bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Button");
				Analytics.getFirebaseAnalytics().logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
				Analytics.getFirebaseAnalytics().setAnalyticsCollectionEnabled(true);
				// On test si c'est une activation USSD ou pas

				if (listItem.get(position).get("ussd").indexOf('*')!=-1) {
					// A value containing '*' takes this USSD branch; the permission is checked
					// again through PackageManager, and without it nothing is dialled.
					PackageManager pm = getActivity().getPackageManager();
					int hasPerm = pm.checkPermission(Manifest.permission.CALL_PHONE, getActivity().getPackageName());
					if (hasPerm == PackageManager.PERMISSION_GRANTED) {
						String code = listItem.get(position).get("ussd");
						// In a tel: URI a raw '#' would start the fragment and drop out of the
						// number, so it is percent-encoded: a ussd value of "*100*1" is dialled as
						// "tel:*100*1%23".
						String encodedHash = Uri.encode("#");
						code = code + encodedHash;
						// The closing '#' is added here, so stored values contain no trailing '#'.
						startActivityForResult(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + code)), 1);
					}

				} else if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
					// Strings without '*' are treated as a plain phone number, dialled with the
					// same permission check.
					String tel = listItem.get(position).get("ussd");
					Intent callIntent = new Intent(Intent.ACTION_CALL);
					callIntent.setData(Uri.parse("tel:" + tel));
					startActivity(callIntent);
				}
			}
		});
		// A null listener means Annuler only dismisses the dialog.
		adb.setNegativeButton("Annuler", null);
		adb.show();
	}
	@Override
	public void onClick(final View v) {
		// Only the row activation button is handled; other view ids do nothing.
		switch (v.getId()) {
			case R.id.btn_activation:

				// The row button path checks the permission first and then runs the same
				// confirmation, analytics and dialling steps as activationForfait, taking the
				// position from the view's tag.
				if (ActivityCompat.checkSelfPermission(getActivity(),
						Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
					ActivityCompat.requestPermissions(getActivity(),
							new String[] { Manifest.permission.CALL_PHONE },
							MPSParameters.RequestPermissionCodeTelephone);
				}
				else {
					AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
					adb.setTitle("Activation");
					// The tag is the Integer set in getView; unboxed, it indexes listItem.
					adb.setMessage("Etes-vous sûr de vouloir activer " + listItem.get((Integer) v.getTag()).get("nom") + " ?");
					adb.setIcon(R.drawable.btn_check_on_focused_holo_dark);
					adb.setPositiveButton("Activer", new AlertDialog.OnClickListener() {
						public void onClick(DialogInterface dialog, int i) {

							Bundle bundle = new Bundle();
							bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "mtn_service_pratique");
							// v is final, so the callback reads the tag when the user confirms,
							// not when the dialog was built.
							bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, listItem.get((Integer) v.getTag()).get("nom"));
							bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Button");
							Analytics.getFirebaseAnalytics().logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
							Analytics.getFirebaseAnalytics().setAnalyticsCollectionEnabled(true);
							// On test si c'est une activation USSD ou pas

							if (listItem.get((Integer) v.getTag()).get("ussd").indexOf('*')!=-1) {
								PackageManager pm = getActivity().getPackageManager();
								int hasPerm = pm.checkPermission(Manifest.permission.CALL_PHONE, getActivity().getPackageName());
								if (hasPerm == PackageManager.PERMISSION_GRANTED) {
									String code = listItem.get((Integer) v.getTag()).get("ussd");
									String encodedHash=Uri.encode("#");
									code=code+encodedHash;
									startActivityForResult(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + code)), 1);
								}

							} else if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
								String tel = listItem.get((Integer) v.getTag()).get("ussd");
								Intent callIntent = new Intent(Intent.ACTION_CALL);
								callIntent.setData(Uri.parse("tel:" + tel));
								startActivity(callIntent);
							}
						}
					});
					adb.setNegativeButton("Annuler", null);
					adb.show();
				}
				break;
		}
	}
}
