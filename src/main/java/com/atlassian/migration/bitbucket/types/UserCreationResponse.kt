/*
 * Creation outcome; details default to null when not supplied.
 */
package com.atlassian.migration.bitbucket.types

data class UserCreationResponse(
    val active: Boolean,
    val status: CreationStatus,
    val details: String? = null
)
