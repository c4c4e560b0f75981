/*
 * Tests the flood map request from button press to outcome. requestMap picks a place through the
 * search field, presses the button, and waits until the button is enabled again and the progress
 * bar hidden, which happens after any outcome. While withPrintService runs, a covered point opens
 * a one-page PDF naming the point, and a failed job gives the no-coverage dialog; with no service
 * running, the generic error dialog appears. The last tests check the config defaults, and they
 * check each request's URL and reply parsing by calling Volley's protected parseNetworkResponse
 * through reflection.
 */
package com.pellafen.flood

import android.Manifest
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import com.android.volley.NetworkResponse
import com.android.volley.Request
import com.android.volley.Response
import java.net.URL
import org.apache.pdfbox.Loader
import org.apache.pdfbox.text.PDFTextStripper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class FloodMapTest : AppTest() {

  /**
   * The URL prefix FirebaseHelper gives while no config fetch has succeeded; every request URL
   * below is built on it.
   */
  private val prefix = "http://localhost:8765/print/"

  /** Chooses the place, presses the button and waits for the UI's reset after the outcome. */
  private fun requestMap(place: String): MainActivity {
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    val activity = launch() as MainActivity
    search(activity, place)
    val button = activity.findViewById<Button>(R.id.button)
    val progressBar = activity.findViewById<ProgressBar>(R.id.progressBar)
    button.performClick()
    // Checked right after the click, before any reply can arrive: the button is disabled and the
    // progress bar shown.
    assertFalse(button.isEnabled)
    assertEquals(View.VISIBLE, progressBar.visibility)
    // waitUntil advances the main looper 100 ms at a time, up to 400 times, so status polls
    // delayed by Time.SECOND get to run; if the condition never holds, the test fails with a
    // timeout.
    waitUntil { button.isEnabled && progressBar.visibility == View.INVISIBLE }
    return activity
  }

  private fun assertDialog(message: Int) {
    assertEquals(app.getString(message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
  }

  @Test
  fun coveredPointOpensItsOnePagePdfMap() = withPrintService {
    // The started intent carries the download URL; the test fetches that URL itself and parses the
    // bytes with PDFBox.
    val intent = shadowOf(requestMap("38.8895, -77.0353")).nextStartedActivity
    assertEquals(Intent.ACTION_VIEW, intent.action)
    Loader.loadPDF(URL(intent.dataString).readBytes()).use {
      assertEquals(1, it.numberOfPages)
      assertTrue(PDFTextStripper().getText(it).contains("38.8895, -77.0353"))
    }
  }

  @Test
  fun failedJobShowsNoCoverage() = withPrintService {
    // Nothing is started here, so the only visible outcome is the dialog.
    assertNull(shadowOf(requestMap("51.5, -0.12")).nextStartedActivity)
    assertDialog(R.string.error_no_coverage)
  }

  @Test
  fun unreachableServiceShowsTheError() {
    requestMap("38.8895, -77.0353")
    assertDialog(R.string.error)
  }

  @Test
  fun configDefaultsHoldUntilAFetchSucceeds() {
    // No fetch runs in this test, so these values are the defaults.
    assertEquals(prefix, FirebaseHelper.getUrlPrefix(app))
    assertFalse(FirebaseHelper.getShouldUseCustomTm(app))
  }

  private fun <T> parse(request: Request<T>, json: String): Response<T> {
    // parseNetworkResponse is protected, so it is called through Request's declared method, which
    // still dispatches to the subclass override; NetworkResponse(bytes) wraps the JSON as a 200
    // reply body.
    val method = Request::class.java.getDeclaredMethod("parseNetworkResponse", NetworkResponse::class.java)
    method.isAccessible = true
    @Suppress("UNCHECKED_CAST")
    return method.invoke(request, NetworkResponse(json.toByteArray())) as Response<T>
  }

  @Test
  fun requestsBuildTheirUrlsAndParseReplies() {
    val submit = InitiateJobRequest(app, 12.5, -3.25, {}, {})
    // Parameters come out in this order with FC empty, and the doubles print as 12.5 and -3.25.
    assertEquals(prefix + "submitJob?input_lat=12.5&input_lon=-3.25&FC=&Print_Type=FIRMETTE&graphic=PDF&f=pjson", submit.url)
    assertEquals("j1", parse(submit, """{"jobId":"j1","jobStatus":"esriJobSubmitted"}""").result)
    // An error reply gives a null result, and RequestFragment reports a null jobId as onFailure.
    assertNull(parse(submit, """{"error":{"code":500}}""").result)

    val status = JobStatusRequest(app, "j1", {}, {})
    assertEquals(prefix + "jobs/j1?f=pjson", status.url)
    // Submitted and executing both mean in progress, so RequestFragment polls again; only
    // esriJobSucceeded is finished.
    assertEquals(JobStatusRequest.JobProgress.JOB_IN_PROGRESS, parse(status, """{"jobStatus":"esriJobSubmitted"}""").result)
    assertEquals(JobStatusRequest.JobProgress.JOB_IN_PROGRESS, parse(status, """{"jobStatus":"esriJobExecuting"}""").result)
    assertEquals(JobStatusRequest.JobProgress.JOB_FINISHED, parse(status, """{"jobStatus":"esriJobSucceeded"}""").result)
    // A failed job gives an unsuccessful response, whose error listener RequestFragment maps to
    // onNoCoverageAvailable.
    assertFalse(parse(status, """{"jobStatus":"esriJobFailed"}""").isSuccess)

    val output = OutputFileUrlRequest(app, "j1", {}, {})
    assertEquals(prefix + "jobs/j1/results/OutputFile?f=pjson", output.url)
    // Only value.url from the reply becomes the result.
    assertEquals("http://x/map.pdf", parse(output, """{"paramName":"OutputFile","dataType":"GPDataFile","value":{"url":"http://x/map.pdf"}}""").result)
  }
}
