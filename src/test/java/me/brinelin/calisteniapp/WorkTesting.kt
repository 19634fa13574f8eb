/*
 * Test helpers that make WorkManager run its work synchronously on the test thread.
 * initWorkManager installs a WorkManagerImpl as the process-wide instance. workerParams builds the
 * parameters a worker constructor takes, so a test can construct a worker directly and set which
 * retry attempt it sees.
 */
package me.brinelin.calisteniapp

import android.content.Context
import androidx.work.Configuration
import androidx.work.Data
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.futures.SettableFuture
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import java.util.UUID
import java.util.concurrent.Executor

/** WorkManager on a fresh in-memory database for each test. */
fun initWorkManager(context: Context) {
    // Both executors run each task inline on the calling thread, so enqueued work and
    // WorkManager's own bookkeeping finish before the triggering call returns.
    val config = Configuration.Builder().setExecutor { it.run() }.setTaskExecutor { it.run() }.build()
    // setDelegate replaces the instance that WorkManager's static getter returns, so each test
    // that calls this gets its own.
    WorkManagerImpl.setDelegate(WorkManagerImpl(context, config, WorkManagerTaskExecutor(config.taskExecutor), true))
}

/** What WorkManager hands a worker it runs for the given attempt. */
fun workerParams(runAttemptCount: Int = 0) = WorkerParameters(
    UUID.randomUUID(), Data.EMPTY, emptyList(), WorkerParameters.RuntimeExtras(), runAttemptCount,
    Executor { it.run() }, WorkManagerTaskExecutor { it.run() }, WorkerFactory.getDefaultWorkerFactory(),
    { _, _, _ -> SettableFuture.create() }, { _, _, _ -> SettableFuture.create() },
)
