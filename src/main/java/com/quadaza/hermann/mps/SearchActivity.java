/*
 * Search screen: the user types words into an auto-completing field, picks an operator in the
 * spinner and presses the button. displayView then puts the trimmed text in an arguments bundle
 * and swaps the matching operator result fragment into container_search. Suggestions come from the
 * "recherche" string array, and the custom tokenizer treats each space-separated word as its own
 * token to complete. Each new search replaces the previous result fragment, so only one result
 * list is shown at a time.
 */
package com.quadaza.hermann.mps;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.MultiAutoCompleteTextView;
import android.widget.Spinner;
import android.widget.Toast;

public class SearchActivity extends AppCompatActivity{

    /**
     * Bundle key for the query; the result fragments read their arguments with the same "text"
     * key, so both sides must stay equal.
     */
    private final String SEARCH = "text";
    private Button Btnrecherche;
    private MultiAutoCompleteTextView textSearch;
    private Spinner choixOperateur;
    /**
     * Holds the activity itself; getContext returns it.
     */
    public Context context = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        String[] tableauString = getResources().getStringArray(R.array.recherche);

        Btnrecherche = (Button) findViewById(R.id.btn_recherche);
        textSearch = (MultiAutoCompleteTextView) findViewById(R.id.searchfield);
        choixOperateur = (Spinner) findViewById(R.id.spinner_search);
        // construction d'auto-completion avec un Adapteur
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_dropdown_item_1line, tableauString);
        textSearch.setAdapter(adapter);
        // Suggestions appear only once two characters of the current word are typed.
        textSearch.setThreshold(2);
        //on définit l'objet d'ajout et de suppréssion des items pour la prise en compte
        //de la recherche des mots multiples
        textSearch.setTokenizer(new MultiAutoCompleteTextView.Tokenizer()
        {
            // Called when a suggestion is picked. Text already ending in a space is returned
            // unchanged; otherwise spaces are appended so the next word starts fresh. For Spanned
            // text, the spans are copied onto the new SpannableString so styling is kept.
            @Override
            public CharSequence terminateToken(CharSequence text)
            {
                int i = text.length();

                if (i > 0 && text.charAt(i - 1) == ' ')
                {
                    return text;
                } else
                    {
                    if (text instanceof Spanned) {
                        SpannableString sp = new SpannableString(text + "  ");
                        TextUtils.copySpansFrom((Spanned) text, 0, text.length(),
                                Object.class, sp, 0);
                        return sp;
                    } else {
                        return text + " ";
                    }
                }
            }

            // Walks back from the cursor to just after the previous space, or to 0. For "forfait
            // inter" with the cursor at 13, it stops at 8, so only "inter" is matched against the
            // suggestions.
            @Override
            public int findTokenStart(CharSequence text, int cursor)
            {
                int i = cursor;

                while (i > 0 && text.charAt(i - 1) != ' ')
                {
                    i--;
                }

                return i;
            }

            // Walks forward from the cursor to the next space or the end of the text. For "forfait
            // inter" with the cursor at 2, it returns 7, the end of "forfait".
            @Override
            public int findTokenEnd(CharSequence text, int cursor)
            {
                int i = cursor;
                int len = text.length();

                while (i < len)
                {
                    if (text.charAt(i) == ' ')
                    {
                        return i;
                    } else
                        {
                        i++;
                    }
                }
                return len;
            }
        });
        //on traite le clic du bouton pour lancer la recherche
        Btnrecherche.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                // The length counts the raw text, spaces included, before the trim done in
                // displayView. Under three characters, only a toast is shown and the result
                // fragment is left as it was.
                if (textSearch.length() < 3) {
                    Toast.makeText(SearchActivity.this, "Entrer un texte avec au moins 3 caractères !", Toast.LENGTH_SHORT).show();
                } else if (choixOperateur.getSelectedItem().toString().equals("MTN")) {
                    displayView(1);
                } else if (choixOperateur.getSelectedItem().toString().equals("Orange")) {
                    displayView(2);
                } else if (choixOperateur.getSelectedItem().toString().equals("Camtel")) {
                    displayView(3);
                }else
                {
                    displayView(4);
                }
            }
        });
    }
    /**
     * Cases 1 to 4 each pass the trimmed query under SEARCH; case 0 makes a SearchFragment without
     * arguments. Any other value leaves fragment null and only logs an error.
     */
    private void displayView(int position)
    {
        Fragment fragment = null;
        switch (position)
        {
            case 0:
                fragment = new SearchFragment();
                break;
            case 1:
                fragment = new SearchMTNFragment();
                //les Bundles permet d'envoyer des données entre des activités ou entre les classes(fragment, activité, etc)
                Bundle bundle = new Bundle();
                bundle.putString(SEARCH, textSearch.getText().toString().trim());
                fragment.setArguments(bundle);
                break;
            case 2:
                fragment = new SearchOrangeFragment();
                Bundle bundle1 = new Bundle();
                bundle1.putString(SEARCH, textSearch.getText().toString().trim());
                fragment.setArguments(bundle1);
                break;
            case 3:
                fragment = new SearchCamtelFragment();
                Bundle bundle2 = new Bundle();
                bundle2.putString(SEARCH, textSearch.getText().toString().trim());
                fragment.setArguments(bundle2);
                break;
            case 4:
                    fragment = new SearchNexttelFragment();
                    Bundle bundle3 = new Bundle();
                    bundle3.putString(SEARCH, textSearch.getText().toString().trim());
                    fragment.setArguments(bundle3);
                    break;
            default:
                break;
        }
        if (fragment != null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            // replace removes the fragment already in the container, so repeated searches don't
            // stack; commit schedules the change rather than running it at once.
            fragmentManager.beginTransaction().replace(R.id.container_search, fragment).commit();
        } else {
            // error in creating fragment
            Log.e("MainActivity", "Error in creating fragment");
        }
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_search, menu);
        // Returning true shows the menu_search items.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // No item is handled here; every selection goes to the default handling.
        return super.onOptionsItemSelected(item);
    }
    public Context getContext() {
        return context;
    }

    }
