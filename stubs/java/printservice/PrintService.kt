// A small working replacement for the flood-map print service (a public print server that these
// machines can't reach), on the JDK's HTTP server. Under its prefix it answers the app's three
// requests: submitJob?input_lat=…&input_lon=… creates a job; jobs/ID?f=pjson gives the job's
// status, which moves from submitted through executing to succeeded over successive polls, or to
// failed for a point outside the area it covers; jobs/ID/results/OutputFile?f=pjson gives the URL
// of the job's one-page PDF map, which it makes and serves at jobs/ID/map.pdf.
// Start it by hand with its main, as the README says.
package printservice

import com.google.gson.Gson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.font.Standard14Fonts

class PrintService(port: Int = PORT) {

  companion object {
    const val PORT = 8765
    const val PREFIX = "/print/"
    private const val SUCCEEDED = "esriJobSucceeded"
  }

  private class Job(val latitude: Double, val longitude: Double) {
    var polls = 0
    var status = "esriJobSubmitted"
  }

  private val mJobs = ConcurrentHashMap<String, Job>()
  private val mServer = HttpServer.create(InetSocketAddress("localhost", port), 0)

  init {
    mServer.createContext(PREFIX) { exchange -> exchange.use { handle(it) } }
  }

  fun start() = apply { mServer.start() }

  fun stop() = mServer.stop(0)

  private fun handle(exchange: HttpExchange) {
    val path = exchange.requestURI.path.removePrefix(PREFIX).split("/")
    val query = exchange.requestURI.query.orEmpty().split("&").associate { it.substringBefore("=") to it.substringAfter("=") }
    if (path == listOf("submitJob")) {
      val latitude = query["input_lat"]?.toDoubleOrNull()
      val longitude = query["input_lon"]?.toDoubleOrNull()
      if (latitude == null || longitude == null) return error(exchange, 400, "input_lat and input_lon must be numbers")
      val id = UUID.randomUUID().toString().replace("-", "")
      val job = Job(latitude, longitude)
      mJobs[id] = job
      return json(exchange, mapOf("jobId" to id, "jobStatus" to job.status))
    }
    val id = path.getOrNull(1)
    val job = mJobs[id] ?: return error(exchange, 404, "No job with ID $id")
    val done = job.status == SUCCEEDED
    when (path.drop(2)) {
      emptyList<String>() -> {
        job.status = listOf("esriJobSubmitted", "esriJobExecuting").getOrElse(job.polls++) {
          if (job.latitude in 24.849..49.342 && job.longitude in -124.772..-66.617) SUCCEEDED else "esriJobFailed"
        }
        val results = mapOf("OutputMessage" to mapOf("paramUrl" to "results/OutputMessage"), "OutputFile" to mapOf("paramUrl" to "results/OutputFile"))
        json(exchange, mapOf("jobId" to id, "jobStatus" to job.status) + (if (job.status == SUCCEEDED) mapOf("results" to results) else emptyMap()))
      }
      listOf("results", "OutputFile") -> if (!done) error(exchange, 400, "Job $id has not succeeded") else {
        val url = "http://" + exchange.requestHeaders.getFirst("Host") + PREFIX + "jobs/$id/map.pdf"
        json(exchange, mapOf("paramName" to "OutputFile", "dataType" to "GPDataFile", "value" to mapOf("url" to url)))
      }
      listOf("map.pdf") -> if (!done) error(exchange, 400, "Job $id has not succeeded") else {
        send(exchange, 200, "application/pdf", pdf("Flood map for ${job.latitude}, ${job.longitude}"))
      }
      else -> error(exchange, 404, "No such resource")
    }
  }

  /**
   * The page holds one line of text in 18-point Helvetica and no drawn map, so the PDF only names
   * the point asked for.
   */
  private fun pdf(text: String): ByteArray = PDDocument().use { document ->
    val page = PDPage()
    document.addPage(page)
    PDPageContentStream(document, page).use {
      it.beginText()
      it.setFont(PDType1Font(Standard14Fonts.FontName.HELVETICA), 18f)
      it.newLineAtOffset(72f, 700f)
      it.showText(text)
      it.endText()
    }
    ByteArrayOutputStream().also { document.save(it) }.toByteArray()
  }

  private fun error(exchange: HttpExchange, code: Int, message: String) =
    send(exchange, code, "application/json", Gson().toJson(mapOf("error" to mapOf("code" to code, "message" to message))).toByteArray())

  private fun json(exchange: HttpExchange, body: Map<String, Any?>) =
    send(exchange, 200, "application/json; charset=utf-8", Gson().toJson(body).toByteArray())

  private fun send(exchange: HttpExchange, code: Int, type: String, body: ByteArray) {
    exchange.responseHeaders.set("Content-Type", type)
    exchange.sendResponseHeaders(code, body.size.toLong())
    exchange.responseBody.write(body)
  }
}

fun main(args: Array<String>) {
  PrintService(args.firstOrNull()?.toInt() ?: PrintService.PORT).start()
  println("Print service listening on http://localhost:${args.firstOrNull() ?: PrintService.PORT}${PrintService.PREFIX}")
}
