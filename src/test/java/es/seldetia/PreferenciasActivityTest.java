/*
 * Drives PreferenciasActivity under Robolectric and feeds it a category list through the private
 * file cat.svo, written before the activity is built. The settings fragment is found at
 * android.R.id.content, and its country and category preferences are inspected. A country change
 * is triggered by calling the preference's change listener directly.
 */
package es.seldetia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.PreferenceFragment;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PreferenciasActivityTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * The entries are checked right after open(), so the file must exist before the activity is
     * built. MODE_PRIVATE replaces any earlier content.
     */
    private void writeCategorias(String json) throws Exception {
        try (FileOutputStream out = app.openFileOutput("cat.svo", Context.MODE_PRIVATE)) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
    }

    private PreferenceFragment open() {
        PreferenciasActivity activity = Robolectric.buildActivity(PreferenciasActivity.class).setup().get();
        return (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    private static MultiSelectListPreference categorias(PreferenceFragment fragment) {
        return (MultiSelectListPreference) fragment.findPreference("appNotificacionCategorias");
    }

    @Test
    public void settingsListCountriesAndCategoriesAndACountryChangeClearsThem() throws Exception {
        writeCategorias("[{\"idAmazon\":\"599370031\",\"nombre\":\"Electr\u00f3nica\"},{\"idAmazon\":\"599379031\",\"nombre\":\"Juguetes\"}]");
        PreferenceFragment fragment = open();

        ListPreference pais = (ListPreference) fragment.findPreference("appPais");
        assertArrayEquals(new CharSequence[] {"es", "uk", "fr", "de", "it", "usa", "ca"}, pais.getEntryValues());
        assertArrayEquals(new CharSequence[] {"599370031", "599379031"}, categorias(fragment).getEntryValues());
        assertArrayEquals(new CharSequence[] {"Electr\u00f3nica", "Juguetes"}, categorias(fragment).getEntries());

        // Switching to fr is accepted (returns true), empties both category arrays and truncates
        // cat.svo to zero bytes.
        assertTrue(pais.getOnPreferenceChangeListener().onPreferenceChange(pais, "fr"));
        assertEquals(0, categorias(fragment).getEntryValues().length);
        assertEquals(0, categorias(fragment).getEntries().length);
        assertEquals(0, app.getFileStreamPath("cat.svo").length());
    }

    @Test
    public void brokenOrMissingCategoriesKeepWhatWasRead() throws Exception {
        // The second object lacks idAmazon, so only Libros, which comes before it, is kept, and
        // Cine after it is dropped; the entries read so far are not lost.
        writeCategorias("[{\"idAmazon\":\"1\",\"nombre\":\"Libros\"},{\"nombre\":\"Sin id\"},{\"idAmazon\":\"3\",\"nombre\":\"Cine\"}]");
        MultiSelectListPreference broken = categorias(open());
        assertArrayEquals(new CharSequence[] {"1"}, broken.getEntryValues());
        assertArrayEquals(new CharSequence[] {"Libros"}, broken.getEntries());

        // With the file gone, the category list comes up empty instead of failing.
        app.deleteFile("cat.svo");
        assertEquals(0, categorias(open()).getEntryValues().length);
    }
}
