/*
 * Forwards a shared "CHOLLOS" text extra to a fresh MainActivity: it finishes any running
 * MainActivity through its static reference, starts a new one carrying the same extra, and closes
 * itself without showing any screen.
 */
package es.seldetia;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class ChollosActivity extends Activity {
    @Override
    public void onCreate(Bundle bundle) {

        super.onCreate(bundle);
        Intent intent = getIntent();
        handleSendText(intent);
        finish();
    }
    void handleSendText(Intent intent) {
        String sharedText = intent.getStringExtra("CHOLLOS");
        // Close the current main activity
        if (MainActivity.mainActivity != null) {
            MainActivity.mainActivity.finish();
        }
        Intent queryIntent = new Intent(getBaseContext(), MainActivity.class);
        queryIntent.putExtra("CHOLLOS", sharedText);
        startActivity(queryIntent);
        finish();
    }

}
