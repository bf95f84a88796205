/*
 * Single-method callback, so lambdas and method references like events::add fit.
 */
package com.atlassian.migration.app.util

fun interface Sink<T> {
    fun bestow(item: T)
}
