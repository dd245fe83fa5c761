/*
 * Mode type returned by IUsersSource.getUsersCheckMode(): NONE or one of two call modes.
 */
package com.norvivex.flex.features

enum class UserListCheckMode {
    NONE, FDX_CALL, PTV_CALL
}
