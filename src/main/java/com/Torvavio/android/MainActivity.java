/*
 * Shows a layout and then at once starts TorvavioCharge, passing the KEY and UID extras that
 * TorvavioCharge reads in its onCreate.
 */
package com.Torvavio.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.R;

public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);        
        setContentView(R.layout.abc_search_view);

        // Torvavio 결제 호출 Sample
		Intent innoSintent = new Intent(MainActivity.this, TorvavioCharge.class);
		
		//PUT DATA IN NEW INTENT
		innoSintent.putExtra("KEY", "YOUR_TORVAVIO_KEY");
		innoSintent.putExtra("UID", "카드테스트1");

		
		// Started with startActivity rather than startActivityForResult, so the RESULT_OK or
		// RESULT_CANCELED that TorvavioCharge sets never comes back here.
		startActivity(innoSintent);
		// Torvavio 결제 호출 Sample
		
        
    }

}
