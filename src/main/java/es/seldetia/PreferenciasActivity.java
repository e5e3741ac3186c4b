/*
 * Shows the preference screen and fills the notification-categories list from a JSON array. The
 * array is stored in the file named by filenameCat and read through
 * BackgroundService.readFromFile. The static preferenciasActivity reference gives the fragment a
 * Context and lets MainActivity close this screen. Changing the country setting empties the
 * category list and overwrites the stored file with an empty string.
 */
package es.seldetia;

import android.app.Activity;
import android.os.Bundle;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.util.Log;

import es.seldetia.chollos.BackgroundService;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PreferenciasActivity extends PreferenceActivity {
    public static String filenameCat="cat.svo";
    public static Activity preferenciasActivity;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must be set before the fragment's onCreate runs, because the fragment reads the category
        // file through this reference.
        preferenciasActivity = this;
        super.onCreate(savedInstanceState);
        getFragmentManager().beginTransaction().replace(android.R.id.content, new MyPreferenceFragment()).commit();
    }
    public static class MyPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preferences);

            final ArrayList<String> valoresCategorias = new ArrayList<String>();
            final ArrayList<String> listaCategorias = new ArrayList<String>();
            String jsonCats = BackgroundService.readFromFile(preferenciasActivity,filenameCat);
            try {
                // Each element is an object with "idAmazon" and "nombre"; names become the visible
                // entries and ids the stored values, at the same index. Both fields are read
                // before either list grows, so if parsing fails partway the items added so far
                // stay paired.
                JSONArray jsonArrCategorias = new JSONArray(jsonCats);
                JSONObject jsonObjCategorias;
                for(int i = 0; i < jsonArrCategorias.length(); i++) {
                    jsonObjCategorias = (JSONObject) jsonArrCategorias.get(i);
                    String idAmazon = jsonObjCategorias.getString("idAmazon");
                    listaCategorias.add(jsonObjCategorias.getString("nombre"));
                    valoresCategorias.add(idAmazon);
                }
            } catch (JSONException ex) {
                System.out.println(ex);
                Log.i("PreferenciasActivity", "Improper JSON string");
            }
            MultiSelectListPreference multiListPref = (MultiSelectListPreference) findPreference("appNotificacionCategorias");
            multiListPref.setEntries(listaCategorias.toArray(new String[listaCategorias.size()]));
            multiListPref.setEntryValues(valoresCategorias.toArray(new String[valoresCategorias.size()]));
            Preference preferencia = super.findPreference("appPais");
            // Any new country is accepted by returning true. The category choices are emptied and
            // the stored file is overwritten with an empty string, so the categories loaded
            // earlier are no longer offered.
            preferencia.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                @Override
                public boolean onPreferenceChange(Preference pref, Object o) {
                    final ArrayList<String> valoresCategorias = new ArrayList<String>();
                    final ArrayList<String> listaCategorias = new ArrayList<String>();
                    MultiSelectListPreference multiListPref = (MultiSelectListPreference) findPreference("appNotificacionCategorias");
                    multiListPref.setEntries(listaCategorias.toArray(new String[listaCategorias.size()]));
                    multiListPref.setEntryValues(valoresCategorias.toArray(new String[valoresCategorias.size()]));
                    BackgroundService.writeToFile("", preferenciasActivity,filenameCat);
                    return true;
                }

            });

        }
    }
}
