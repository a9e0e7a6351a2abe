// Stand-in for the host framework's job interface: the job runner calls run with the job's JSON settings.
package uz.greenwhite.biruni.jobs

trait JobProvider {
  def run(requestData: String): JobResult
}
