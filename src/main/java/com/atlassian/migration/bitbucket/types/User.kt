/*
 * User data; only aaid and email may be left null.
 */
package com.atlassian.migration.bitbucket.types

data class User(
    val aaid: String? = null,
    val email: String? = null,
    val fullName: String,
    val active: Boolean,
)
