/*
 * Lists the offers that the local database returns for category 1 and lets the user read an
 * offer's details or dial its activation code. onCreateView opens the DAO with the application
 * context, copies each offer into a string map in listItem, and binds the names to a ListView
 * whose positions match listItem. Tapping a row opens a dialog with three expandable sections:
 * presentation, activation codes and price. The activation button, in the row or in the dialog,
 * checks CALL_PHONE, asks for confirmation, logs an analytics event and starts a call, and the DAO
 * is closed in onDestroyView.
 */
package com.quadaza.hermann.fragment.nexttel;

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
import com.quadaza.hermann.adapter.ExpandableListNexttelAdapter;
import com.quadaza.hermann.bdNexttel.NexttelDAO;
import com.quadaza.hermann.controller.MPSParameters;
import com.quadaza.hermann.mps.NexttelActivity;
import com.quadaza.hermann.mps.R;
import com.quadaza.hermann.to.Forfait;
import com.quadaza.hermann.utilities.Analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class EcoPackage extends Fragment implements View.OnClickListener
{
	private final String NUMBER = "nexttel";

	private NexttelDAO forfaitDAO;
	private ListView list;
	/**
	 * Dialog headers; the item click handler maps indexes 0 to 2 to presentation, code and price,
	 * so the array must keep three entries in this order.
	 */
	private final String[] titleExpandable = {"Présentation", "Codes d'activation", "Prix"};
	/**
	 * Category number passed to getForfaits to pick the listed offers.
	 */
	private int numero = 1;
	Button activation_forfait;
	private String titre;

	/**
	 * One map per offer with keys nom, prix, code, ussd and presentation; it stays null when no
	 * rows come back.
	 */
	ArrayList<HashMap<String, String>> listItem;

	ExpandableListView expListView;
	ExpandableListNexttelAdapter listAdapter;
	List<String> listDataHeader;
	/**
	 * Replaced on every row tap with the children of the tapped offer.
	 */
	HashMap<String, List<String>> listDataChild;

	public EcoPackage()
	{
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.activity_list_activity_nexttel, container, false);

		// === Groups for expandable ListView ===
		listDataHeader = new ArrayList<>();
		// Headers are copied in array order and read back by index in the dialog.
		for (int i = 0; i < titleExpandable.length; i++) {
			listDataHeader.add(titleExpandable[i]);
		}

		list = (ListView) rootView.findViewById(R.id.listview_nexttel);
		forfaitDAO = new NexttelDAO(getActivity().getApplicationContext());
		// Open must precede getForfaits; close runs in onDestroyView.
		forfaitDAO.Open();
		List<Forfait> values = forfaitDAO.getForfaits(numero);

		// An empty result leaves the list without adapter or listeners.
		if (values.size() > 0) {

			listItem = new ArrayList<>();
			for(int i = 0; i < values.size(); i++) {
				HashMap<String, String> map = new HashMap<>();
				map.put("nom", values.get(i).getNom());
				map.put("prix", values.get(i).getPrix());
				map.put("code", values.get(i).getCode());
				map.put("ussd", values.get(i).getUssd());
				map.put("presentation", values.get(i).getPresentation());
				listItem.add(map);
			}
			// Names only, in listItem order, so adapter positions index listItem directly.
			String[] listF = new String[listItem.size()];

			for (int i = 0; i < listItem.size(); i++) {
				listF[i] = listItem.get(i).get("nom").toString();
			}
			ArrayAdapter<String> adapter=new ArrayAdapter<String>(getActivity().getBaseContext(), R.layout.target_item, R.id.item_title, listF) {
				// Sets up each row's activation button: an empty ussd hides it, and ussd is
				// expected to be non-null.
				public View getView(final int position, View convertView, ViewGroup parent) {
					View row = super.getView(position, convertView, parent);
					View activation = row.findViewById(R.id.btn_activation);
					if (listItem.get(position).get("ussd").length()>0) {
						activation.setVisibility(View.VISIBLE);
						activation.setTag(position);
						activation.setOnClickListener(EcoPackage.this);
					} else {
						activation.setVisibility(View.GONE);
					}
					// Reset on every call so a recycled row carries its current position for
					// onClick.
					activation.setTag(position);
					activation.setOnClickListener(EcoPackage.this);
					return row;
				}
			};

			list.setOnScrollListener(new AbsListView.OnScrollListener() {

				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {

				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
					// 0 when no child is laid out, otherwise the first child's top edge.
					int topRowVerticalPosition = (list == null || list.getChildCount() == 0) ? 0 : list.getChildAt(0).getTop();
					// Refresh is allowed only at the top: firstVisibleItem 0 with top -8 gives
					// false, with top 0 gives true.
					NexttelActivity.swipeRefreshLayout.setEnabled((firstVisibleItem == 0 && topRowVerticalPosition >= 0));
				}
			});
			list.setAdapter(adapter);
			list.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> parent, final View view, final int position, long id)
				{

					final String titre = (String) parent.getItemAtPosition(position);
					final String presentation = listItem.get(position).get("presentation");
					final String code = listItem.get(position).get("code");
					final String prix = listItem.get(position).get("prix");


					Bundle bundle = new Bundle();
					bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "nexttel_eco_package");
					bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, titre);
					bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Item");
					// Logs select_content with the offer name as the item name.
					Analytics.getFirebaseAnalytics().logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
					Analytics.getFirebaseAnalytics().setAnalyticsCollectionEnabled(true);
					// On construit le Dialog pour afficher les détails
					List<String> listPresentation = new ArrayList<>();
					// Each of the three sections holds a single child string.
					listPresentation.add(presentation);

					List<String> listCode = new ArrayList<>();
					listCode.add(code);

					List<String> listPrix = new ArrayList<>();
					listPrix.add(prix);

					// A fresh dialog is built per tap, and the expListView and listAdapter fields
					// are overwritten.
					final Dialog dialog=new Dialog(getActivity());
					dialog.setContentView(R.layout.dialog_nexttel);
					dialog.setTitle(titre);

					expListView = (ExpandableListView) dialog.findViewById(R.id.lvExp);

					listDataChild = new HashMap<String, List<String>>();
					// Header strings are the map keys that the adapter uses to look up each
					// section's children.
					listDataChild.put(listDataHeader.get(0), listPresentation); // Header, Child data
					listDataChild.put(listDataHeader.get(1), listCode);
					listDataChild.put(listDataHeader.get(2), listPrix);

					listAdapter = new ExpandableListNexttelAdapter(getActivity(), listDataHeader, listDataChild);

					// Setting listAdapter
					expListView.setAdapter(listAdapter);

					// The activation button appears only for offers with a non-empty ussd value.
					if (listItem.get(position).get("ussd").length()>0) {
						activation_forfait = (Button) dialog.findViewById(R.id.activation_nexttel);
						activation_forfait.setVisibility(View.VISIBLE);
						activation_forfait.setOnClickListener(new Button.OnClickListener() {
							public void onClick(View view) {

								// Si l'user refuse ou n'a pas encore autorisé l'appel
								if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
									// Only requests the permission; the user must tap again after
									// granting it.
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
		// Pairs with Open in onCreateView, which must have set forfaitDAO.
		forfaitDAO.close();
		super.onDestroyView();
	}

	/**
	 * Confirms the activation of the offer at position; the call is placed only after Activer is
	 * pressed.
	 */
	private void activationForfait(final int position) {
		AlertDialog.Builder adb=new AlertDialog.Builder(getActivity());
		adb.setTitle("Activation");
		adb.setMessage("Etes-vous sûr de vouloir activer "+listItem.get(position).get("nom")+" ?");
		adb.setIcon(R.drawable.btn_check_on_focused_holo_dark);
		adb.setPositiveButton("Activer", new AlertDialog.OnClickListener() {
			public void onClick(DialogInterface dialog, int i) {

				Bundle bundle = new Bundle();
				bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "nexttel_eco_package");
				bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, listItem.get(position).get("nom"));
				bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Button");
				Analytics.getFirebaseAnalytics().logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
				Analytics.getFirebaseAnalytics().setAnalyticsCollectionEnabled(true);
				// On test si c'est une activation USSD ou pas

				if (listItem.get(position).get("ussd").indexOf('*')!=-1) {
					// USSD branch, chosen when the value contains '*'; without the permission
					// nothing is dialled.
					PackageManager pm = getActivity().getPackageManager();
					int hasPerm = pm.checkPermission(Manifest.permission.CALL_PHONE, getActivity().getPackageName());
					if (hasPerm == PackageManager.PERMISSION_GRANTED) {
						String code = listItem.get(position).get("ussd");
						// '#' is percent-encoded so it stays part of the tel: number instead of
						// becoming a URI fragment: "*100*1" becomes "tel:*100*1%23".
						String encodedHash=Uri.encode("#");
						code=code+encodedHash;
						startActivityForResult(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + code)), 1);
					}

				} else if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
					// Values without '*' are dialled as a plain number, also only with the
					// permission.
					String tel = listItem.get(position).get("ussd");
					Intent callIntent = new Intent(Intent.ACTION_CALL);
					callIntent.setData(Uri.parse("tel:" + tel));
					startActivity(callIntent);
				}
			}
		});
		// Annuler has no listener and only closes the dialog.
		adb.setNegativeButton("Annuler", null);
		adb.show();
	}
	@Override
	public void onClick(final View v) {
		// Only btn_activation is handled.
		switch (v.getId())
		{
			case R.id.btn_activation:

				// Permission first; once granted, the same confirmation and dialling steps as
				// activationForfait run, with the position taken from the tag.
				if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
					ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CALL_PHONE}, MPSParameters.RequestPermissionCodeTelephone);
				} else {
					AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
					adb.setTitle("Activation");
					// The tag is the Integer position set in getView.
					adb.setMessage("Etes-vous sûr de vouloir activer " + listItem.get((Integer) v.getTag()).get("nom") + " ?");
					adb.setIcon(R.drawable.btn_check_on_focused_holo_dark);
					adb.setPositiveButton("Activer", new AlertDialog.OnClickListener() {
						public void onClick(DialogInterface dialog, int i) {

							Bundle bundle = new Bundle();
							bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "nexttel_eco_package");
							// The tag is read again inside the callback, when the user confirms.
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
