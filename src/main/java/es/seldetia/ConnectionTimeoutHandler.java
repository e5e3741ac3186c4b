/*
 * Watches one WebView page load from a background thread by polling the static
 * MainActivity.PAGE_LOAD_PROGRESS, which the WebChromeClient updates. onPreExecute resets that
 * progress and starts the clock. doInBackground spins until progress reaches 100 or more than
 * CONNECTION_TIMEOUT_UNIT has passed. onPostExecute hides the shared progress dialog and, if a
 * timeout happens during the first load, swaps the splash view for the WebView so the user is not
 * left on the splash.
 */
package es.seldetia;

import android.content.Context;
import android.os.AsyncTask;
import android.text.format.Time;
import android.view.View;
import android.webkit.WebView;

class ConnectionTimeoutHandler extends AsyncTask<Void, Void, String> {
    /**
     * Five seconds in milliseconds, compared with a strict greater-than: a load still below 100 at
     * 5001 ms counts as timed out, but one at exactly 5000 ms does not.
     */
    private static final long CONNECTION_TIMEOUT_UNIT = 5 * 1000;
    private static final String CONNECTION_TIMEOUT = "CONNECTION_TIMEOUT";
    private static final String PAGE_LOADED = "PAGE_LOADED";
    private Context mContext = null;
    private Time startTime = new Time();
    private Time currentTime = new Time();
    private String url;
    public Boolean loaded=false;
    private WebView webView;
    private boolean isFirst;
    /**
     * Instantiates a new timeout checker.
     * @param context the mContext
     * @param webview
     * @param url
     * @param isFirst
     */
    public ConnectionTimeoutHandler(final Context context, final WebView webview, String url, boolean isFirst) {
        mContext = context;
        this.webView=webview;
        this.url=url;
        this.isFirst=isFirst;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        startTime.setToNow();
        MainActivity.PAGE_LOAD_PROGRESS=0;
        // During the first load the splash screen covers the page, so the dialog is only shown for
        // later loads.
        if(!isFirst) MainActivity.pd.show();

    }

    @Override
    protected void onPostExecute(final String result) {
        MainActivity.pd.dismiss();
        if (CONNECTION_TIMEOUT.equalsIgnoreCase(result)) {
            if(isFirst){
                MainActivity.mainActivity.findViewById(R.id.splash).setVisibility(View.GONE);
                MainActivity.mainActivity.findViewById(R.id.webview).setVisibility(View.VISIBLE);
                isFirst=false;
            }

        } else if (PAGE_LOADED.equalsIgnoreCase(result)) {

        }
    }

    @Override
    protected String doInBackground(final Void... params) {

        while(!loaded) {
            currentTime.setToNow();
            // Progress is rechecked before the elapsed time, so a page that reaches 100 just as
            // the limit passes is still reported as loaded.
            if(MainActivity.PAGE_LOAD_PROGRESS!=100 && (currentTime.toMillis(true) - startTime.toMillis(true)) > CONNECTION_TIMEOUT_UNIT) {
                return CONNECTION_TIMEOUT;
            }
            if(MainActivity.PAGE_LOAD_PROGRESS==100) {
                loaded=true;
            }
        }
        return PAGE_LOADED;
    }
}
