package io.selmelor.wovnkt

internal suspend fun waitAllBody() {
    // Joins queued jobs one by one until the queue is empty
    while (true) {
        // Jobs queued during a join are joined later, since poll repeats.
        val job = Wovn.jobs.poll() ?: break
        job.join()
    }
}
