package com.atlassian.migration.bitbucket.types

data class UserBatchRequest(
    val users: List<UserRequest>
) {
    companion object {
        /**
         * Filtering must come before mapping, since fromUser throws on a null aaid. Input order is
         * kept.
         */
        fun fromUserList(userList: UserList) : UserBatchRequest {
            return UserBatchRequest(userList.users
                // only users with an aaid can be turned into requests
                .filterNot { it.aaid == null }
                .map { UserRequest.fromUser(it) })
        }
    }
}
