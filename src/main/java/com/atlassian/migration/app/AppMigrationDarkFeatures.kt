/*
 * Flag each consumer rereads before taking another chunk.
 */
package com.atlassian.migration.app

fun interface AppMigrationDarkFeatures {
    fun multiPartUploadParallelModeEnabled(): Boolean
}
