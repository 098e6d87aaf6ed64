/*
 * Runs as a background WorkManager job that asks the app graph's reminder to notify for one
 * workspace, whose id comes from the job's input data.
 */
package cn.pririvo.aitutor.review

import android.content.Context
import android.util.Log
import androidx.work.Worker
import androidx.work.WorkerParameters
import cn.pririvo.aitutor.TutorApplication

class ReviewReminderWorker(context: Context, parameters: WorkerParameters) : Worker(context, parameters) {
    override fun doWork(): Result {
        val wid = inputData.getString("workspaceId") ?: return Result.success()
        val graph = (applicationContext as TutorApplication).graph
        // Any failure is logged and still reported as success, so WorkManager never retries this
        // job.
        return runCatching {
            graph.reminder.notifyIfDue(wid)
        }.fold(onSuccess = { Result.success() }, onFailure = { cause ->
            Log.e("ReviewReminder", "Local review reminder was skipped", cause)
            Result.success()
        })
    }
}
