/*
 * Shows four category buttons and, when the view is created, opens the OrangeDAO store. If GetAll
 * returns an empty list, it first seeds the store through loadForfaits. Each button starts
 * ListActivityOrange with a bundle holding a category number from 1 to 4 under the key "orange"
 * and the button's label under "titre". The store stays open for the life of the view and is
 * closed in onDestroyView.
 */
package com.quadaza.hermann.fragment;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.quadaza.hermann.bdOrange.OrangeDAO;
import com.quadaza.hermann.mps.ListActivityOrange;
import com.quadaza.hermann.mps.R;

public class OrangeFragment extends Fragment {

	private Button button1, button2, button3, button4;

	/**
	 * Bundle key for the category number. The value is written with putLong, so the receiving
	 * screen must read it with getLong even though the constants are ints.
	 */
	private final String NUMBER = "orange";
	private final String TITRE = "titre";

	/**
	 * One category number per button, in button order; for example, button3 sends 3.
	 */
	private final int NUM_FORFAIT_INTERNET = 1;
	private final int NUM_OFFRE = 2;
	private final int NUM_GESTION_COMPTE = 3;
	private final int NUM_SERVICES_PRATIQUES = 4;

	private OrangeDAO forfaitBdd;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_orange, container,
				false);

		// Bouton
		button1 = (Button) rootView.findViewById(R.id.forfaits_internet_orange);
		button2 = (Button) rootView.findViewById(R.id.offres);
		button3 = (Button) rootView.findViewById(R.id.services_gestion_compte);
		button4 = (Button) rootView.findViewById(R.id.services_pratiques_orange);

		forfaitBdd = new OrangeDAO(getActivity());
		forfaitBdd.Open();
		// Seeding runs only when the store holds no rows, so loadForfaits is skipped once data is
		// present.
		if(forfaitBdd.GetAll().size() <= 0) {

			forfaitBdd.loadForfaits(getActivity().getApplicationContext());
		}


		button1.setOnClickListener(new View.OnClickListener() {


			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				bundle.putLong(NUMBER, NUM_FORFAIT_INTERNET);
				// The button's visible label becomes the title extra, so the next screen's heading
				// follows the layout text rather than a fixed string.
				bundle.putString(TITRE, button1.getText().toString());

				Intent i = new Intent(getActivity(), ListActivityOrange.class);
				i.putExtras(bundle);
				startActivity(i);

			}
		});

		button2.setOnClickListener(new View.OnClickListener() {


			@Override
			public void onClick(View v) {

				Bundle bundle = new Bundle();
				bundle.putLong(NUMBER, NUM_OFFRE);
				bundle.putString(TITRE, button2.getText().toString());

				Intent i = new Intent(getActivity(), ListActivityOrange.class);
				i.putExtras(bundle);
				startActivity(i);

			}
		});

		button3.setOnClickListener(new View.OnClickListener() {


			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				bundle.putLong(NUMBER, NUM_GESTION_COMPTE);
				bundle.putString(TITRE, button3.getText().toString());

				Intent i = new Intent(getActivity(), ListActivityOrange.class);
				i.putExtras(bundle);
				startActivity(i);

			}
		});
		button4.setOnClickListener(new View.OnClickListener() {


			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				bundle.putLong(NUMBER, NUM_SERVICES_PRATIQUES);
				bundle.putString(TITRE, button4.getText().toString());

				Intent i = new Intent(getActivity(), ListActivityOrange.class);
				i.putExtras(bundle);
				startActivity(i);

			}
		});
		return rootView;
	}

	@Override
	public void onDestroyView() {
		// Pairs with the Open call in onCreateView, so the store is released together with the
		// view that used it.
		forfaitBdd.close();
		super.onDestroyView();
	}



}
