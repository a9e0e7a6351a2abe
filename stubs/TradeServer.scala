// Stand-in for the trade server, written from what this module's SOAP services and export job ask of it:
// record tables kept in memory (seeded from <dataFolder>/<table>.xml) for the exchange routes, and reports
// and images read from <dataFolder>/reports and <dataFolder>/images. Every request needs HTTP Basic auth.
package stubs

import java.io.File
import java.net.InetSocketAddress
import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.Files
import java.util.Base64
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.transform.TransformerFactory
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult

import com.sun.net.httpserver.{HttpExchange, HttpHandler, HttpServer}
import org.w3c.dom.{Document, Element}

import scala.collection.mutable

object TradeServer {

  /** Arguments: port, data folder, user:password. */
  def main(args: Array[String]): Unit = {
    val server = start(args(0).toInt, new File(args(1)), args(2))
    println("Trade server stand-in listening on port " + server.getAddress.getPort)
  }

  /** Starts the server; port 0 takes a free one. */
  def start(port: Int, dataFolder: File, credentials: String): HttpServer = {
    val server = HttpServer.create(new InetSocketAddress("localhost", port), 0)
    server.createContext("/", new TradeServer(dataFolder, credentials))
    server.start()
    server
  }
}

class TradeServer(dataFolder: File, credentials: String) extends HttpHandler {

  private val builder = DocumentBuilderFactory.newInstance.newDocumentBuilder
  private val expectedAuth = "Basic " + Base64.getEncoder.encodeToString(credentials.getBytes(UTF_8))

  /** Tables by the last path segment of their route, each a document whose root holds the records. */
  private val tables = mutable.Map[String, Element]()
  for (file <- Option(dataFolder.listFiles).getOrElse(Array.empty[File]) if file.getName.endsWith(".xml"))
    tables(file.getName.stripSuffix(".xml")) = builder.parse(file).getDocumentElement

  override def handle(exchange: HttpExchange): Unit = synchronized {
    try {
      val path = exchange.getRequestURI.getPath
      val sha = Option(exchange.getRequestURI.getQuery).getOrElse("").split('&').find(_.startsWith("sha="))
      if (exchange.getRequestHeaders.getFirst("Authorization") != expectedAuth)
        sendText(exchange, 401, "Wrong or missing credentials")
      else if (exchange.getRequestMethod == "POST" && path.contains("$")) {
        val (route, action) = path.splitAt(path.indexOf('$'))
        val posted = builder.parse(exchange.getRequestBody).getDocumentElement
        val table = tables.getOrElseUpdate(route.substring(route.lastIndexOf('/') + 1), newRoot())
        action match {
          case "$import" => sendXml(exchange, importRecords(table, posted))
          case "$export" => sendXml(exchange, exportRecords(table, posted))
          case _ => sendText(exchange, 404, "Unknown action " + action)
        }
      }
      else if (sha.isDefined) sendFile(exchange, new File(dataFolder, "images/" + sha.get.drop(4)), None)
      else if (path.contains(":")) {
        val name = path.substring(path.lastIndexOf(':') + 1)
        if (name == "photos") sendFile(exchange, new File(dataFolder, "reports/photos.json"), None)
        else sendFile(exchange, new File(dataFolder, "reports/" + name + ".csv"), Some("windows-1251"))
      }
      else sendText(exchange, 404, "No route " + path)
    } catch {
      case e: Exception => sendText(exchange, 500, e.toString)
    } finally exchange.close()
  }

  /** Stores each posted record whose external_id the table does not hold yet. */
  private def importRecords(table: Element, posted: Element): Element = {
    val answer = newRoot()
    for (record <- children(posted)) {
      val id = text(record, "external_id")
      if (children(table).exists(text(_, "external_id") == id))
        answer.appendChild(entry(answer, "errors", id, Some("Record with external_id " + id + " already exists")))
      else {
        table.appendChild(table.getOwnerDocument.importNode(record, true))
        answer.appendChild(entry(answer, "successes", id, None))
      }
    }
    answer
  }

  /**
   * Each text-only child of the posted root is a filter: a record passes it when it holds an element of
   * that name with the same text, or none of that name. Filters with children (filial_codes) are not applied.
   */
  private def exportRecords(table: Element, posted: Element): Element = {
    val filters = children(posted).filter(children(_).isEmpty).map(f => f.getTagName -> f.getTextContent)
    val answer = newRoot()
    for (record <- children(table) if filters.forall { case (name, value) =>
      val found = record.getElementsByTagName(name)
      found.getLength == 0 || (0 until found.getLength).exists(found.item(_).getTextContent == value)
    }) answer.appendChild(answer.getOwnerDocument.importNode(record, true))
    answer
  }

  private def entry(answer: Element, name: String, code: String, message: Option[String]): Element = {
    val doc = answer.getOwnerDocument
    val e = doc.createElement(name)
    val fields = Seq("code" -> code) ++ message.map("message" -> _)
    for ((field, value) <- fields) e.appendChild(doc.createElement(field)).setTextContent(value)
    e
  }

  private def newRoot(): Element = {
    val doc: Document = builder.newDocument
    doc.appendChild(doc.createElement("root")).asInstanceOf[Element]
  }

  private def children(e: Element): Seq[Element] = {
    val nodes = e.getChildNodes
    (0 until nodes.getLength).map(nodes.item).collect { case c: Element => c }
  }

  private def text(record: Element, name: String): String = {
    val found = record.getElementsByTagName(name)
    if (found.getLength == 0) "" else found.item(0).getTextContent
  }

  private def sendXml(exchange: HttpExchange, root: Element): Unit = {
    val out = new java.io.ByteArrayOutputStream
    TransformerFactory.newInstance.newTransformer.transform(new DOMSource(root), new StreamResult(out))
    send(exchange, 200, "application/xml; charset=UTF-8", out.toByteArray)
  }

  /** Sends a file as it is, or a UTF-8 text file re-encoded to the given charset. */
  private def sendFile(exchange: HttpExchange, file: File, charset: Option[String]): Unit =
    if (!file.isFile) sendText(exchange, 404, "Not found: " + file.getPath)
    else {
      val bytes = Files.readAllBytes(file.toPath)
      send(exchange, 200, "application/octet-stream", charset.fold(bytes)(new String(bytes, UTF_8).getBytes(_)))
    }

  private def sendText(exchange: HttpExchange, status: Int, message: String): Unit =
    send(exchange, status, "text/plain; charset=UTF-8", message.getBytes(UTF_8))

  private def send(exchange: HttpExchange, status: Int, contentType: String, body: Array[Byte]): Unit = {
    exchange.getResponseHeaders.set("Content-Type", contentType)
    exchange.sendResponseHeaders(status, if (body.isEmpty) -1 else body.length)
    exchange.getResponseBody.write(body)
  }
}
