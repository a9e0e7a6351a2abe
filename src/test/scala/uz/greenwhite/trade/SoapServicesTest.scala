/*
 * Tests the three SOAP services by deploying src/main/webapp in an embedded Jetty on a free port
 * and posting hand-built envelopes to it. The services reach TradeServer through the URL in the
 * smartup_server_url system property. TradeServer is seeded once per class with one cashin record
 * (F1, E0, 50) and visit.xml. Its tables live in memory for the whole class, so records imported
 * by one test stay visible to later calls. Answers and faults are parsed into DOM documents and
 * read back by tag name with texts.
 */
package uz.greenwhite.trade

import java.net.{HttpURLConnection, InetSocketAddress, URL}
import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.{Files, Paths}
import java.util.Base64
import javax.xml.parsers.DocumentBuilderFactory

import com.sun.net.httpserver.HttpServer
import org.eclipse.jetty.server.{Server, ServerConnector}
import org.eclipse.jetty.webapp.WebAppContext
import org.junit.Assert._
import org.junit.{AfterClass, BeforeClass, Test}
import org.w3c.dom.Document

/** The three services as deployed by src/main/webapp, over SOAP, against the trade server stand-in. */
class SoapServicesTest {
  import SoapServicesTest._

  @Test def importedCashinsAreExportedByFilial(): Unit = {
    // E0 is already in the seeded table, so it comes back as an error, while E1 and E2 are stored.
    // Entries follow record order, giving codes E1, E2, E0 and one message.
    val imported = call("CashinImport", CashinNs, "importCashin",
      cashin("F1", "E1", "100") + cashin("F2", "E2", "200") + cashin("F1", "E0", "300"))
    assertEquals(Seq("E1", "E2"), texts(imported, "successes"))
    assertEquals(Seq("E1", "E2", "E0"), texts(imported, "code"))
    assertEquals(1, texts(imported, "message").size)

    val exported = call("CashinExport", CashinNs, "exportCashin", "<filial_code>F1</filial_code>")
    // The filial_code filter keeps the F1 records in table order: seeded E0 (50), then imported E1
    // (100). F2's E2 is left out. This relies on the import just above.
    assertEquals(Seq("E0", "E1"), texts(exported, "external_id"))
    assertEquals(Seq("50", "100"), texts(exported, "amount"))
    assertEquals(Seq("F1", "F1"), texts(exported, "filial_code"))
  }

  @Test def exportVisitReturnsTheVisitWithItsSections(): Unit = {
    val visit = call("VisitExport", VisitNs, "exportVisit", "<visit_id>V202</visit_id>")
    assertEquals(1, visit.getElementsByTagName("visit").getLength)
    // The expected values come from stubs/data/visit.xml, copied in start.
    assertEquals(Seq("F02"), texts(visit, "filial_code"))
    assertEquals(Seq("PR02"), texts(visit, "planogram_product_code"))
    assertEquals(Seq("CP02"), texts(visit, "competitor_inventory_product_code"))
    assertEquals(Seq("Yes"), texts(visit, "answer"))
    assertEquals(Seq("Витрина обновлена"), texts(visit, "comment_name"))
  }

  @Test def wrongPasswordComesBackAsFault(): Unit = {
    // An empty root applies no filter. The wrong password makes TradeServer answer 401, and
    // SOAPExchangeService throws with that status in its message, which reaches the client as the
    // fault string.
    val fault = call("CashinExport", CashinNs, "exportCashin", "", "user:wrong")
    assertTrue(texts(fault, "faultstring").head.contains("401"))
  }
}

object SoapServicesTest {
  val CashinNs = "http://tcs.trade.sample-vendor.example/cashin/"
  val VisitNs = "http://tvt.trade.sample-vendor.example/visit/"

  private var trade: HttpServer = _
  private var jetty: Server = _

  /**
   * Values are inserted without XML escaping, so callers pass plain text only.
   */
  def cashin(filial: String, id: String, amount: String): String =
    s"<cashin><filial_code>$filial</filial_code><external_id>$id</external_id><amount>$amount</amount></cashin>"

  @BeforeClass def start(): Unit = {
    val data = Files.createTempDirectory("trade")
    Files.write(data.resolve("cashin.xml"), ("<root>" + cashin("F1", "E0", "50") + "</root>").getBytes(UTF_8))
    // Both this path and src/main/webapp below are relative to the working directory, so the tests
    // must run from the project root.
    Files.copy(Paths.get("stubs/data/visit.xml"), data.resolve("visit.xml"))
    trade = stubs.TradeServer.start(0, data.toFile, "user:password")
    // Must be set before any service call, since SOAPExchangeService reads it on each request.
    System.setProperty("smartup_server_url", "http://localhost:" + trade.getAddress.getPort)

    jetty = new Server(new InetSocketAddress("localhost", 0))
    val webapp = new WebAppContext("src/main/webapp", "/")
    // Classes are looked up in the test classpath first, so the webapp uses the same service and
    // stub classes as the tests.
    webapp.setParentLoaderPriority(true)
    jetty.setHandler(webapp)
    jetty.start()
  }

  @AfterClass def stop(): Unit = {
    jetty.stop()
    trade.stop(0)
  }

  /** Posts a SOAP 1.1 call with Basic credentials and returns the answer, a fault included. */
  def call(service: String, ns: String, operation: String, root: String, credentials: String = "user:password"): Document = {
    // The connector was bound to port 0, so the real port is read back here.
    val port = jetty.getConnectors()(0).asInstanceOf[ServerConnector].getLocalPort
    val conn = new URL(s"http://localhost:$port/$service").openConnection.asInstanceOf[HttpURLConnection]
    conn.setDoOutput(true)
    conn.setRequestProperty("Content-Type", "text/xml; charset=utf-8")
    conn.setRequestProperty("Authorization", "Basic " + Base64.getEncoder.encodeToString(credentials.getBytes(UTF_8)))
    conn.getOutputStream.write((s"""<s:Envelope xmlns:s="http://schemas.xmlsoap.org/soap/envelope/" xmlns:o="$ns">""" +
      s"<s:Body><o:$operation><root>$root</root></o:$operation></s:Body></s:Envelope>").getBytes(UTF_8))
    // A fault arrives with a non-200 status, and its body is only available from the error stream.
    val body = if (conn.getResponseCode == 200) conn.getInputStream else conn.getErrorStream
    DocumentBuilderFactory.newInstance.newDocumentBuilder.parse(body)
  }

  /**
   * Collects the text of every element with that tag name at any depth, in document order, which
   * is why the assertions can compare ordered sequences.
   */
  def texts(doc: Document, tag: String): Seq[String] = {
    val nodes = doc.getElementsByTagName(tag)
    (0 until nodes.getLength).map(nodes.item(_).getTextContent)
  }
}
