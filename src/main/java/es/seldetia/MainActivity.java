/*
 * Shows the site inside a WebView. It picks a country from preferences or the device locale,
 * builds the start URL, and loads it; when a "BUSQUEDA" extra is present, the start URL is a
 * search URL. A WebViewClient decides which links stay in the WebView and opens the others in
 * external apps. The same client runs "app:" actions natively and passes the country to the page's
 * JavaScript once a page finishes. Load timing is shared with ConnectionTimeoutHandler through the
 * static PAGE_LOAD_PROGRESS, pd and mainActivity fields, and isFirst marks the initial load so the
 * splash view is hidden only once.
 */
package es.seldetia;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class MainActivity extends AppCompatActivity {


    private final String urlHost = "https://seldetia.es";
    /**
     * buildView replaces "{idioma}" with the selected country's entry from urlPorPais.
     */
    private final String urlIndexPath = "/{idioma}";
    private final String urlUserPath = "/user/";
    private Context context;
    private final String urlAppAndroidIndicador = "?a";
    private final String urlBusquedaPath = "/appAndroid.php?busqueda=";
    protected ActionBar mActionBar;

    protected WebView mWebView;
    private FirebaseAnalytics mFirebaseAnalytics;
    private SharedPreferences preferencias;
    public static boolean inicioCorrecto;
    /**
     * Static handle to the running instance, used by ChollosActivity, ConnectionTimeoutHandler and
     * onActivityResult to finish it or reach its views.
     */
    public static Activity mainActivity;
    private Map<String,String> urlPorPais;
    private String paisSeleccionado="es";
    /**
     * Remaining load attempts for a failing page; onReceivedError decrements it, and each
     * navigation decision in shouldOverrideUrlLoading resets it to 2.
     */
    private int reintentos=2;
    public static ProgressDialog pd;
    /**
     * Stays true until the first onPageFinished; while it is true the splash stays visible and the
     * progress dialog is held back.
     */
    private boolean isFirst=true;
    /**
     * Latest load percentage (0 to 100) from the WebChromeClient, read by ConnectionTimeoutHandler
     * on its background thread.
     */
    public static int PAGE_LOAD_PROGRESS;
    public boolean timeout = true;
    /**
     * The timeout task for the load in progress; onPageStarted replaces it, and both onPageStarted
     * and onPageFinished cancel the previous one.
     */
    private ConnectionTimeoutHandler timeoutHandler = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        mainActivity = this;
        //Obtenemos el idioma por defecto:
        preferencias = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        // "FALSE" marks that no country has been stored yet, so the locale fallback below runs
        // only in that case.
        String pais = preferencias.getString("appPais","FALSE");

        if(pais.equals("FALSE")) {
            Locale locale = Locale.getDefault();
            pais = getPaisFromLocale(locale.toString());
            //Seteamos el idioma por defecto:
            SharedPreferences.Editor editor = preferencias.edit();
            editor.putString("appPais",pais);
            // Storing the derived country means later launches skip the locale lookup, and
            // PreferenciasActivity's "appPais" setting starts from this value.
            editor.commit();
        }

        paisSeleccionado=pais;

        // Maps each country code to the path segment that replaces "{idioma}"; "es" maps to an
        // empty segment so Spain uses the site root, while "de" gives "/de/?a".
        urlPorPais= new HashMap<String,String>();

        urlPorPais.put("es", "");
        urlPorPais.put("uk", "uk/");
        urlPorPais.put("fr", "fr/");
        urlPorPais.put("de", "de/");
        urlPorPais.put("it", "it/");
        urlPorPais.put("usa", "usa/");
        urlPorPais.put("ca", "ca/");

        super.onCreate(savedInstanceState);
        mActionBar =getSupportActionBar();
        mActionBar.hide();// Hide the action bar
        mActionBar.setHomeButtonEnabled(true);
        ColorDrawable colorDrawable = new ColorDrawable(0xFF2D5B8E);
        mActionBar.setBackgroundDrawable(colorDrawable);
        setContentView(R.layout.activity_main);

        Intent intent = getIntent();
        String query = intent.getStringExtra("BUSQUEDA");

        // Must follow setContentView, because buildView looks up the WebView and splash views in
        // this layout.
        buildView(savedInstanceState,query);

        context = this;

        // Notify that the user has performed an action
        Intent broadcastIntent = new Intent(
                "es.seldetia.chollos.USER_ACTION");
        sendBroadcast(broadcastIntent);
    }

    /**
     * Chooses the country by locale prefix after lowercasing. "en_us" ends with "us" and gives
     * "usa", "en_ca" gives "ca", and any other English locale gives "uk". The "fr", "it" and "de"
     * prefixes give themselves, so "fr_ca" gives "fr". Anything else, such as "pt_br", falls back
     * to "es".
     */
    private String getPaisFromLocale(String locale) {
        String pais = "es";
        locale = locale.toLowerCase();
        if (locale.startsWith("fr")) {
            pais = "fr";
        } else if (locale.startsWith("it")) {
            pais = "it";
        } else if(locale.startsWith("de")) {
            pais = "de";
        } else if (locale.startsWith("en")) {
            if(locale.endsWith("us")) {
                pais = "usa";
            } else if (locale.endsWith("ca")) {
                pais = "ca";
            } else {
                pais = "uk";
            }
        }

        return pais;
    }

    /**
     * Tells whether the URL path ends with the extension, ignoring case and any query string:
     * "a/B.PDF?x=1" with ".pdf" is cut to "a/b.pdf" and matches, while "a.pdf/view" does not.
     */
    private boolean isFileUrl (String url, String fileExtension) {
        url = url.toLowerCase();
        String ext = fileExtension.toLowerCase();
        if(!url.contains(ext)) {
            return false;
        }

        if (url.contains("?")) {
            url = url.substring(0, url.indexOf("?"));
        }

        // Uses the last occurrence, so a match earlier in the host or path cannot count.
        if(url.lastIndexOf(ext) == url.length() - ext.length()){
            return true;
        }

        return false;
    }
    /**
     * Metodo que abre la URL en una aplicacion externa. Se
     * define esta funcion para que no se repita el codigo INTENT de llamada
     *
     * @param url
     *
     */
    protected void handleExternalDeviceActivity(String url) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        startActivity(i);
    }

    /**
     * Metodo que devuelve true si existe conexion a internet. Puede pasarse
     * getApplicationContext() a traves del parametro context
     *
     * @param context
     * @return true if internet is available, false in other case
     */
    protected boolean hasInternetConnection(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Requires an active network that reports itself both available and connected; with no
        // active network at all, the device counts as offline.
        if (connectivityManager.getActiveNetworkInfo() != null && connectivityManager.getActiveNetworkInfo().isAvailable() && connectivityManager.getActiveNetworkInfo().isConnected()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Evento que informa al usuario de que no existe conexion a internet, cierra
     * la aplicacion.
     */
    protected void noInternetMessage() {
        // Both the OK button and cancelling the dialog finish the activity, so the app does not go
        // on without a connection.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.err_connection_summary);
        builder.setNeutralButton(R.string.btn_ok,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });
        builder.show();
    }

    /**
     * Crea la vista web y define los comportamientos de la misma
     */
    @SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
    protected void buildView(Bundle savedInstanceState, String query) {



        // Without a connection nothing is set up, so mWebView stays null and only the alert
        // appears.
        if (hasInternetConnection(this)) {

            mWebView = findViewById(R.id.webview);

            //-Settings-----------------------------------------------------------------------

            // Get the settings
            WebSettings webSettings = mWebView.getSettings();
            // Allow JavaScript to run
            webSettings.setJavaScriptEnabled(true);

            // Pinch zoom stays on while the on-screen zoom buttons are hidden.
            webSettings.setBuiltInZoomControls(true);
            webSettings.setDisplayZoomControls(false);
            // The app's suffix is added to the default user agent rather than replacing it.
            webSettings.setUserAgentString(
                    webSettings.getUserAgentString() + " "
                            + getString(R.string.user_agent_suffix));

            pd=ProgressDialog.show(this, "","Cargando...", true);
            // During the first load the splash covers the screen, so this dialog is closed at
            // once; it stays available as the shared pd for later loads.
            if(isFirst && pd.isShowing() && pd!=null) pd.dismiss();

            // The page's load progress is what ConnectionTimeoutHandler waits on.
            mWebView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onProgressChanged(WebView view, int newProgress) {
                    // This static copy is the only channel through which ConnectionTimeoutHandler
                    // learns the page's progress.
                    PAGE_LOAD_PROGRESS = newProgress;
                }
            });

            //Detectar cuando termina de cargarse una URL cualquiera...
            mWebView.setWebViewClient(new WebViewClient() {

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Returning true stops the WebView from loading the URL itself; false lets it
                    // load in place.
                    boolean load = false;
                    // "app:" URLs are commands from the page's JavaScript and are never loaded.
                    if (url.indexOf("app:") == 0) {
                        //Esto es para manejar las llamadas de JS a la APP para hacer acciones nativas
                        handleInternalDeviceActivity(url);
                        load= true;
                    } else if (hasInternetConnection(view.getContext())) {
                        // A URL stays in the WebView only if it is outside the site's /chollo/
                        // path and either starts with the site host and parses to exactly that
                        // host, or is an image according to esImagen. Deal pages under /chollo/
                        // and all other sites open in an external app. The host comparison rejects
                        // a URL whose text merely begins with the host name but whose real host is
                        // longer.
                        if(url.indexOf("https://seldetia.es/chollo/")!=0 && ((url.indexOf("https://seldetia.es") == 0 && "seldetia.es".equals(Uri.parse(url).getHost())) || esImagen(url))) {
                            //Las URLs propias y las imagenes se cargan dentro del WebView
                            if(!isFirst) pd.show();
                            load = false;
                        } else {
                            handleExternalDeviceActivity(url);
                            load= true;
                        }
                    } else {
                        noInternetMessage();
                        load = true;
                    }
                    // Each navigation restores the retry budget, so failures on an earlier page do
                    // not count against the new one.
                    reintentos=2;
                    return load;
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    // A finished page ends the wait, so the running timeout task is cancelled;
                    // AsyncTask then calls onCancelled instead of onPostExecute.
                    if (timeoutHandler != null) {
                        System.out.println(timeoutHandler.loaded);
                        timeoutHandler.cancel(true);
                    }

                    // The cache is cleared only when the progress dialog was up, that is, after a
                    // later navigation rather than the first load.
                    if(pd.isShowing()) {
                        if (pd!=null) {
                            pd.dismiss();
                        }

                        super.onPageFinished(view, url);
                        view.clearCache(true);
                    }
                    // Every page except the user page receives the selected country through the
                    // page function setPaisSeleccionado; these javascript: loads depend on
                    // JavaScript being enabled above.
                    if(!url.equals("https://seldetia.es/user/")) {
                        mWebView.loadUrl("javascript:setPaisSeleccionado('" + paisSeleccionado + "');");
                    }
                    // Runs once: the splash is replaced by the WebView and the country is saved
                    // through guardarPaisUsuario, after which isFirst stays false for the life of
                    // this activity.
                    if(isFirst) {
                        findViewById(R.id.splash).setVisibility(View.GONE);
                        findViewById(R.id.webview).setVisibility(View.VISIBLE);
                        isFirst=false;
                        mWebView.loadUrl("javascript:guardarPaisUsuario('" + paisSeleccionado + "');");
                    }


                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    // Only one timeout task runs at a time. The previous task is cancelled before
                    // a new one starts for this URL, and the new one receives the current isFirst
                    // so the first load shows no dialog.
                    if (timeoutHandler != null) {
                        timeoutHandler.cancel(true);
                    }
                    timeoutHandler = new ConnectionTimeoutHandler(MainActivity.this, view, url,isFirst);
                    timeoutHandler.execute();

                    super.onPageStarted(view, url, favicon);
                }

                @Override
                public void onReceivedError(WebView view, int errorCode,
                                            String description, String failingUrl) {
                    System.out.println("Recibo error");
                    Log.i("WEB_VIEW_TEST", "error code:" + errorCode);
                    // Starting from 2, the first error reloads the failing URL and leaves 1; the
                    // second error leaves 0 and gives up with the dialog below.
                    reintentos--;
                    if(reintentos>0) {
                        view.loadUrl(failingUrl);
                    } else {
                        // Failures in stopLoading and clearView are ignored so that the fallback
                        // steps below still run.
                        try{
                            view.stopLoading();
                        }catch(Exception e){}

                        try{
                            view.clearView();
                        }catch(Exception e){}

                        if (view.canGoBack()){
                            view.goBack();
                        }

                        view.loadUrl("about:blank");
                        AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this).create();
                        alertDialog.setTitle("Error");
                        alertDialog.setMessage("Se ha producido un error: " + description);
                        alertDialog.setButton("Reiniciar APP", new DialogInterface.OnClickListener() {
                            // Restarts by finishing and starting the same intent, so a search
                            // query in its extras is used again.
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                                startActivity(getIntent());
                            }
                        });
                        alertDialog.show();
                        super.onReceivedError(view, errorCode, description, failingUrl);

                    }
                }

            });


            // With a query, the URL is host, search path and the URL-encoded query; it contains no
            // "{idioma}", so the replace below changes nothing. Without a query, the URL is host
            // plus "/{idioma}?a", which becomes "/fr/?a" for "fr" and "/?a" for "es".
            String url = (query!=null)? urlHost+urlBusquedaPath+Uri.encode(query): urlHost+urlIndexPath+urlAppAndroidIndicador;
            String urlConPais = url.replace("{idioma}",urlPorPais.get(paisSeleccionado));
            // Load the webview
            mWebView.loadUrl(urlConPais);


        } else {
            noInternetMessage();

        }
    }
    /**
     * After lowercasing, a URL counts as an image when it ends in .jpg or .png, or when it
     * contains the image path tested below. A query string after the extension makes the suffix
     * test fail, so "x.jpg?w=1" only matches through that path.
     */
    private boolean esImagen(String url) {
        url=url.toLowerCase();
        if(url.endsWith(".jpg")) return true;
        else if(url.endsWith(".png")) return true;
        if(url.indexOf("ecx.images-amazon.com/images")>-1) return true;

        return false;
    }

    /**
     * Metodo de manejo de eventos de la app.
     */
    private void handleInternalDeviceActivity(String url) {
        // replace removes every "app:", so "app:config" becomes "config"; the switch needs an
        // exact match.
        url = url.replace("app:", "");
        Log.i("Accion APP", "Accion dentro de la APP: " + url);
        Intent intent;
        switch (url) {
            case "config":
                intent = new Intent(this, PreferenciasActivity.class);
                startActivity(intent);
                break;
            case "barcode":
                // Starts the barcode scanner with rotation allowed; its result comes back through
                // onActivityResult.
                IntentIntegrator integrator = new IntentIntegrator(MainActivity.this);
                integrator.setOrientationLocked(false);
                integrator.initiateScan();
                break;
            default:
                Log.e("Accion APP", "Accion no implementada: " + url);
                // Unknown actions are logged and the user is asked to update the app.
                Toast.makeText(this, "Debes actualizar la APP para poder usar esta funci\u00f3n", Toast.LENGTH_LONG).show();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // parseActivityResult gives null for results that are not from a scan, and those go to
        // super.
        IntentResult scanningResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (scanningResult != null) {
            // Null contents means the scan was cancelled or returned nothing.
            if (scanningResult.getContents() == null) {
                Toast toast = Toast.makeText(this, "Cancelled", Toast.LENGTH_LONG);
                toast.show();
            } else {
                String barcode = scanningResult.getContents();
                // Close the current main activity
                if (mainActivity != null) {
                    mainActivity.finish();
                }
                Intent queryIntent = new Intent(getBaseContext(), MainActivity.class);
                queryIntent.putExtra("BUSQUEDA", barcode);
                startActivity(queryIntent);
                finish();

            }
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    public void onResume(){
        // Closes any preferences screen still open, using its static reference.
        if (PreferenciasActivity.preferenciasActivity != null) {
            PreferenciasActivity.preferenciasActivity.finish();
        }
        // A country changed in PreferenciasActivity is detected by comparing it with
        // paisSeleccionado; the page is told through both JavaScript functions without being
        // reloaded.
        String pais = preferencias.getString("appPais","FALSE");
        if(!pais.equals("FALSE") && !pais.equals(paisSeleccionado)){
            paisSeleccionado=pais;
            mWebView.loadUrl("javascript:guardarPaisUsuario('" + paisSeleccionado + "');");
            mWebView.loadUrl("javascript:setPaisSeleccionado('" + paisSeleccionado + "');");
        }
        super.onResume();
    }
    /**
     * Only moves back in the WebView history and otherwise does nothing; onKeyDown below handles
     * the back key and finishes the activity when there is no history.
     */
    @Override
    public void onBackPressed() {
        // Handle back button in web view
        if (mWebView.canGoBack())
            mWebView.goBack();
    }

    /**
     * Evento de cambio de configuracion.
     */
    @SuppressLint("NewApi")
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Save the state of the WebView, which is not built when there is no connection
        if (mWebView != null) mWebView.saveState(outState);
    }

    /**
     * Crea el menu contextual de la aplicaci\u00f3n.
     * @param menu
     * @return true
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    /**
     * Evento generado al pulsar el boton f\u00edsico back
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // On key down, back moves back in the WebView history or finishes the activity when there
        // is none, and returning true marks the key as handled. Other keys get the default
        // handling.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK: {
                    if (mWebView.canGoBack()) {
                        mWebView.goBack();
                    } else {
                        finish();
                    }
                    return true;
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }
}
