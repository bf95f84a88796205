package com.atlassian.migration.bitbucket.types

/**
 * Per-user creation result; only CREATED means a new account was made.
 */
enum class CreationStatus {
    /** We created this user. */
    CREATED,

    /** We found a pre-existing user. */
    EXISTING,

    /** No appropriate email was available for this user. */
    EMAIL_MISSING,

    /** User would've been created, but the email is in use by an existing account. */
    EMAIL_EXISTS,

    /** Some other error */
    ERROR,
}
