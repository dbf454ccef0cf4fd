/*
 * A four-state machine under one lock: start runs only from STOPPED and returns to STOPPED if its
 * action throws; stop always runs its first action, then stops from any other state; withLock
 * shares the lock with other work.
 */
package com.dorsavel.sdks.tracking.internal

internal class CollectionLifecycleGate {

    private enum class State {
        STOPPED,
        STARTING,
        STARTED,
        STOPPING,
    }

    private val lock = Any()

    @Volatile
    private var state = State.STOPPED

    /**
     * Read without the lock via the volatile state; a start still in progress already counts as
     * collecting.
     */
    val isCollecting: Boolean
        get() = state == State.STARTING || state == State.STARTED

    fun start(startAction: () -> Unit, rollbackAction: () -> Unit): Boolean = synchronized(lock) {
        if (state != State.STOPPED) return@synchronized false

        state = State.STARTING
        try {
            startAction()
            state = State.STARTED
            true
        } catch (throwable: Throwable) {
            try {
                rollbackAction()
            } finally {
                // Set in finally so the gate returns to STOPPED even when the rollback itself
                // throws.
                state = State.STOPPED
            }
            throw throwable
        }
    }

    fun stop(alwaysAction: () -> Unit, stopAction: () -> Unit): Boolean = synchronized(lock) {
        alwaysAction()

        if (state == State.STOPPED) {
            return@synchronized false
        }

        state = State.STOPPING
        try {
            stopAction()
        } finally {
            state = State.STOPPED
        }
        true
    }

    fun <T> withLock(action: () -> T): T = synchronized(lock) {
        action()
    }
}
