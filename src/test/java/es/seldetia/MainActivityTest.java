/*
 * Exercises MainActivity under Robolectric. Each test builds the activity from an Intent, then
 * drives its WebView through the WebViewClient and WebChromeClient taken from the shadow, and
 * checks the loaded URLs, started activities, dialogs, toasts and view visibility. The
 * RecordingWebView shadow records every loadUrl, so the JavaScript calls the activity sends after
 * a page finishes can be checked in order. setUp clears the static activity references and stores
 * the country es before each test, because statics and default shared preferences would otherwise
 * carry over from one test to the next. The page-load watch is read from the private
 * timeoutHandler field and queried as a future.
 */
package es.seldetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.PopupMenu;

import com.google.zxing.integration.android.IntentIntegrator;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.RecordingWebView.class)
public class MainActivityTest {
    /**
     * Base of every expected URL. The country goes in the first path segment, and es has none, so
     * its start page is SITE + "/?a".
     */
    private static final String SITE = "https://seldetia.es";

    /** Keeps every URL the page is given, JavaScript included, where ShadowWebView keeps the last. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * Index 0 is the first page load, so later tests slice from index 1 onward to see only the
         * calls made after it.
         */
        final List<String> urls = new ArrayList<>();

        @Implementation
        @Override
        protected void loadUrl(String url) {
            urls.add(url);
            // Calling super keeps getLastLoadedUrl working for the tests that rely on it.
            super.loadUrl(url);
        }
    }

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Static references survive between tests in the same JVM, and clearing them keeps an
        // instance from an earlier test out of this one.
        MainActivity.mainActivity = null;
        PreferenciasActivity.preferenciasActivity = null;
        // A stored country makes the start page independent of the machine's locale;
        // firstRunTakesTheCountryFromTheLocale clears it to reach the locale path.
        storeCountry("es");
    }

    private void storeCountry(String pais) {
        // commit writes synchronously, so the value is in place before the activity is built and
        // reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("appPais", pais).commit();
    }

    private MainActivity start(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private static WebView page(Activity activity) {
        return activity.findViewById(R.id.webview);
    }

    private static RecordingWebView shadowPage(Activity activity) {
        return (RecordingWebView) shadowOf(page(activity));
    }

    private static WebViewClient client(Activity activity) {
        return shadowOf(page(activity)).getWebViewClient();
    }

    private void noNetwork() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is what the activity treats as offline in the link and start-up
        // tests.
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    private static void idle() {
        // Runs posted main-thread work, such as dialog button handlers and the work done after the
        // watch ends.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ConnectionTimeoutHandler watch(MainActivity activity) {
        try {
            // The field is private and has no getter. A missing field becomes an AssertionError,
            // so the test fails instead of erroring.
            Field field = MainActivity.class.getDeclaredField("timeoutHandler");
            field.setAccessible(true);
            return (ConnectionTimeoutHandler) field.get(activity);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private AlertDialog assertNoConnectionDialog() {
        // Takes the most recent dialog, so it must be called right after the action that should
        // show the offline message.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.err_connection_summary), shadowOf(dialog).getMessage().toString());
        assertEquals(app.getString(R.string.btn_ok), dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
        return dialog;
    }

    @Test
    public void opensTheStoredCountrysPage() {
        storeCountry("de");
        MainActivity activity = start(new Intent(app, MainActivity.class));

        // With de stored, the path is /de/, and ?a is appended to the start page in every case
        // tested.
        assertEquals(SITE + "/de/?a", shadowOf(page(activity)).getLastLoadedUrl());
        assertTrue(page(activity).getSettings().getUserAgentString().endsWith(" " + app.getString(R.string.user_agent_suffix)));
        // The splash stays up and the page stays hidden until a page finishes loading; see
        // finishedPagesGetTheCountry.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.splash).getVisibility());
        assertEquals(View.GONE, page(activity).getVisibility());
        assertEquals("es.seldetia.chollos.USER_ACTION", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertTrue(activity.onCreateOptionsMenu(new PopupMenu(activity, page(activity)).getMenu()));

        // A history entry is pushed so the WebView has state to save; the only check is that the
        // bundle is not empty.
        shadowOf(page(activity)).pushEntryToHistory(SITE + "/de/?a");
        Bundle state = new Bundle();
        activity.onSaveInstanceState(state);
        assertFalse(state.isEmpty());
    }

    @Test
    public void firstRunTakesTheCountryFromTheLocale() {
        Locale before = Locale.getDefault();
        // Each pair is a locale and the expected country. fr_FR gives fr, en_US gives usa and
        // en_AU gives uk, while pt_BR, which has no country of its own here, falls back to es.
        String[][] cases = {{"fr_FR", "fr"}, {"it_IT", "it"}, {"de_AT", "de"}, {"en_US", "usa"},
                {"en_CA", "ca"}, {"en_AU", "uk"}, {"pt_BR", "es"}};
        try {
            for (String[] c : cases) {
                // Clearing the preferences makes each start a first run, so the country comes from
                // the locale and is then stored under appPais.
                PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
                String[] parts = c[0].split("_");
                Locale.setDefault(new Locale(parts[0], parts[1]));
                MainActivity activity = start(new Intent(app, MainActivity.class));

                assertEquals(c[0], c[1], PreferenceManager.getDefaultSharedPreferences(app).getString("appPais", null));
                // es has no path segment, so pt_BR expects SITE + "/?a" while fr_FR expects SITE +
                // "/fr/?a".
                String path = c[1].equals("es") ? "" : "/" + c[1];
                assertEquals(SITE + path + "/?a", shadowOf(page(activity)).getLastLoadedUrl());
            }
        } finally {
            // Locale.setDefault is JVM-wide, so it is restored even when an assertion fails.
            Locale.setDefault(before);
        }
    }

    @Test
    public void searchLoadsTheEncodedQuery() {
        MainActivity activity = start(new Intent(app, MainActivity.class).putExtra("BUSQUEDA", "café & té"));

        // The query is URL-encoded, so its spaces, & and accented letters cannot break the
        // busqueda parameter.
        assertEquals(SITE + "/appAndroid.php?busqueda=" + Uri.encode("café & té"), shadowOf(page(activity)).getLastLoadedUrl());
    }

    @Test
    public void linksStayInThePageOrOpenOutside() {
        MainActivity activity = start(new Intent(app, MainActivity.class));
        WebViewClient client = client(activity);
        WebView view = page(activity);

        // Site pages and image files stay in the WebView (the client returns false). The .JPG case
        // shows that the extension check ignores case.
        for (String inside : new String[] {SITE + "/ofertas", "https://cdn.example.org/a/foto.JPG",
                "https://cdn.example.org/b.png", "https://ecx.images-amazon.com/images/I/x.gif"}) {
            assertFalse(inside, client.shouldOverrideUrlLoading(view, inside));
        }
        assertNull(shadowOf(activity).getNextStartedActivity());

        // A deal page, an image URL with a query string, another host, and a host that only begins
        // with SITE's text are all handed to an ACTION_VIEW intent.
        for (String outside : new String[] {SITE + "/chollo/123", "https://cdn.example.org/a.jpg?x=1",
                "https://www.example.org/", SITE + ".example.org/"}) {
            assertTrue(outside, client.shouldOverrideUrlLoading(view, outside));
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, started.getAction());
            assertEquals(outside, started.getDataString());
        }

        // When offline, even a site page is overridden (true) and nothing is started; the
        // no-connection dialog appears instead.
        noNetwork();
        assertTrue(client.shouldOverrideUrlLoading(view, SITE + "/ofertas"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNoConnectionDialog();
    }

    @Test
    public void appLinksRunNativeActions() {
        MainActivity activity = start(new Intent(app, MainActivity.class));
        WebViewClient client = client(activity);

        assertTrue(client.shouldOverrideUrlLoading(page(activity), "app:config"));
        assertEquals(PreferenciasActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        assertTrue(client.shouldOverrideUrlLoading(page(activity), "app:compartir"));
        // app:compartir only shows a toast asking for an update and starts nothing.
        assertEquals("Debes actualizar la APP para poder usar esta funci\u00f3n", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        assertTrue(client.shouldOverrideUrlLoading(page(activity), "app:barcode"));
        // The scan is started for a result, which comes back through onActivityResult as in the
        // next two tests.
        Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("com.journeyapps.barcodescanner.CaptureActivity", scan.getComponent().getClassName());
        // The default passed is true, so false proves the extra was set to leave the orientation
        // unlocked.
        assertFalse(scan.getBooleanExtra("SCAN_ORIENTATION_LOCKED", true));
    }

    @Test
    public void scanResultSearchesTheCode() {
        MainActivity activity = start(new Intent(app, MainActivity.class));

        activity.onActivityResult(IntentIntegrator.REQUEST_CODE, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "8412345678905"));
        // A successful scan finishes this activity and starts a new MainActivity that searches for
        // the scanned code.
        assertTrue(activity.isFinishing());
        Intent search = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), search.getComponent().getClassName());
        assertEquals("8412345678905", search.getStringExtra("BUSQUEDA"));
    }

    @Test
    public void scanCancelledOrForeignResultStaysOnThePage() {
        MainActivity activity = start(new Intent(app, MainActivity.class));

        activity.onActivityResult(IntentIntegrator.REQUEST_CODE, Activity.RESULT_CANCELED, null);
        // A cancelled scan only shows a toast.
        assertEquals("Cancelled", ShadowToast.getTextOfLatestToast());

        // Request code 7 is not the scanner's, so this result is ignored: the toast count stays at
        // 1, nothing starts and the activity keeps running.
        activity.onActivityResult(7, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "1"));
        assertEquals(1, ShadowToast.shownToastCount());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void finishedPagesGetTheCountry() {
        storeCountry("it");
        MainActivity activity = start(new Intent(app, MainActivity.class));
        WebView view = page(activity);
        WebViewClient client = client(activity);
        RecordingWebView recorded = shadowPage(activity);

        // Started, progress 100, then finished: the full sequence for loading the country's start
        // page.
        client.onPageStarted(view, SITE + "/it/?a", null);
        shadowOf(view).getWebChromeClient().onProgressChanged(view, 100);
        client.onPageFinished(view, SITE + "/it/?a");
        // After the start page finishes, the country is pushed into the page by these two
        // JavaScript calls in this order.
        assertEquals(Arrays.asList("javascript:setPaisSeleccionado('it');", "javascript:guardarPaisUsuario('it');"),
                recorded.urls.subList(1, 3));
        assertEquals(View.GONE, activity.findViewById(R.id.splash).getVisibility());
        assertEquals(View.VISIBLE, view.getVisibility());
        assertFalse(MainActivity.pd.isShowing());
        // Finishing the load hides the progress dialog pd, shows the page and cancels the timeout
        // watch.
        assertTrue(watch(activity).isCancelled());

        client.onPageFinished(view, SITE + "/it/ofertas");
        client.onPageFinished(view, SITE + "/user/");
        // Together, the two later pages add only one setPaisSeleccionado call; here
        // guardarPaisUsuario follows only the start page.
        assertEquals(Arrays.asList("javascript:setPaisSeleccionado('it');"), recorded.urls.subList(3, recorded.urls.size()));
    }

    @Test
    public void slowPageWatchEndsOnProgressOrTimeout() throws Exception {
        MainActivity activity = start(new Intent(app, MainActivity.class));
        WebView view = page(activity);
        WebViewClient client = client(activity);

        client.onPageStarted(view, SITE + "/?a", null);
        shadowOf(view).getWebChromeClient().onProgressChanged(view, 100);
        // Progress 100 resolves the watch as PAGE_LOADED. The 10-second limit on get keeps a watch
        // that never ends from hanging the test.
        assertEquals("PAGE_LOADED", watch(activity).get(10, TimeUnit.SECONDS));
        idle();
        // Reaching 100% progress does not on its own hide the splash.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.splash).getVisibility());

        // The second start installs a new watch. The result read below differs from the first,
        // which a single future could not produce.
        client.onPageStarted(view, SITE + "/?a", null);
        shadowOf(view).getWebChromeClient().onProgressChanged(view, 60);
        // With progress stuck at 60%, advancing the main-looper clock by 6 seconds makes the watch
        // end as CONNECTION_TIMEOUT.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals("CONNECTION_TIMEOUT", watch(activity).get(10, TimeUnit.SECONDS));
        idle();
        assertFalse(MainActivity.pd.isShowing());
        // A timeout shows the page anyway: the dialog is closed, the splash is gone and the
        // WebView is visible.
        assertEquals(View.GONE, activity.findViewById(R.id.splash).getVisibility());
        assertEquals(View.VISIBLE, view.getVisibility());
    }

    @Test
    public void loadErrorsRetryOnceThenOfferARestart() {
        Intent intent = new Intent(app, MainActivity.class).putExtra("BUSQUEDA", "tv");
        MainActivity activity = start(intent);
        WebView view = page(activity);
        WebViewClient client = client(activity);

        // The first error on a URL reloads that same URL.
        client.onReceivedError(view, -2, "net::ERR_NAME_NOT_RESOLVED", SITE + "/a");
        assertEquals(SITE + "/a", shadowOf(view).getLastLoadedUrl());
        // Moving to /b through the client gives /b its own retry. Its first error reloads /b, and
        // no error dialog appears, since the latest dialog is still pd.
        client.shouldOverrideUrlLoading(view, SITE + "/b");
        client.onReceivedError(view, -2, "net::ERR_NAME_NOT_RESOLVED", SITE + "/b");
        assertEquals(SITE + "/b", shadowOf(view).getLastLoadedUrl());
        assertSame(MainActivity.pd, ShadowAlertDialog.getLatestAlertDialog());

        // A second error on /b gives up: the page is blanked to about:blank and an Error dialog is
        // offered.
        client.onReceivedError(view, -2, "net::ERR_NAME_NOT_RESOLVED", SITE + "/b");
        assertEquals("about:blank", shadowOf(view).getLastLoadedUrl());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Error", shadowOf(dialog).getTitle().toString());
        // Once the posted click work runs, the positive button finishes the activity and restarts
        // it with the original BUSQUEDA extra tv.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
        assertEquals("tv", shadowOf(activity).getNextStartedActivity().getStringExtra("BUSQUEDA"));
    }

    @Test
    public void noConnectionAtStartFinishesOnOkOrCancel() {
        noNetwork();
        MainActivity activity = start(new Intent(app, MainActivity.class));
        // When offline at start, nothing is loaded, and pressing OK on the dialog finishes the
        // activity.
        assertNull(shadowOf(page(activity)).getLastLoadedUrl());
        assertNoConnectionDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        assertTrue(activity.isFinishing());

        MainActivity cancelled = start(new Intent(app, MainActivity.class));
        // Cancelling the dialog instead of pressing OK finishes the activity as well.
        assertNoConnectionDialog().cancel();
        idle();
        assertTrue(cancelled.isFinishing());

        Bundle state = new Bundle();
        // After an offline start, saving state still records the view hierarchy.
        Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup().saveInstanceState(state);
        assertTrue(state.containsKey("android:viewHierarchyState"));
    }

    @Test
    public void backFromSettingsPushesAChangedCountry() {
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup();
        RecordingWebView recorded = shadowPage(controller.get());
        // A settings screen left open is expected to be finishing once MainActivity resumes.
        PreferenciasActivity settings = Robolectric.buildActivity(PreferenciasActivity.class).setup().get();
        controller.pause();
        storeCountry("ca");
        // Resuming with a changed country sends guardarPaisUsuario before setPaisSeleccionado, the
        // reverse of the page-finished order, and the page is not reloaded.
        controller.resume();

        assertTrue(settings.isFinishing());
        assertEquals(Arrays.asList(SITE + "/?a", "javascript:guardarPaisUsuario('ca');", "javascript:setPaisSeleccionado('ca');"),
                recorded.urls);
        assertEquals(0, recorded.getReloadInvocations());
    }

    @Test
    public void backGoesBackInThePageElseTheKeyFinishes() {
        MainActivity activity = start(new Intent(app, MainActivity.class));
        ShadowWebView view = shadowOf(page(activity));
        // Three entries put the current page at the third. Two goBack calls reach the first, where
        // no further step back is possible.
        view.pushEntryToHistory(SITE + "/?a");
        view.pushEntryToHistory(SITE + "/ofertas");
        view.pushEntryToHistory(SITE + "/ofertas/2");
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        // onBackPressed goes back in the page just as the back key does, which gives 2 goBack
        // calls in total.
        activity.onBackPressed();
        assertEquals(2, view.getGoBackInvocations());
        assertFalse(activity.isFinishing());

        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        // With no history left to go back to, the back key finishes the activity.
        assertTrue(activity.isFinishing());
    }
}
