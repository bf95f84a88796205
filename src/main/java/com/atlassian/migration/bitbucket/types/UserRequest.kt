/*
 * User payload serialized with aid_id and full_name keys; null fields like email are omitted.
 */
package com.atlassian.migration.bitbucket.types

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty

@JsonInclude(JsonInclude.Include.NON_NULL)
data class UserRequest(
    @JsonProperty("aid_id")
    val aaid: String,
    val email: String? = null,
    @JsonProperty("full_name")
    val fullName: String,
    val active: Boolean,
) {
    companion object {
        /**
         * Caller must pass a User with non-null aaid, else the !! throws; fromUserList filters
         * first.
         */
        fun fromUser(user: User): UserRequest {
            return UserRequest(
                aaid = user.aaid!!,
                email = user.email,
                fullName = user.fullName,
                active = user.active,
            )
        }
    }
}
