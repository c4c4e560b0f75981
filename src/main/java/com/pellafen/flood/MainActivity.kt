/*
 * Lets the user choose a point in the United States, either by searching an address with Places
 * autocomplete or by tapping the map's My Location button, then marks it on a Google map and shows
 * its coordinates. The chosen point is held in mLatLng, which survives recreation through the
 * saved state. When the download button is tapped, the point goes to a RequestFragment. That
 * fragment answers through one of three callbacks, each of which ends in resetUi. mMap stays null
 * until onMapReady, so a point chosen earlier is drawn only once the map arrives.
 */
package com.pellafen.flood

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageButton
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.google.android.gms.common.api.Status
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.libraries.places.api.Places
import com.google.android.libraries.places.api.model.Place
import com.google.android.libraries.places.api.model.TypeFilter
import com.google.android.libraries.places.widget.AutocompleteSupportFragment
import com.google.android.libraries.places.widget.listener.PlaceSelectionListener
import com.pellafen.shared.AdmobAdsActivity
import java.util.Locale

class MainActivity : AdmobAdsActivity(), OnMapReadyCallback, PlaceSelectionListener, GoogleMap.OnMyLocationButtonClickListener, RequestFragment.OnPdfReceivedListener {

  companion object {
    private val TAG = MainActivity::class.java.simpleName

    private const val REQUEST_FRAGMENT_TAG = "request_fragment_tag"
    private const val ICICLE_LAT_LONG = "icicle_lat_long"
    private const val ACCESS_FINE_LOCATION_PERMISSION_REQUEST_CODE = 4444
  }

  private lateinit var mFusedLocationProviderClient: FusedLocationProviderClient
  private var mRequestFragment: RequestFragment? = null
  private lateinit var mAutocompleteFragment: AutocompleteSupportFragment
  private var mMap: GoogleMap? = null
  private var mLatLng: LatLng? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_main)
    title = getString(R.string.title)
    if (savedInstanceState != null) {
      // The map is not ready yet at this point, so the restored point is only stored here;
      // onMapReady later draws its marker and enables the button.
      mLatLng = savedInstanceState.getParcelable(ICICLE_LAT_LONG)
    }
    // Need to initialize Places API in order to use it
    if (!Places.isInitialized()) {
      Places.initialize(applicationContext, getString(R.string.places_api_key))
    }
    // Set up the background Fragment object
    mRequestFragment = supportFragmentManager.findFragmentByTag(REQUEST_FRAGMENT_TAG) as RequestFragment?
    if (mRequestFragment == null) {
      // Adding the fragment under a tag lets a recreated activity find the existing instance above
      // instead of adding a second one.
      mRequestFragment = RequestFragment.newInstance()
      val transaction = supportFragmentManager.beginTransaction()
      transaction.add(mRequestFragment!!, REQUEST_FRAGMENT_TAG)
      transaction.commit()
    }
    // Set up the map Fragment
    val mapFragment = supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment
    // onMapReady is called later, and until then mMap is null.
    mapFragment.getMapAsync(this)
    // Set up the places search Fragment
    mAutocompleteFragment = supportFragmentManager.findFragmentById(R.id.place_autocomplete_fragment) as AutocompleteSupportFragment
    mAutocompleteFragment.setOnPlaceSelectedListener(this)
    mAutocompleteFragment.setHint(getString(R.string.label_address))
    mAutocompleteFragment.setCountry("US")
    mAutocompleteFragment.setTypeFilter(TypeFilter.ADDRESS)
    // Only coordinates are requested, and onPlaceSelected reads nothing but latLng.
    mAutocompleteFragment.setPlaceFields(listOf(Place.Field.LAT_LNG))
    // The safe calls skip the listener if the fragment has no view or the button is not found.
    val clearButton = mAutocompleteFragment.view?.findViewById<AppCompatImageButton>(R.id.places_autocomplete_clear_button)
    clearButton?.setOnClickListener {
      // This undoes everything moveMapToAddress sets: search text, point, label, marker and
      // enabled button.
      mAutocompleteFragment.setText("")
      mLatLng = null
      findViewById<TextView>(R.id.latLongTextView).text = ""
      mMap?.clear()
      findViewById<Button>(R.id.button).isEnabled = false
    }
    // Set up the download button
    findViewById<Button>(R.id.button).setOnClickListener {
      // The button stays disabled while a request is in flight to block duplicate requests.
      // resetUi enables it again on every outcome while a location is still chosen.
      findViewById<Button>(R.id.button).isEnabled = false
      findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
      findViewById<ProgressBar>(R.id.progressBar).animate()
      // mLatLng is read at tap time; every path that enables the button sets it first.
      mRequestFragment!!.sendRequest(mLatLng!!.latitude, mLatLng!!.longitude)
    }
    // Set up the function for obtaining the location of the user
    mFusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this)
  }

  override fun onSaveInstanceState(outState: Bundle) {
    super.onSaveInstanceState(outState)
    // A null point is saved as well, so a cleared selection stays cleared after recreation.
    outState.putParcelable(ICICLE_LAT_LONG, mLatLng)
  }

  override fun onCreateOptionsMenu(menu: Menu): Boolean {
    menuInflater.inflate(R.menu.main_options_menu, menu)
    return true
  }

  override fun onOptionsItemSelected(item: MenuItem): Boolean {
    return if (item.itemId == R.id.menu_item_about) {
      // Any other menu item is handled by the base class.
      startActivityForResult(Intent(this, AboutActivity::class.java), 89)
      true
    } else {
      super.onOptionsItemSelected(item)
    }
  }

  override fun onMapReady(googleMap: GoogleMap) {
    // mMap must be assigned first, because showMyLocationButton dereferences it.
    mMap = googleMap
    showMyLocationButton()
    if (mLatLng != null) {
      moveMapToAddress()
    } else {
      // Center to the United States by default
      moveCameraToLatLngBounds(contiguousUsa())
    }
  }

  private fun showMyLocationButton() {
    // Without permission this only asks for it; onRequestPermissionsResult calls back here only on
    // a grant, so a denial ends the cycle and leaves no button.
    if (!isLocationPermissionGranted()) {
      // Request location permission
      ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), ACCESS_FINE_LOCATION_PERMISSION_REQUEST_CODE)
    } else {
      // Proceed to show "My Location" button
      mMap!!.isMyLocationEnabled = true
      mMap!!.uiSettings.isMyLocationButtonEnabled = true
      mMap!!.setOnMyLocationButtonClickListener(this)
    }
  }

  private fun isLocationPermissionGranted(): Boolean {
    return ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
  }

  override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
    // grantResults can be empty when the permission request is cancelled, so its length is checked
    // before index 0 is read.
    if (requestCode == ACCESS_FINE_LOCATION_PERMISSION_REQUEST_CODE
      && grantResults.isNotEmpty()
      && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
      showMyLocationButton()
    }
  }

  /**
   * The location lookup is asynchronous, so the marker and label update later, inside the
   * listener.
   */
  override fun onMyLocationButtonClick(): Boolean {
    // Get last known location. In rare situations this can be null.
    mFusedLocationProviderClient.lastLocation
      .addOnCompleteListener { task ->
        if (task.isSuccessful && task.result != null) {
          val latitude: Double = task.result!!.latitude
          val longitude: Double = task.result!!.longitude
          mLatLng = LatLng(latitude, longitude)
          moveMapToAddress()
          // This runs after moveMapToAddress so that the search box shows a fixed label instead of
          // an address.
          mAutocompleteFragment.setText(getString(R.string.label_current_location)) // override address textview text
        }
      }
    // Proceed to show MyLocation button
    return false
  }

  override fun onPlaceSelected(place: Place) {
    mLatLng = place.latLng
    // If the map is not ready, the point is only stored and onMapReady draws it later.
    if (mMap != null) {
      moveMapToAddress()
    }
  }

  override fun onError(status: Status) {
    // Place selection errors are ignored
  }

  /**
   * Requires mLatLng to be non-null. The map is cleared before the marker is added, so at most one
   * marker shows, and the camera zooms to level 15. The label shows four decimals, so a latitude
   * of 40.712776 appears as 40.7128°.
   */
  private fun moveMapToAddress() {
    // Enable the request button, which was previously disabled
    findViewById<Button>(R.id.button).isEnabled = true
    // Move camera
    val cameraPosition = CameraPosition.fromLatLngZoom(mLatLng, 15f)
    mMap?.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition))
    // Clear previous markers
    mMap?.clear()
    // Add a marker at the address
    mMap?.addMarker(MarkerOptions().position(mLatLng!!))
    // Update the lat long textview
    findViewById<TextView>(R.id.latLongTextView).text = String.format(getString(R.string.lat_long_pair_with_label), toUsLocaleDecimalDegreesString(mLatLng!!.latitude, 4), toUsLocaleDecimalDegreesString(mLatLng!!.longitude, 4))
  }

  private fun contiguousUsa() : LatLngBounds {
    // The first LatLng is the southwest corner and the second is the northeast corner of the box.
    return LatLngBounds(LatLng(24.849, -124.772), LatLng(49.342, -66.617))
  }

  private fun moveCameraToLatLngBounds(latLngBounds: LatLngBounds) {
    // This overload takes the screen size as the area to fit, so it can run before the map view
    // has been laid out.
    val cameraUpdate = CameraUpdateFactory.newLatLngBounds(latLngBounds, resources.displayMetrics.widthPixels, resources.displayMetrics.heightPixels, getPaddingPx())
    mMap!!.moveCamera(cameraUpdate)
  }

  private fun getPaddingPx() : Int {
    val w = resources.displayMetrics.widthPixels
    val h = resources.displayMetrics.heightPixels
    val s = if (w > h) w else h
    // The padding is 15% of the screen's longer side, so a 1080x2340 screen gives 351 px.
    return (s * 0.15).toInt()
  }

  private fun toUsLocaleDecimalDegreesString(degree: Double, precision: Int): String {
    // Accepted precision is 0 to 15. Locale.US keeps a dot as the decimal separator whatever the
    // device locale, and the format appends a degree sign.
    if (precision < 0 || precision > 15) throw IllegalArgumentException("Argument Out Of Range")
    return String.format(Locale.US, "%." + precision + "f\u00b0", degree)
  }

  override fun onDownloadUrlAvailable(downloadUrl: String) {
    // The URL goes to whichever app handles ACTION_VIEW for it.
    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl)))
    resetUi()
  }

  override fun onNoCoverageAvailable() {
    AlertDialog.Builder(this)
      .setMessage(R.string.error_no_coverage)
      .setPositiveButton(R.string.alert_button_ok, null)
      .show()
    resetUi()
  }

  override fun onFailure() {
    AlertDialog.Builder(this)
      .setMessage(R.string.error)
      .setPositiveButton(R.string.alert_button_ok, null)
      .show()
    resetUi()
  }

  private fun resetUi() {
    findViewById<ProgressBar>(R.id.progressBar).visibility = View.INVISIBLE
    // The button is enabled again only if a point is still chosen; if it was cleared during the
    // request, the button stays disabled.
    findViewById<Button>(R.id.button).isEnabled = mLatLng != null
  }

  override fun getAdViewResourceId(): Int {
    // Supplies the ad view id to the base activity.
    return R.id.adView
  }
}
