/*
 * Shows a list of forfaits loaded from the local OrangeDAO and lets the user read their details
 * and start an activation by phone call. onCreateView opens the DAO and copies each Forfait into a
 * string map in listItem. Every later step reads listItem by list position: the row buttons, the
 * detail dialog and the confirmation dialogs. Tapping a row opens a dialog with an expandable list
 * of presentation, code and price. An activation button, on a row or in that dialog, checks
 * CALL_PHONE, and a confirmation dialog then builds a tel: URI from the ussd value. The DAO opened
 * in onCreateView is closed in onDestroyView.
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
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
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

/**
 * Implements View.OnClickListener so that this one instance handles the activation button of every
 * row, with the row index carried in the button's tag.
 */
public class ServicePratique extends Fragment implements View.OnClickListener {
	/** The list. */
	private ListView list;
	/** The titre. */
	private String titre;
	/** The number. */
	private final String NUMBER = "orange";
	/** The numero. */
	private int numero = 4;
	/** The forfait dao. */
	private OrangeDAO forfaitDAO;
	/** The expandable list view of the dialog. */
	ExpandableListView expListView;
	/** The list adapter. */
	ExpandableListOrangeAdapter listAdapter;
	/** The list data header. */
	List<String> listDataHeader;
	/** The title expandable. */
	private final String[] titleExpandable = { "Présentation", "Codes d'activation", "Prix" };
	/** The list data child. */
	HashMap<String, List<String>> listDataChild;
	/** The list item. */
	ArrayList<HashMap<String, String>> listItem;
	/** The activation_forfait. */
	Button activation_forfait;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate le layout un pour le Fragment
		View rootView = inflater.inflate(R.layout.activity_list_activity_orange, container, false);

		// The headers are copied in order from titleExpandable, and the item dialog relies on
		// indexes 0, 1 and 2 meaning presentation, codes and price.
		listDataHeader = new ArrayList<String>();
		for (int i = 0; i < titleExpandable.length; i++) {
			listDataHeader.add(titleExpandable[i]);
		}

		// Récupération de la liste
		list = (ListView) rootView.findViewById(R.id.listview_orange);

		// The DAO stays open for the lifetime of the fragment's view and is closed in
		// onDestroyView, so each onCreateView call opens a new one.
		forfaitDAO = new OrangeDAO(getActivity().getApplicationContext());
		forfaitDAO.Open();
		List<Forfait> values = forfaitDAO.getForfaits(numero);

		// When getForfaits returns nothing, no adapter or listener is set and listItem stays null,
		// so the returned view holds an empty list.
		if (values.size() > 0) {
			// On crée la HashMap de notre liste
			listItem = new ArrayList<HashMap<String, String>>();

			// On remplit la HashMap pour avoir tous nos éléments de notre
			// liste
			for (int i = 0; i < values.size(); i++) {
				// Only these five keys are read later, and "ussd" alone decides whether activation
				// is offered and how the number is dialed.
				HashMap<String, String> map = new HashMap<>();
				map.put("nom", values.get(i).getNom());
				map.put("prix", values.get(i).getPrix());
				map.put("code", values.get(i).getCode());
				map.put("ussd", values.get(i).getUssd());
				map.put("presentation", values.get(i).getPresentation());
				listItem.add(map);
			}

			// listF holds only the names, in the same order as listItem, so an adapter position is
			// also a valid listItem index.
			String[] listF = new String[listItem.size()];
			for (int i = 0; i < listItem.size(); i++) {
				listF[i] = listItem.get(i).get("nom").toString();
			}

			ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity().getBaseContext(),
					R.layout.target_item, R.id.item_title, listF) {
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					View row = super.getView(position, convertView, parent);

					// ListView may recycle row views, so the button's visibility and tag are set
					// on every getView call rather than once.
					View activation = row.findViewById(R.id.btn_activation);

					// An empty ussd string hides the button; any non-empty value, for example
					// "*123", shows it.
					if (listItem.get(position).get("ussd").length() > 0) {
						activation.setVisibility(View.VISIBLE);
						activation.setTag(position);
						activation.setOnClickListener(ServicePratique.this);
					} else {
						activation.setVisibility(View.GONE);
					}
					// The tag stores the adapter position as an Integer, which onClick casts back
					// to index listItem.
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
					// Pull-to-refresh only when the list is scrolled to its top
					int topRowVerticalPosition = (list == null || list.getChildCount() == 0) ? 0 : list.getChildAt(0)
							.getTop();
					// swipeRefreshLayout is a static field of OrangeActivity, shared with that
					// activity. For example, firstVisibleItem 0 with top 0 enables it, while top
					// -12, a partly scrolled first row, disables it.
					OrangeActivity.swipeRefreshLayout.setEnabled(firstVisibleItem == 0 && topRowVerticalPosition >= 0);
				}
			});

			list.setAdapter(adapter);
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, final View v, final int position, long id) {

					// On recupere le titre de l'élément cliqué à l'aide
					// de son adapter
					String titre = (String) parent.getItemAtPosition(position);
					// parent.getItemAtPosition gives the name, and the other fields come from
					// listItem at the same position, since both lists share one order.
					String presentation = listItem.get(position).get("presentation");
					String code = listItem.get(position).get("code");
					String prix = listItem.get(position).get("prix");

					Bundle bundle = new Bundle();
					// A row tap is logged with content type "Item", which separates it from the
					// "Button" events logged when an activation is confirmed.
					bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "orange_service_pratique");
					bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, titre);
					bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Item");
					Analytics.getFirebaseAnalytics().logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
					Analytics.getFirebaseAnalytics().setAnalyticsCollectionEnabled(true);

					List<String> listPresentation = new ArrayList<String>();
					listPresentation.add(presentation);

					List<String> listCode = new ArrayList<String>();
					listCode.add(code);

					List<String> listPrix = new ArrayList<String>();
					listPrix.add(prix);

					// A new dialog is built on every tap, and expListView, activation_forfait,
					// listDataChild and listAdapter are overwritten, so these fields always refer
					// to the latest dialog.
					final Dialog dialog = new Dialog(getActivity());
					dialog.setContentView(R.layout.dialog_orange);
					dialog.setTitle(titre);
					expListView = (ExpandableListView) dialog.findViewById(R.id.lvExp);
					activation_forfait = (Button) dialog.findViewById(R.id.activation_orange);
					listDataChild = new HashMap<String, List<String>>();
					// Each header maps to a one-element list, so each group expands to exactly one
					// child line.
					listDataChild.put(listDataHeader.get(0), listPresentation); // Header, Child data
					listDataChild.put(listDataHeader.get(1), listCode);
					listDataChild.put(listDataHeader.get(2), listPrix);
					listAdapter = new ExpandableListOrangeAdapter(getActivity(), listDataHeader, listDataChild);
					expListView.setAdapter(listAdapter);

					// The dialog button is made visible and given a listener only when ussd is
					// non-empty; otherwise it keeps the state the layout gives it.
					if (listItem.get(position).get("ussd").length() > 0) {
						activation_forfait = (Button) dialog.findViewById(R.id.activation_orange);
						activation_forfait.setVisibility(activation_forfait.VISIBLE);
						activation_forfait.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// The permission request happens when CALL_PHONE is not granted.
								// Otherwise the confirmation dialog opens directly. Request code 2
								// is shared with the row button in onClick.
								if (ActivityCompat.checkSelfPermission(getActivity(),
										Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
									ActivityCompat.requestPermissions(
											getActivity(),
											new String[] { android.Manifest.permission.CALL_PHONE },
											MPSParameters.RequestPermissionCodeTelephone);
								} else {
									// position is the final parameter of onItemClick, so the
									// confirmation always refers to the row that opened this
									// dialog.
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
		// Closes the DAO opened in onCreateView; it was assigned before the empty-list check, so
		// it is set whenever onCreateView completed.
		forfaitDAO.close();
		super.onDestroyView();
	}

	/**
	 * Activation forfait.
	 *
	 * @param position            the position
	 */
	private void activationForfait(final int position) {
		// Asks for confirmation, then on "Activer" logs the event and dials the ussd value in one
		// of three forms chosen by its characters. A value containing '*' is wrapped in encoded
		// '#'. A value containing '$' loses its first character and is then wrapped. Any other
		// value is dialed as stored. For example, "*123" becomes tel:%23*123%23 and "$456" becomes
		// tel:%23456%23. Each branch dials only when CALL_PHONE is granted and otherwise does
		// nothing.
		AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
		adb.setTitle("Activation");
		adb.setMessage("Etes-vous sûr de vouloir activer " + listItem.get(position).get("nom") + " ?");
		adb.setIcon(R.drawable.btn_check_on_focused_holo_dark);
		adb.setPositiveButton("Activer", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				Bundle bundle = new Bundle();
				bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "orange_service_pratique");
				bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, listItem.get(position).get("nom"));
				bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Button");
				Analytics.getFirebaseAnalytics().logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
				Analytics.getFirebaseAnalytics().setAnalyticsCollectionEnabled(true);

				// '*' is tested first, so a value holding both '*' and '$' takes this branch and
				// keeps its '$'.
				if (listItem.get(position).get("ussd").indexOf('*') != -1) {
					PackageManager pm = getActivity().getPackageManager();
					int hasPerm = pm.checkPermission(Manifest.permission.CALL_PHONE, getActivity().getPackageName());
					if (hasPerm == PackageManager.PERMISSION_GRANTED) {
						String code = listItem.get(position).get("ussd");
						// Uri.encode turns '#' into "%23", so the tel: URI does not read it as the
						// start of a fragment.
						code = Uri.encode("#") + code + Uri.encode("#");
						startActivityForResult(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + code)), 1);
					}
				} else {
					if (listItem.get(position).get("ussd").indexOf('$') != -1) {
						PackageManager pm = getActivity().getPackageManager();
						int hasPerm = pm.checkPermission(Manifest.permission.CALL_PHONE, getActivity()
								.getPackageName());
						if (hasPerm == PackageManager.PERMISSION_GRANTED) {
							String code = listItem.get(position).get("ussd");
							// substring(1) drops only the first character, whatever it is, so
							// "$456" yields "%23456%23".
							code = Uri.encode("#") + code.substring(1, code.length()) + Uri.encode("#");
							startActivityForResult(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + code)), 1);
						}
					} else if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {

						// A value with neither '*' nor '$' is dialed as an ordinary number, as
						// stored, also only with the permission.
						String tel = listItem.get(position).get("ussd");
						Intent callIntent = new Intent(Intent.ACTION_CALL);
						callIntent.setData(Uri.parse("tel:" + tel));
						startActivity(callIntent);
					}
				}
			}
		});
		// A null listener means "Annuler" only dismisses the dialog.
		adb.setNegativeButton("Annuler", null);
		adb.show();
	}

	@Override
	public void onClick(View v) {
		// Only btn_activation is handled; a click from any other id does nothing.
		switch (v.getId()) {
		case R.id.btn_activation:
			// This is the same CALL_PHONE gate as the dialog button, and it requests the
			// permission with MPSParameters.RequestPermissionCodeTelephone.
			if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(getActivity(),
						new String[] { android.Manifest.permission.CALL_PHONE }, MPSParameters.RequestPermissionCodeTelephone);
			} else {
				AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
				adb.setTitle("Activation");
				// v is the tapped row button, captured by the inner listener, and its tag is
				// unboxed again here and on confirm to reach the row's entry.
				adb.setMessage("Etes-vous sûr de vouloir activer "
						+ listItem.get((int) (Integer) v.getTag()).get("nom") + " ?");
				adb.setIcon(R.drawable.btn_check_on_focused_holo_dark);
				adb.setPositiveButton("Activer", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						Bundle bundle = new Bundle();
						bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "orange_service_pratique");
						bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, listItem.get((int) (Integer) v.getTag())
								.get("nom"));
						bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Button");
						Analytics.getFirebaseAnalytics().logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
						Analytics.getFirebaseAnalytics().setAnalyticsCollectionEnabled(true);

						// This follows the same three-way dispatch as activationForfait, with the
						// row taken from the tag instead of a parameter.
						if (listItem.get((int) (Integer) v.getTag()).get("ussd").indexOf('*') != -1) {
							PackageManager pm = getActivity().getPackageManager();
							int hasPerm = pm.checkPermission(Manifest.permission.CALL_PHONE, getActivity()
									.getPackageName());
							if (hasPerm == PackageManager.PERMISSION_GRANTED) {
								String code = listItem.get((int) (Integer) v.getTag()).get("ussd");
								code = Uri.encode("#") + code + Uri.encode("#");
								// Request code 1 is the same one activationForfait passes to
								// startActivityForResult.
								startActivityForResult(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + code)), 1);
							}
						} else {
							if (listItem.get((int) (Integer) v.getTag()).get("ussd").indexOf('$') != -1) {
								PackageManager pm = getActivity().getPackageManager();
								int hasPerm = pm.checkPermission(Manifest.permission.CALL_PHONE, getActivity()
										.getPackageName());
								if (hasPerm == PackageManager.PERMISSION_GRANTED) {
									String code = listItem.get((int) (Integer) v.getTag()).get("ussd");
									code = Uri.encode("#") + code.substring(1, code.length()) + Uri.encode("#");
									startActivityForResult(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + code)), 1);
								}
							} else if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {

								String tel = listItem.get((int) (Integer) v.getTag()).get("ussd");
								Intent callIntent = new Intent(Intent.ACTION_CALL);
								callIntent.setData(Uri.parse("tel:" + tel));
								startActivity(callIntent);
							}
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
