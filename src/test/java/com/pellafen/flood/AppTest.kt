package com.pellafen.flood

import android.app.Activity
import android.location.Location
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import com.android.billingclient.api.BillingClient
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.pellafen.shared.AdsActivity
import com.pellafen.shared.BillingHelper
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import printservice.PrintService

/** What the tests share: a process as it is at the app's start, and the user's ways in. */
abstract class AppTest {
  val app get() = RuntimeEnvironment.getApplication()

  @Before
  fun startAfresh() {
    BillingClient.paid = false
    BillingClient.purchases.clear()
    restartProcess()
  }

  /** Forgets what a new process doesn't know; the store keeps the purchases. */
  fun restartProcess() {
    AdsActivity.mIsAdvertisingDisabled = null
    AdsActivity.mIsBillingAvailable = null
    for (name in listOf("mBillingClient", "mSkuDetailsList")) {
      BillingHelper::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
    }
  }

  /** Runs the test with the stand-in print service up on this machine. */
  fun withPrintService(test: () -> Unit) {
    val service = PrintService().start()
    try {
      test()
    } finally {
      service.stop()
    }
  }

  /** Starts the manifest's launcher activity, as the launcher does. */
  fun launchController(): ActivityController<AppCompatActivity> {
    val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    @Suppress("UNCHECKED_CAST")
    val type = Class.forName(intent.component!!.className) as Class<AppCompatActivity>
    return Robolectric.buildActivity(type, intent).setup()
  }

  fun launch() = launchController().get()

  /** Opens the About screen from the main screen's menu. */
  fun openAbout(main: AppCompatActivity = launch()): AboutActivity {
    shadowOf(main).clickMenuItem(R.id.menu_item_about)
    val intent = shadowOf(main).nextStartedActivity
    assertEquals(AboutActivity::class.java.name, intent.component!!.className)
    return Robolectric.buildActivity(AboutActivity::class.java, intent).setup().get()
  }

  fun map(activity: AppCompatActivity): GoogleMap {
    var map: GoogleMap? = null
    (activity.supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment).getMapAsync { map = it }
    return map!!
  }

  fun searchField(activity: Activity) = activity.findViewById<EditText>(R.id.places_autocomplete_search_input)

  /** Types text into the search field and submits it, as the keyboard's search key does. */
  fun search(activity: Activity, text: String) {
    searchField(activity).setText(text)
    searchField(activity).onEditorAction(EditorInfo.IME_ACTION_SEARCH)
  }

  /** The map's own button, the map's view holding nothing else. */
  fun myLocationButton(activity: Activity): View = activity.findViewById<ViewGroup>(R.id.map).getChildAt(0)

  fun location(latitude: Double, longitude: Double) = Location("gps").apply {
    this.latitude = latitude
    this.longitude = longitude
    time = System.currentTimeMillis()
  }

  /** Runs the main thread's tasks, the clock moving on, until the condition holds. */
  fun waitUntil(condition: () -> Boolean) {
    repeat(400) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
      if (condition()) return
      Thread.sleep(20)
    }
    fail("Timed out")
  }
}
