/*
 * Mutable holder for a user's nickname, birthday, introduction text and token, each nullable.
 */
package com.telbenex.main.common.models

data class UpdateUserInfo(var nickname: String?,
                          var birthday: String?,
                          var user_introduction: String?,
                          var token: String?)
