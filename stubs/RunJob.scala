// Stand-in for the host's job runner: reads a job's JSON settings from the file named in its argument,
// runs the PUMA export job through JobProvider and prints the JobResult's code and body.
package stubs

import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.{Files, Paths}

import uz.greenwhite.biruni.jobs.JobProvider
import uz.greenwhite.trade.PUMAIntegrationJobProvider

object RunJob {
  def main(args: Array[String]): Unit = {
    val job: JobProvider = new PUMAIntegrationJobProvider
    val result = job.run(new String(Files.readAllBytes(Paths.get(args(0))), UTF_8))
    println(result.code + " " + result.body)
  }
}
