/*
 * Shows a bundled HTML document from the app's assets in a WebView, under a custom action bar
 * whose back button closes the screen. The asset path arrives as the "path" extra of the starting
 * intent. onCreate also builds the pending intent, filter and tech list. onResume passes them to
 * NFC foreground dispatch, so tags scanned while this screen is in front are routed to this
 * activity and not to other apps.
 */
package it.gread.bmeters_appnfc;

import android.app.ActionBar;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.nfc.NfcAdapter;
import android.nfc.tech.NfcV;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import it.gread.bmeters_appnfc.utils.GRDUtils;

public class GRD_DocActivity extends Activity {

	private PendingIntent mPendingIntent;
	private IntentFilter[] mFilters;
	private String[][] mTechLists;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_doc);

		setActionBar();

		String path = getIntent().getStringExtra("path");

		WebView wv=(WebView)findViewById(R.id.doc_text);
	    wv.getSettings().setJavaScriptEnabled(true);  
	    wv.getSettings().setDomStorageEnabled(true);
		wv.getSettings().setAppCacheEnabled(false);
		// With the app cache off and LOAD_NO_CACHE set, each load reads the page again instead of
		// using a cached copy.
		wv.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        // Without a WebViewClient, a link clicked in the page would open in an external browser;
        // this keeps navigation inside the view.
        wv.setWebViewClient(new WebViewClient());
	    wv.loadUrl("file:///android_asset/"+path);
	    
		// Targets this same activity with SINGLE_TOP, so a dispatched tag reaches the running
		// instance instead of stacking a new copy.
		mPendingIntent = PendingIntent.getActivity(this, 0, new Intent(this,
				getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);

		IntentFilter ndef = new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED);
		mFilters = new IntentFilter[] { ndef, };

		mTechLists = new String[][] { new String[] { NfcV.class.getName() } };
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		// devices without NFC have no adapter
		NfcAdapter adapter = NfcAdapter.getDefaultAdapter(this);
		if (adapter != null) {
			adapter.enableForegroundDispatch(this,
					mPendingIntent, mFilters, mTechLists);
		}
	}
	
	public void setActionBar() {
		ActionBar actionBar = getActionBar();
		// Passing only DISPLAY_SHOW_CUSTOM clears the other display flags, which hides the default
		// title and icon so only R.layout.actionbar shows.
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setCustomView(R.layout.actionbar);
		TextView title = (TextView) findViewById(R.id.action_bar_title);
		title.setText(R.string.DocActivity_Title);
		Button b = (Button) findViewById(R.id.back);

		Typeface tf = Typeface.createFromAsset(getAssets(), GRDUtils.FONT_PATH);
		b.setTypeface(tf);
		
		b.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		Button bMenu = (Button) findViewById(R.id.menu);
		bMenu.setText("");
		bMenu.setEnabled(false);
	}

	/**
	 * Public with a single View parameter so a layout onClick attribute can bind to it.
	 */
	public void btnOK(View v){
		finish();
	}
	
}
