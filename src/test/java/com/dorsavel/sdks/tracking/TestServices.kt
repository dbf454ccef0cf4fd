/*
 * Plays Android's part for started services under Robolectric: run() drains the recorded starts,
 * routes each intent to one live instance per service class, and destroys instances that stopped
 * themselves. waitUntil repeats run() between checks, so services started from other services'
 * work are picked up.
 */
package com.dorsavel.sdks.tracking

import android.app.Application
import android.app.Service
import android.content.Intent
import android.os.Looper
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/**
 * Android's side of started services under Robolectric, which only records the starts: runs each
 * intent the SDK started (startService / startForegroundService) on one live instance per class,
 * as Android does, and destroys an instance once it stopped itself.
 */
class TestServices(private val app: Application) {
    /**
     * Keyed by class name; insertion order keeps run()'s result in first-start order.
     */
    private val live = LinkedHashMap<String, ServiceController<out Service>>()
    /**
     * Shared by all classes, so every onStartCommand gets a distinct, increasing start ID.
     */
    private var startId = 0
    /** Each intent run, with the instance that ran it. */
    val ran = mutableListOf<Pair<Intent, Service>>()

    /** Runs the main looper's posted work and the started intents; returns the live instances. */
    fun run(): Collection<Service> {
        while (true) {
            // Idling first runs work that earlier starts posted, which may start more services
            // before the next poll.
            shadowOf(Looper.getMainLooper()).idle()
            val intent = shadowOf(app).nextStartedService ?: break
            val name = intent.component!!.className
            @Suppress("UNCHECKED_CAST")
            val controller = live.getOrPut(name) {
                Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create()
            }
            controller.withIntent(intent).startCommand(0, ++startId)
            ran += intent to controller.get()
        }
        // An instance that called stopSelf is destroyed and dropped, so a later start for its
        // class builds a fresh one.
        live.entries.removeAll { (_, c) -> shadowOf(c.get()).isStoppedBySelf.also { if (it) c.destroy() } }
        return live.values.map { it.get() }
    }

    /** Starts [cls] as Android restarts a sticky service after its process died: a null intent. */
    fun restartSticky(cls: Class<out Service>) {
        // ServiceController.startCommand would pass a default intent in place of null.
        live[cls.name] = Robolectric.buildService(cls).create().also { it.get().onStartCommand(null, 0, ++startId) }
    }

    inline fun <reified T : Service> get(): T? = run().filterIsInstance<T>().firstOrNull()

    /** Destroys every live instance, as Android does when the process ends its services. */
    fun destroyAll() {
        live.values.forEach { it.destroy() }
        live.clear()
    }
}

/** Polls [done] (running the services in between) until it holds or [timeoutMs] passes. */
fun TestServices.waitUntil(timeoutMs: Long = 10_000, done: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + timeoutMs
    while (System.currentTimeMillis() < end) {
        run()
        if (done()) return true
        Thread.sleep(20)
    }
    // This final check comes after the deadline, without another run().
    return done()
}
