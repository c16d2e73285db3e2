/*
 * Home screen: reports whether NFC is missing, off or on, records a scanned NfcV tag in GRDUtils
 * static fields, and opens the per-device configuration screens. onCreate sets the labels and
 * GRDUtils.nfcStatus from the adapter state and registers a receiver that keeps them current when
 * NFC is toggled; onDestroy unregisters it. onResume either processes the tag intent the activity
 * holds or enables foreground dispatch. onNewIntent stores each new tech-discovered intent and
 * processes it. processIntent overwrites GRDUtils.currentTag, GRDUtils.tag and nfcStatus for the
 * latest tag.
 */
package it.gread.bmeters_appnfc;

import android.app.ActionBar;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.NfcV;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import it.gread.bmeters_appnfc.nfc.MyTag;
import it.gread.bmeters_appnfc.utils.GRDUtils;

public class GRD_HomeActivity extends Activity {

	private PendingIntent mPendingIntent;
	private IntentFilter[] mFilters;
	private String[][] mTechLists;
    /**
     * When true, onCreate hides the LI, TX and LR3 test buttons and goToConfigTX3 opens the custom
     * TX3 screen; onCreate reads it only at creation, while goToConfigTX3 reads it on each click.
     */
    public static boolean CUSTOM_TX3 = false;

	/**
	 * Holds this activity for the anonymous click listener, where this would refer to the
	 * listener.
	 */
	GRD_HomeActivity activity;
	NfcAdapter mNfcAdapter;
	TextView labelError, label;

	/**
	 * Keeps the labels and GRDUtils.nfcStatus in step when the user switches NFC on or off while
	 * this activity exists; it is registered in onCreate and unregistered in onDestroy.
	 */
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED)) {
				// Reads the adapter's current state rather than the state extras carried by the
				// broadcast.
				if (!mNfcAdapter.isEnabled()) {
					GRDUtils.nfcStatus = getString(R.string.statusNFCDisable);
					labelError.setText(R.string.HomeActivity_textErrorNFC);
					label.setText("");
				} else {
					GRDUtils.nfcStatus = getString(R.string.statusNFCEnable);
					labelError.setText("");
					label.setText(R.string.HomeActivity_text);
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home);

		setActionBar();

		activity = this;
		// A Home that is created takes the tag it was started with, even after a config screen's back.
		GRDUtils.goBack = false;
		labelError = (TextView) findViewById(R.id.labelError);
		label = (TextView) findViewById(R.id.label1);

		mNfcAdapter = NfcAdapter.getDefaultAdapter(this);

		// A null adapter means the device has no NFC; in that branch GRDUtils.nfcStatus is left as
		// it was.
		if (mNfcAdapter == null) {

			labelError.setText(R.string.statusNFCNotavailable);
			label.setText("");
		} else {
			if (!mNfcAdapter.isEnabled()) {
				labelError.setText(R.string.HomeActivity_textErrorNFC);
				label.setText("");
				GRDUtils.nfcStatus = getString(R.string.statusNFCDisable);
			} else {
				GRDUtils.nfcStatus = getString(R.string.statusNFCEnable);
			}
		}

        if(CUSTOM_TX3) {
            findViewById(R.id.btnTestLI).setVisibility(View.GONE);
            findViewById(R.id.btnTestTX).setVisibility(View.GONE);
            findViewById(R.id.btnTestLR3).setVisibility(View.GONE);
        }

		mPendingIntent = PendingIntent.getActivity(this, 0, new Intent(this,
				getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);

		IntentFilter ndef = new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED);
		mFilters = new IntentFilter[] { ndef, };

		mTechLists = new String[][] { new String[] { NfcV.class.getName() } };

		IntentFilter filter = new IntentFilter(
				NfcAdapter.ACTION_ADAPTER_STATE_CHANGED);
		// The registration lasts for the whole created lifetime and is paired with the unregister
		// in onDestroy.
		registerReceiver(mReceiver, filter);

	}

	@Override
	protected void onResume() {
		super.onResume();

		// With goBack false, a home started by a tag processes that tag on this resume and skips
		// enabling foreground dispatch; for any other intent, or with goBack true, it only enables
		// dispatch.
		if (!GRDUtils.goBack) {
			if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(getIntent().getAction())
					|| NfcAdapter.ACTION_TECH_DISCOVERED.equals(getIntent()
							.getAction())) {
				// getIntent() returns the last tag's intent (onNewIntent sets it), so the tag scanned
				// last is processed again on every resume while GRDUtils.goBack is false.
				processIntent(getIntent());
			} 
			else {
				if (mNfcAdapter != null) {
					mNfcAdapter.enableForegroundDispatch(this, mPendingIntent,
							mFilters, mTechLists);
				}
			}
		} 
		else {
			if (mNfcAdapter != null) {
				mNfcAdapter.enableForegroundDispatch(this, mPendingIntent,
						mFilters, mTechLists);
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mReceiver);
	}

	public void setActionBar() {
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setCustomView(R.layout.actionbar);
		TextView title = (TextView) findViewById(R.id.action_bar_title);
		title.setText(R.string.HomeActivity_title);
		Button bBack = (Button) findViewById(R.id.back);

		Typeface tf = Typeface.createFromAsset(getAssets(), GRDUtils.FONT_PATH);

		// The back button is blanked and disabled, since home has nothing to return to.
		bBack.setText("");
		bBack.setEnabled(false);

		Button bMenu = (Button) findViewById(R.id.menu);
		bMenu.setText(R.string.btn_gear);
		bMenu.setTypeface(tf);
		
		bMenu.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Uses the activity field because inside the listener this is the listener, not a
				// Context.
				Intent i = new Intent(activity, GRD_SettingActivity.class);
				startActivity(i);
			}
		});
		
	}

	/**
	 * Bound from the layout's onClick; the CUSTOM_TX3 check happens at click time.
	 */
	public void goToConfigTX3(View v) {
        if(CUSTOM_TX3) {
            Intent i = new Intent(this, GRD_Custom_TX3_Config.class);
            startActivity(i);
            
        }else {
            Intent i = new Intent(this, GRD_TX3_ConfigActivity.class);
            startActivity(i);
            
        }
	}

    public void goToConfigLI(View v) {
		Intent i = new Intent(this, GRD_LI_ConfigActivity.class);
		startActivity(i);
	}

	public void goToConfigMB3(View v) {
		Intent i = new Intent(this, GRD_MB3_ConfigActivity.class);
		startActivity(i);
	}

	public void goToConfigLR3(View v){
		Intent i = new Intent(this, GRD_LR3_ConfigActivity.class);
		startActivity(i);
	}

	public void goToConfigTx5(View v) {
		Intent i = new Intent(this, GRD_TX5_ConfigActivity.class);
		startActivity(i);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		String action = intent.getAction();
		// Only tech-discovered intents are taken. Calling setIntent first means the onResume that
		// follows sees this tag through getIntent().
		if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)) {
			setIntent(intent);
			processIntent(intent);
		}
	}

	protected void processIntent(Intent intent) {
		// Each call overwrites the previous tag: currentTag gets the raw Tag, tag gets a new MyTag
		// wrapping it, and nfcStatus gets the tag-read message.
		Tag tagFromIntent = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
		GRDUtils.currentTag = tagFromIntent;
		GRDUtils.tag = new MyTag(tagFromIntent);
		GRDUtils.nfcStatus = getString(R.string.statusTAGok);
	}

}
