package com.atlassian.migration.app.util

import java.util.concurrent.ArrayBlockingQueue

/**
 * Bounded channel: put blocks while it is full, take blocks while it is empty.
 */
class FixedSizeBlockingChannel<T : Any>(capacity: Int) {
    private val queue = ArrayBlockingQueue<T>(capacity)

    fun put(item: T) = queue.put(item)

    fun take(): T = queue.take()
}
