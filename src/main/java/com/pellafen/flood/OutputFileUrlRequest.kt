/*
 * A Volley GET request that fetches a job's OutputFile result as JSON, parses it with Gson, and
 * delivers only the nested value.url string to the listener. The URL is built from the
 * FirebaseHelper prefix and the job id, so a job id "abc" gives prefix +
 * "jobs/abc/results/OutputFile?f=pjson".
 */
package com.pellafen.flood

import android.content.Context
import android.util.Log
import com.android.volley.NetworkResponse
import com.android.volley.ParseError
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.HttpHeaderParser
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import java.io.UnsupportedEncodingException

class OutputFileUrlRequest(context: Context, jobId: String, private val mListener: Response.Listener<String>, errorListener: Response.ErrorListener) : Request<String>(Request.Method.GET, url(context, jobId), errorListener) {

  companion object {
    private val TAG = OutputFileUrlRequest::class.java.simpleName
    private fun url(context: Context, jobId: String): String {
      val url = FirebaseHelper.getUrlPrefix(context) + "jobs/" + jobId + "/results/" + "OutputFile" + "?f=pjson"
      Log.d(TAG, url)
      return url
    }
  }

  data class OutputUrlValue(@SerializedName("url") val url: String)
  /**
   * Mirrors the response JSON: each field is mapped by its SerializedName, and dataType is read
   * into type.
   */
  data class OutputFile(@SerializedName("paramName") val paramName: String, @SerializedName("dataType") val type: String, @SerializedName("value") val value: OutputUrlValue)

  override fun parseNetworkResponse(response: NetworkResponse): Response<String> {
    return try {
      // The bytes are decoded with the charset taken from the response headers.
      val jsonString = java.lang.String(response.data, HttpHeaderParser.parseCharset(response.headers)).toString()
      val outputFile = Gson().fromJson(jsonString, OutputFile::class.java)
      // Only value.url is kept; the other parsed fields are not used.
      val result = outputFile.value.url
      Log.d(TAG, result)
      Response.success(result, HttpHeaderParser.parseCacheHeaders(response)) // PDF URL
    } catch (e: UnsupportedEncodingException) {
      // Only an unsupported charset is turned into a Volley ParseError here.
      Response.error(ParseError(e))
    }
  }

  override fun deliverResponse(response: String) {
    // Volley calls this with the string built in parseNetworkResponse.
    mListener.onResponse(response)
  }

}
