// Stand-in for the host framework's SOAP exchange service: it carries a web service's request to the
// trade server, whose base URL is the system property smartup_server_url, and brings its answer back.
package uz.greenwhite.biruni.service

import java.io.ByteArrayOutputStream
import java.net.{HttpURLConnection, URL}
import javax.servlet.http.HttpServletRequest
import javax.xml.bind.JAXBContext
import javax.xml.transform.stream.StreamSource
import scala.io.{Codec, Source}

class SOAPExchangeService(httpRequest: HttpServletRequest, request: AnyRef, requestClass: Class[_],
                          resultClass: Class[_], uri: String) {

  def run(): AnyRef = {
    val body = new ByteArrayOutputStream
    JAXBContext.newInstance(requestClass).createMarshaller.marshal(request, body)

    val conn = new URL(System.getProperty("smartup_server_url") + uri).openConnection.asInstanceOf[HttpURLConnection]
    conn.setRequestMethod("POST")
    conn.setDoOutput(true)
    conn.setRequestProperty("Content-Type", "application/xml; charset=UTF-8")
    val auth = if (httpRequest == null) null else httpRequest.getHeader("Authorization")
    if (auth != null) conn.setRequestProperty("Authorization", auth)
    val out = conn.getOutputStream
    try out.write(body.toByteArray) finally out.close()

    try {
      if (conn.getResponseCode != 200) {
        val error = Option(conn.getErrorStream).map(Source.fromInputStream(_)(Codec.UTF8).mkString).getOrElse("")
        throw new RuntimeException("Trade server answered " + conn.getResponseCode + ": " + error)
      }
      // By declared type, so the name of the answer's root element does not matter.
      JAXBContext.newInstance(resultClass).createUnmarshaller
        .unmarshal(new StreamSource(conn.getInputStream), resultClass).getValue.asInstanceOf[AnyRef]
    } finally conn.disconnect()
  }
}
