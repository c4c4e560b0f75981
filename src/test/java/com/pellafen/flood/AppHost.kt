package com.pellafen.flood

import android.widget.Button
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The host's part for the README's start command: Robolectric starts the manifest's launcher
 * activity, with the stand-in print service running on this machine, and this prints what the
 * screen shows.
 */
@RunWith(RobolectricTestRunner::class)
class AppHost : AppTest() {
  @Test
  fun start() = withPrintService {
    val activity = launch()
    val button = activity.findViewById<Button>(R.id.button)
    println("Title: ${activity.title}")
    println("Search field: ${searchField(activity).hint}")
    println("Coordinates label: \"${activity.findViewById<TextView>(R.id.latLongTextView).text}\"")
    println("Button: ${button.text}, ${if (button.isEnabled) "enabled" else "disabled"}")
  }
}
