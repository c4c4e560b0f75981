/*
 * Builds a Volley GET request that submits a print job at the given coordinates to the "submitJob"
 * endpoint under the remote-config URL prefix. The URL is built once in the constructor, so it
 * uses whatever prefix remote config holds at that moment. Volley hands the response body to
 * parseNetworkResponse, which reads the JSON into JobDetails. Only the jobId string reaches
 * mListener through deliverResponse. Network errors are logged and then go to errorListener.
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

/** A [Request] that submits a print job and delivers its job ID. */
class InitiateJobRequest(
    context: Context,
    latitude: Double,
    longitude: Double,
    private val mListener: Response.Listener<String>,
    errorListener: Response.ErrorListener
) : Request<String>(
    Method.GET,
    getUrl(context, latitude, longitude),
    errorListener
) {

    /**
     * Only PARAM_LATITUDE starts with "?" and the rest start with "&", so latitude must stay the
     * first parameter that getUrl appends.
     */
    companion object {
        private const val TAG = "InitiateJobRequest"
        private const val PARAM_LATITUDE = "?input_lat="
        private const val PARAM_LONGITUDE = "&input_lon="
        private const val PARAM_FEATURE_CLASS = "&FC="
        private const val PARAM_PRINT_TYPE = "&Print_Type="
        private const val PARAM_GRAPHIC = "&graphic="
        private const val PARAM_FORMAT = "&f="
        private const val FEATURE_CLASS = ""
        private const val PRINT_TYPE = "FIRMETTE"
        private const val GRAPHIC = "PDF"
        private const val FORMAT = "pjson"

        /**
         * With latitude 40.5 and longitude -74.0 this yields prefix +
         * "submitJob?input_lat=40.5&input_lon=-74.0", then the FC parameter, then
         * "&Print_Type=FIRMETTE&graphic=PDF&f=pjson". The prefix is concatenated directly, so it
         * must already end with the separator the path needs.
         */
        private fun getUrl(context: Context, latitude: Double, longitude: Double) : String {
            val url = (FirebaseHelper.getUrlPrefix(context)
                    + "submitJob" + PARAM_LATITUDE + latitude
                    + PARAM_LONGITUDE + longitude
                    + PARAM_FEATURE_CLASS + FEATURE_CLASS
                    + PARAM_PRINT_TYPE + PRINT_TYPE
                    + PARAM_GRAPHIC + GRAPHIC
                    + PARAM_FORMAT + FORMAT)

            Log.d(TAG, url)

            return url
        }
    }

    /**
     * This is the Gson target for the submit response, and a field stays null when its JSON key is
     * absent.
     */
    inner class JobDetails {
        @SerializedName("jobId")
        var jobId : String? = null
        @SerializedName("jobStatus")
        var jobStatus: String? = null
    }

    override fun parseNetworkResponse(response: NetworkResponse): Response<String> {
        return try {
            Log.d(TAG, "status code=" + response.statusCode)
            // The body is decoded with the charset named in the response headers, falling back to
            // Volley's default when none is given.
            val jsonString = java.lang.String(response.data,
                    HttpHeaderParser.parseCharset(response.headers)).toString()
            Log.d(TAG, "responseString=$jsonString")
            val details = Gson().fromJson(jsonString, JobDetails::class.java)
            // Cache headers are parsed so that Volley caches the job ID according to the server's
            // headers.
            Response.success(details.jobId,
                    HttpHeaderParser.parseCacheHeaders(response))
        } catch (e: UnsupportedEncodingException) {
            // An unsupported charset name is reported to the error listener as a ParseError.
            Response.error(ParseError(e))
        }
    }

    override fun parseNetworkError(volleyError: VolleyError?): VolleyError {
        Log.e(TAG, "parseNetworkError(): $volleyError")
        return volleyError!!
    }

    override fun deliverResponse(response: String?) {
        mListener.onResponse(response)
    }
}
