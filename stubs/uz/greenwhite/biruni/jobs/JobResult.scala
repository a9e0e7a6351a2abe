// Stand-in for the host framework's job result: a status code and a body that the job runner prints.
package uz.greenwhite.biruni.jobs

class JobResult(val code: Int, val body: String)
