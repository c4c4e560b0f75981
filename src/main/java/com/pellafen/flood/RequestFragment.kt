package com.pellafen.flood

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.fragment.app.Fragment
import com.android.volley.RequestQueue
import com.android.volley.toolbox.Volley
import com.pellafen.shared.Time

/**
 * A headless Fragment, retained across configuration changes, that gets a flood map: it submits a
 * print job, polls its status until it is finished and fetches the URL of the output file.
 */
class RequestFragment : Fragment() {

  /** Implemented by the activity that the fragment is attached to. */
  interface OnPdfReceivedListener {
    fun onDownloadUrlAvailable(downloadUrl: String)
    fun onNoCoverageAvailable()
    fun onFailure()
  }

  companion object {
    private const val STATUS_POLL_DELAY = Time.SECOND

    fun newInstance() = RequestFragment()
  }

  private var mListener: OnPdfReceivedListener? = null
  private lateinit var mRequestQueue: RequestQueue
  private val mHandler = Handler(Looper.getMainLooper())

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    @Suppress("DEPRECATION")
    retainInstance = true
    mRequestQueue = Volley.newRequestQueue(requireContext().applicationContext)
  }

  override fun onAttach(context: Context) {
    super.onAttach(context)
    mListener = context as OnPdfReceivedListener
  }

  override fun onDetach() {
    super.onDetach()
    mListener = null
  }

  fun sendRequest(latitude: Double, longitude: Double) {
    val context = requireContext().applicationContext
    mRequestQueue.add(InitiateJobRequest(context, latitude, longitude,
      { jobId -> if (jobId == null) mListener?.onFailure() else checkJobStatus(context, jobId) },
      { mListener?.onFailure() }))
  }

  private fun checkJobStatus(context: Context, jobId: String) {
    mRequestQueue.add(JobStatusRequest(context, jobId,
      { progress ->
        if (progress == JobStatusRequest.JobProgress.JOB_FINISHED) {
          mRequestQueue.add(OutputFileUrlRequest(context, jobId,
            { url -> mListener?.onDownloadUrlAvailable(url) },
            { mListener?.onFailure() }))
        } else {
          mHandler.postDelayed({ checkJobStatus(context, jobId) }, STATUS_POLL_DELAY)
        }
      },
      { mListener?.onNoCoverageAvailable() }))
  }
}
