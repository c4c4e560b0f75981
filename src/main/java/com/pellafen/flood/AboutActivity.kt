package com.pellafen.flood

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.pellafen.shared.AdmobAdsActivity
import com.pellafen.shared.AdsActivity

/**
 * Shows the app version and, when ads are on and billing is available, the ad removal and ad
 * settings options.
 */
class AboutActivity : AdmobAdsActivity() {

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_about)

		// Display the app version
		val versionTextView = findViewById<TextView>(R.id.versionTextView)
		versionTextView.text = BuildConfig.VERSION_NAME

	}

    /**
     * The check runs on every resume, not once in onCreate, so a change to these flags while the
     * screen was paused shows up.
     */
    override fun onResume() {
        super.onResume()

		// Show the 'remove ads' view when advertising is not disabled and billing is available.
		if (AdsActivity.mIsAdvertisingDisabled == false && AdsActivity.mIsBillingAvailable == true) {
			val removeAdsViewGroup = findViewById<LinearLayout>(R.id.remove_ads)
			removeAdsViewGroup.visibility = View.VISIBLE

			// Show the options to adjust ad settings when a consent form is available.
			if (isConsentFormAvailable()) {
				// Only shown when ad removal is shown too. Neither view is hidden again here.
				val adSettingsViewGroup = findViewById<LinearLayout>(R.id.adSettingsView)
				adSettingsViewGroup.visibility = View.VISIBLE
			}
		}
	}

}
