/*
 * Tests the main screen's start state, the location permission, and the two ways of choosing a
 * point: search and the my-location button. It also covers clearing the point, surviving rotation,
 * and the menu. The map is read back through GoogleMap's markers and camera, and the coordinate
 * label shows four decimals. A chosen point means one marker, a filled label and an enabled
 * request button. With no point chosen, the label is empty, there are no markers and the button is
 * disabled.
 */
package com.pellafen.flood

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.google.android.gms.maps.model.LatLng
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest : AppTest() {

  private fun label(activity: MainActivity) = activity.findViewById<TextView>(R.id.latLongTextView).text.toString()

  private fun button(activity: MainActivity) = activity.findViewById<Button>(R.id.button)

  @Test
  fun startShowsTheCountryAsksForLocationAndShowsTheBanner() {
    val activity = launch() as MainActivity
    assertEquals("Flood Map", activity.title)
    val target = map(activity).cameraPosition.target
    assertEquals(37.0955, target.latitude, 1e-9)
    assertEquals(-95.6945, target.longitude, 1e-9)
    // No point is chosen yet, so the request button starts disabled.
    assertFalse(button(activity).isEnabled)
    assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.adView).visibility)
    // Launch asks for fine location alone, and the my-location button stays hidden until it is
    // granted.
    assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
    assertEquals(View.GONE, myLocationButton(activity).visibility)

    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    // The reply is delivered by calling onRequestPermissionsResult directly; the shadow grant
    // comes first so any permission check made after the reply also passes.
    activity.onRequestPermissionsResult(4444, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), intArrayOf(PackageManager.PERMISSION_GRANTED))
    assertEquals(View.VISIBLE, myLocationButton(activity).visibility)
  }

  @Test
  fun deniedOrInterruptedPermissionRequestKeepsTheButtonHidden() {
    val activity = launch() as MainActivity
    activity.onRequestPermissionsResult(4444, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), intArrayOf(PackageManager.PERMISSION_DENIED))
    // An empty result, as from an interrupted request, must not show the button either.
    activity.onRequestPermissionsResult(4444, arrayOf(), intArrayOf())
    assertEquals(View.GONE, myLocationButton(activity).visibility)
  }

  @Test
  fun searchedPlaceIsMarkedAndEnablesTheButtonWhileOtherTextChangesNothing() {
    val activity = launch() as MainActivity
    // Text that is not a coordinate pair leaves the label, button and markers as they were at
    // start.
    search(activity, "not a place")
    assertEquals("", label(activity))
    assertFalse(button(activity).isEnabled)
    assertTrue(map(activity).markers.isEmpty())

    search(activity, "38.8895, -77.0353")
    // The second search replaces the first: single() requires exactly one marker, so the earlier
    // one was cleared.
    search(activity, "40.71277, -74.00597")
    assertEquals(LatLng(40.71277, -74.00597), map(activity).markers.single().position)
    assertEquals(LatLng(40.71277, -74.00597), map(activity).cameraPosition.target)
    // 40.71277 rounds to 40.7128 and -74.00597 to -74.0060, keeping trailing zeros, while the
    // marker and camera keep full precision.
    assertEquals("Coordinates: 40.7128°, -74.0060°", label(activity))
    assertTrue(button(activity).isEnabled)
  }

  @Test
  fun myLocationButtonMovesToTheLastKnownLocation() {
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    val locationManager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    // The fix is set before launch; the location client reads LocationManager's newest last known
    // location.
    shadowOf(locationManager).simulateLocation(location(38.8895, -77.0353))
    val activity = launch() as MainActivity
    myLocationButton(activity).performClick()
    // The location arrives through a Task callback, so the test idles the main looper until the
    // button enables.
    waitUntil { button(activity).isEnabled }
    assertEquals("Coordinates: 38.8895°, -77.0353°", label(activity))
    assertEquals(LatLng(38.8895, -77.0353), map(activity).markers.single().position)
    // After a location fix the field shows the current-location label, not coordinates.
    assertEquals(activity.getString(R.string.label_current_location), searchField(activity).text.toString())
  }

  @Test
  fun myLocationButtonWithoutAKnownLocationChangesNothing() {
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    val activity = launch() as MainActivity
    myLocationButton(activity).performClick()
    // Always true, so this idles the main looper once for 100 ms to let any pending callback run
    // before the checks.
    waitUntil { true }
    assertEquals("", label(activity))
    assertFalse(button(activity).isEnabled)
  }

  @Test
  fun clearButtonEmptiesTheFieldLabelAndMap() {
    val activity = launch() as MainActivity
    search(activity, "38.8895, -77.0353")
    // The search widget's own clear button, found by its id.
    activity.findViewById<View>(R.id.places_autocomplete_clear_button).performClick()
    assertEquals("", searchField(activity).text.toString())
    assertEquals("", label(activity))
    assertTrue(map(activity).markers.isEmpty())
    assertFalse(button(activity).isEnabled)
  }

  @Test
  fun chosenPointAndRequestFragmentSurviveRotation() {
    val controller = launchController()
    search(controller.get(), "38.8895, -77.0353")
    // Kept so the fragment after recreate can be compared by identity.
    val requestFragment = controller.get().supportFragmentManager.findFragmentByTag("request_fragment_tag")

    // recreate destroys and rebuilds the activity, as a configuration change does.
    val activity = controller.recreate().get() as MainActivity
    assertEquals("Coordinates: 38.8895°, -77.0353°", label(activity))
    assertEquals(LatLng(38.8895, -77.0353), map(activity).markers.single().position)
    assertTrue(button(activity).isEnabled)
    // assertSame, not assertEquals: the retained RequestFragment must be the same object, so a
    // request in flight reaches the new activity through onAttach.
    assertSame(requestFragment, activity.supportFragmentManager.findFragmentByTag("request_fragment_tag"))
  }

  @Test
  fun menuOpensAboutScreen() {
    // openAbout itself asserts that the menu item starts AboutActivity.
    openAbout()
  }
}
