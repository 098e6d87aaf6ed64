/*
 * Holds two lazily built object graphs, one for the app and one for the service layer, and on
 * startup cancels pending WorkManager jobs.
 */
package cn.pririvo.aitutor

import android.app.Application
import android.app.job.JobScheduler
import cn.pririvo.aitutor.service.ServiceGraph

class TutorApplication : Application() {
    val graph by lazy { AppGraph(this) }
    val service by lazy { ServiceGraph(this) }

    override fun onCreate() {
        super.onCreate()
        // Cancel every pending job that belongs to WorkManager.
        val scheduler = getSystemService(JobScheduler::class.java) ?: return
        scheduler.allPendingJobs
            .filter { it.service.className.startsWith("androidx.work.") }
            .forEach { scheduler.cancel(it.id) }
    }
}
