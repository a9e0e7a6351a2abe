/*
 * Integration tests for the PUMA export job, called through the JobProvider interface as a runner
 * would call it. Before each test a fresh temp folder is seeded with CSV reports, a photo list and
 * image bytes, and TradeServer is started over it on a free port. The FTP home is emptied so no
 * test sees another's uploads. The job then gets JSON settings pointing at both servers, and the
 * assertions read what landed under ftpHome. The FTP server starts once per class on port 21, so
 * that port must be free.
 */
package uz.greenwhite.trade

import java.io.File
import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.Files
import java.util.{Base64, Collections}

import com.sun.net.httpserver.HttpServer
import org.apache.ftpserver.{FtpServer, FtpServerFactory}
import org.apache.ftpserver.listener.ListenerFactory
import org.apache.ftpserver.usermanager.impl.{BaseUser, WritePermission}
import org.junit.Assert._
import org.junit.{After, AfterClass, Before, BeforeClass, Test}
import uz.greenwhite.biruni.jobs.JobProvider

/** The job as the job runner calls it, against the trade server stand-in and an FTP server on port 21. */
class PUMAIntegrationJobProviderTest {
  import PUMAIntegrationJobProviderTest._

  private val data = Files.createTempDirectory("trade")
  private var trade: HttpServer = _

  @Before def start(): Unit = {
    // Mixed "\r\n" and bare "\n" endings plus Cyrillic text let the tests check that every line
    // comes out CRLF and that the text survives TradeServer re-encoding reports to windows-1251.
    write("reports/clients.csv", "code;name\r\nCL1;ООО Ромашка\nCL2;Бухара\r\n".getBytes(UTF_8))
    write("reports/visits.csv", "visit;agent\nV1;Иванов\n".getBytes(UTF_8))
    write("reports/kpi.csv", "agent;kpi\nИванов;92%\n".getBytes(UTF_8))
    write("reports/photos.json", """[{"sha":"a1","name":"one.png"},{"sha":"b2","name":"two.png"}]""".getBytes(UTF_8))
    // The bytes 0, 13, 10 and -1 would change under any line-ending or charset conversion, so
    // photos must be copied byte for byte to pass.
    write("images/a1", Array[Byte](1, 0, 13, 10, -1))
    write("images/b2", Array[Byte](2, 10, 0))
    // Port 0 takes a free port, which runJob reads back. These credentials must match the ones
    // runJob sends for the upload tests.
    trade = stubs.TradeServer.start(0, data.toFile, "user:password")
    // listFiles gives null for a missing folder, hence the Option.
    for (f <- Option(ftpHome.listFiles).getOrElse(Array.empty[File])) delete(f)
  }

  @After def stop(): Unit = trade.stop(0)

  @Test def uploadsReportsAsUtf8CrlfAndPhotos(): Unit = {
    assertEquals(200, runJob("user:password").code)
    assertEquals("code;name\r\nCL1;ООО Ромашка\r\nCL2;Бухара\r\n", uploaded("Clients"))
    assertEquals("visit;agent\r\nV1;Иванов\r\n", uploaded("Visits"))
    assertEquals("agent;kpi\r\nИванов;92%\r\n", uploaded("KPI"))
    assertArrayEquals(Array[Byte](1, 0, 13, 10, -1), Files.readAllBytes(new File(ftpHome, "Photos/one.png").toPath))
    assertArrayEquals(Array[Byte](2, 10, 0), Files.readAllBytes(new File(ftpHome, "Photos/two.png").toPath))
  }

  @Test def missingReportAndImageAreSkipped(): Unit = {
    // The server now answers 404 for the visits report and for image a1, and the job is expected
    // to carry on with the rest.
    Files.delete(data.resolve("reports/visits.csv"))
    Files.delete(data.resolve("images/a1"))
    assertEquals(200, runJob("user:password").code)
    assertFalse(new File(ftpHome, "Visits").exists)
    assertEquals("agent;kpi\r\nИванов;92%\r\n", uploaded("KPI"))
    assertEquals(Seq("two.png"), new File(ftpHome, "Photos").list.toSeq)
  }

  @Test def wrongCredentialsUploadNothing(): Unit = {
    // The result code is 200 as on success; only the empty FTP home shows that nothing passed the
    // trade server's auth check.
    assertEquals(200, runJob("user:wrong").code)
    assertEquals(0, ftpHome.list.length)
  }

  private def write(name: String, bytes: Array[Byte]): Unit = {
    Files.createDirectories(data.resolve(name).getParent)
    Files.write(data.resolve(name), bytes)
  }

  /**
   * ftp_username and ftp_password must match the user saved in startFtp. smartup_auth carries the
   * credentials Base64-encoded, so "user:password" becomes dXNlcjpwYXNzd29yZA==.
   */
  private def runJob(credentials: String) = {
    val job: JobProvider = new PUMAIntegrationJobProvider
    job.run(s"""{"ftp_server_url":"localhost","ftp_username":"puma","ftp_password":"secret",
      "smartup_server_url":"http://localhost:${trade.getAddress.getPort}",
      "smartup_auth":"${Base64.getEncoder.encodeToString(credentials.getBytes(UTF_8))}",
      "smartup_rep_uri":"/b/rep/export","smartup_image_uri":"/b/image/load"}""")
  }

  /** The one file in the folder, named <Folder>_<yyyyMMdd_HHmm>.csv, read as UTF-8. */
  private def uploaded(folder: String): String = {
    val files = new File(ftpHome, folder).listFiles
    assertEquals(1, files.length)
    // The name must be the folder name, an underscore, eight digits, an underscore, four digits
    // and ".csv". On failure the actual name is the message.
    assertTrue(files(0).getName, files(0).getName.matches(folder + "_\\d{8}_\\d{4}\\.csv"))
    new String(Files.readAllBytes(files(0).toPath), UTF_8)
  }

  private def delete(f: File): Unit = {
    // Depth-first, because a folder must be empty before File.delete removes it. Plain files give
    // null from listFiles, which ends the recursion.
    Option(f.listFiles).foreach(_.foreach(delete))
    f.delete()
  }
}

object PUMAIntegrationJobProviderTest {
  /**
   * Created once when the object loads and shared by every test.
   */
  val ftpHome: File = Files.createTempDirectory("ftp").toFile
  private var ftp: FtpServer = _

  @BeforeClass def startFtp(): Unit = {
    val factory = new FtpServerFactory
    val listener = new ListenerFactory
    listener.setPort(21)
    factory.addListener("default", listener.createListener)
    val user = new BaseUser
    user.setName("puma")
    user.setPassword("secret")
    user.setHomeDirectory(ftpHome.getPath)
    // Without write permission the job could not create the Clients, Photos and other folders or
    // their files.
    user.setAuthorities(Collections.singletonList(new WritePermission))
    factory.getUserManager.save(user)
    ftp = factory.createServer
    ftp.start()
  }

  @AfterClass def stopFtp(): Unit = ftp.stop()
}
