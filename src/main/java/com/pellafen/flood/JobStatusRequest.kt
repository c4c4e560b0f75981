/*
 * Builds a Volley GET request that checks one print job at "jobs/<jobId>?f=pjson" under the
 * remote-config URL prefix. It turns the JSON jobStatus into a JobProgress. "esriJobSubmitted" and
 * "esriJobExecuting" both become JOB_IN_PROGRESS, and "esriJobSucceeded" becomes JOB_FINISHED.
 * Every other status is sent to errorListener as an error rather than to mListener.
 */
package com.pellafen.flood

import android.content.Context
import android.util.Log
import com.android.volley.NetworkResponse
import com.android.volley.ParseError
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.HttpHeaderParser
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import java.io.UnsupportedEncodingException

class JobStatusRequest(context: Context, jobId: String,
                       private val mListener: Response.Listener<JobProgress>,
                       errorListener: Response.ErrorListener)
        : Request<JobStatusRequest.JobProgress>(Method.GET, url(context, jobId), errorListener) {

    data class OutputMessagePointer(
            @SerializedName("paramUrl")
            val paramUrl: String)
    data class OutputFilePointer(
            @SerializedName("paramUrl")
            val paramUrl: String)
    /**
     * These nested Gson targets mirror the "results" object, where each output points to a
     * paramUrl.
     */
    data class Results(
            @SerializedName("OutputMessage")
            val outputMessage: OutputMessagePointer,
            @SerializedName("OutputFile")
            val outputFile: OutputFilePointer)


    inner class Job {
        @SerializedName("jobId")
        var jobId : String? = null
        @SerializedName("jobStatus")
        var jobStatus: String? = null

        @SerializedName("results")
        val results: Results? = null
    }

    override fun parseNetworkResponse(response: NetworkResponse): Response<JobProgress> {
        return try {
            val jsonString = java.lang.String(response.data,
                    HttpHeaderParser.parseCharset(response.headers)).toString()
            Log.d(TAG, jsonString)
            val details = Gson().fromJson(jsonString, Job::class.java)

            // Each matching branch returns directly, so only unmatched statuses fall through to
            // the error below. For example, {"jobStatus":"esriJobFailed"} matches no branch.
            when (details.jobStatus) {
                "esriJobSubmitted" -> return  Response.success(JobProgress.JOB_IN_PROGRESS,
                        HttpHeaderParser.parseCacheHeaders(response))
                "esriJobExecuting" -> return  Response.success(JobProgress.JOB_IN_PROGRESS,
                        HttpHeaderParser.parseCacheHeaders(response))
                "esriJobSucceeded" -> return  Response.success(JobProgress.JOB_FINISHED,
                        HttpHeaderParser.parseCacheHeaders(response))
            }
            // This also handles a response with no jobStatus key, because the null status matches
            // no branch.
            Response.error(VolleyError())
        } catch (e: UnsupportedEncodingException) {
            // An unsupported charset in the response headers becomes a ParseError.
            Response.error(ParseError(e))
        }
    }

    override fun deliverResponse(response: JobProgress) {
        mListener.onResponse(response)
    }

    enum class JobProgress {
        JOB_IN_PROGRESS,
        JOB_FINISHED,
        UNKNOWN
    }

    companion object {
        private const val TAG = "JobStatusRequest"

        /**
         * For jobId "j1" this yields prefix + "jobs/j1?f=pjson". The jobId is inserted without URL
         * encoding.
         */
        private fun url(context: Context, jobId: String): String {
            val url = (FirebaseHelper.getUrlPrefix(context) + "jobs/" + jobId + "?f=pjson")

            Log.d(TAG, url)

            return url
        }
    }
}
