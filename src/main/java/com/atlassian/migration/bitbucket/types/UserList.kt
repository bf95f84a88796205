/*
 * Wraps a list of users; UserBatchRequest.fromUserList converts it into requests.
 */
package com.atlassian.migration.bitbucket.types

data class UserList(
    val users: List<User>
)
