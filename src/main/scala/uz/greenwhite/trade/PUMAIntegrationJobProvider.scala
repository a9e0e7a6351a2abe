/*
 * Copies daily reports from an HTTP report server into folders on an FTP server, and for the photo
 * report it downloads each listed image and uploads that too. run copies connection settings from
 * a JSON request into the fields and then calls ftpSaveFile, so the fields must be set before any
 * connection is opened. ftpSaveFile keeps one FTP session open for all reports and fetches each
 * report with a GET request that carries Basic authorization. A failed HTTP fetch is printed and
 * skipped. A failed FTP upload, or any other exception, stops the run and is rethrown.
 */
package uz.greenwhite.trade

import uz.greenwhite.biruni.jobs.{JobProvider, JobResult}
import org.json.simple.JSONValue
import java.util
import java.net.{HttpURLConnection, URL}
import javax.net.ssl.HttpsURLConnection
import java.io.{ByteArrayInputStream, IOException}
import org.apache.commons.net.ftp.FTPClient
import scala.io.{Codec, Source}
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/**
 * Exports Smartup reports and photos to an FTP server
 */
class PUMAIntegrationJobProvider extends JobProvider {
  private var ftp_server_url: String = null
  private var ftp_username: String = null
  private var ftp_password: String = null
  private var smartup_server_url: String = null
  private var smartup_auth: String = null
  private var smartup_rep_uri: String = null
  private var smartup_image_uri: String = null

  /**
   * Only http and https URLs get a connection; any other protocol returns null. The headers are
   * set here, before getResponseCode later sends the request.
   */
  private def getHttpConnection(path: String): HttpURLConnection = {
    val url: URL = new URL(path)
    val protocol: String = url.getProtocol.toLowerCase
    var conn: HttpURLConnection = null
    if ("http" == protocol) {
      conn = url.openConnection.asInstanceOf[HttpURLConnection]
    }
    else if ("https" == protocol) {
      conn = url.openConnection.asInstanceOf[HttpsURLConnection]
    }
    if (conn != null) {
      conn.setRequestProperty("Authorization", "Basic " + smartup_auth)
      conn.setRequestMethod("GET")
      conn.setDoOutput(true)
      conn.setDoInput(true)
      conn.setConnectTimeout(5000)
      conn.setRequestProperty("User-Agent", "smartup")
    }
    return conn
  }

  /** The body of an error answer, or an empty text when it has none. */
  private def errorText(conn: HttpURLConnection): String =
    Option(conn.getErrorStream).map(Source.fromInputStream(_)(Codec.UTF8).mkString).getOrElse("")

  def ftpSaveFile() {
    val ftpClient: FTPClient = new FTPClient
    var conn: HttpURLConnection = null
    val dateTime = LocalDateTime.now()
    // Both stamps come from the same instant, so the file-name stamp (year to minute) matches the
    // report date passed as day.month.year.
    val formattedDate = dateTime.format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmm"))
    val reportParamDate = dateTime.format(DateTimeFormatter.ofPattern("dd.MM.yyyy"))
    try {
      ftpClient.setControlEncoding("UTF-8")
      ftpClient.connect(ftp_server_url)
      if (!ftpClient.login(ftp_username, ftp_password))
        throw new IOException("FTP login failed: " + ftpClient.getReplyString)
      ftpClient.setFileType(org.apache.commons.net.ftp.FTP.BINARY_FILE_TYPE)
      ftpClient.enterLocalPassiveMode
      val folders = Array("Clients", "Visits", "KPI", "Photos")
      folders foreach { folder =>
        val route = folder.toLowerCase
        // The route is the folder name in lower case, so "KPI" requests the report ":kpi" with the
        // date parameter.
        conn = getHttpConnection(smartup_server_url + smartup_rep_uri + ":" + route + "?rt=csv&-lang_code=en&date=" + reportParamDate)
        if (conn.getResponseCode == HttpURLConnection.HTTP_OK) {
          // The result of makeDirectory is not checked, so a folder that already exists does not
          // stop the upload.
          ftpClient.makeDirectory(folder)
          if (route == "photos") {
            val data: String = Source.fromInputStream(conn.getInputStream)(Codec.UTF8).mkString
            // The photo report is read as a JSON array of objects. Each object's "sha" selects the
            // image to download, and its "name" becomes the file name in the Photos folder.
            val photos: util.ArrayList[util.HashMap[String, _]] = JSONValue.parse(data).asInstanceOf[util.ArrayList[util.HashMap[String, _]]]
            val it: util.Iterator[util.HashMap[String, _]] = photos.iterator
            while (it.hasNext) {
              val photo: util.HashMap[String, _] = it.next
              conn = getHttpConnection(smartup_server_url + smartup_image_uri + "?sha=" + photo.get("sha"))
              if (conn.getResponseCode == HttpURLConnection.HTTP_OK) {
                if (!ftpClient.storeFile(folder + "/" + photo.get("name"), conn.getInputStream))
                  throw new IOException("FTP upload of " + photo.get("name") + " failed: " + ftpClient.getReplyString)
              }
              else println ("Load image with sha="+photo.get("sha")+" is not worked. Error text: " + errorText(conn))
              // conn is reassigned for every image, so the disconnect after the loop closes the
              // last image connection rather than the report connection.
              if (conn != null) conn.disconnect()
            }
          }
          else {
            // The report is decoded as windows-1251 and re-encoded as UTF-8 before upload.
            var report:String = Source.fromInputStream(conn.getInputStream)("windows-1251").mkString
            // normalize line endings to CRLF
            report = report.replaceAll("\r\n","\n")
            report = report.replaceAll("\n","\r\n")
            // For example, the Visits report is stored as Visits/Visits_<stamp>.csv.
            if (!ftpClient.storeFile(folder + "/" + folder + "_" + formattedDate + ".csv", new ByteArrayInputStream(report.getBytes("utf-8"))))
              throw new IOException("FTP upload of " + folder + " failed: " + ftpClient.getReplyString)
          }
        }
        else println (folder+" is not worked. Error text: " + errorText(conn))
        if (conn != null) conn.disconnect()
      }
    }
    catch {
      case ex: Exception =>
        println(ex)
        throw ex
    }
    finally {
      // Closes a connection left open by an exception, then logs out only if the FTP connect
      // succeeded.
      if (conn != null) {
        conn.disconnect
      }
      if (ftpClient.isConnected) {
        ftpClient.logout
        ftpClient.disconnect
      }
    }
  }

  //методы производящие работу работу через jobs
  override def run(requestData: String): JobResult = {
    // A key missing from the request leaves its field null.
    var data:util.HashMap[String, String] = JSONValue.parse(requestData).asInstanceOf[util.HashMap[String, String]]
    ftp_server_url = data.get("ftp_server_url")
    ftp_username = data.get("ftp_username")
    ftp_password = data.get("ftp_password")
    smartup_server_url = data.get("smartup_server_url")
    smartup_auth = data.get("smartup_auth")
    smartup_rep_uri = data.get("smartup_rep_uri")
    smartup_image_uri = data.get("smartup_image_uri")
    ftpSaveFile()
    // Returns 200 once the export has run; an error that stops it is rethrown by ftpSaveFile.
    return new JobResult(200, "")
  }
}
