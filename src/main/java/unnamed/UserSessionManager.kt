/*
 * Keeps the signed-in user's account, token, user id and NIM token in memory and writes each one
 * through to preferences. loadSession fills the account, token and user id from storage and
 * reports whether all three are present; before it runs, those getters return empty strings or
 * null. getNimToken instead falls back to storage on its own. Setters change memory first and then
 * persist, while clearSession empties memory and blanks the stored account, id and token.
 */
package unnamed

import android.text.TextUtils
import com.google.gson.Gson

/**
 * 用户会话管理类
 * 用于管理用户登录状态、用户信息、token等
 */
object UserSessionManager {
    
    // 用户信息
    private var userInfo: UserAccount? = null
    
    // 用户token
    private var token: String? = null
    
    // 用户ID
    private var userId: String? = null
    
    // NIM token
    private var nimToken: String? = null
    
    /**
     * 加载用户会话信息
     */
    fun loadSession(): Boolean {
        // 加载用户信息
        val userInfoJson = PreferenceHelper.getPreferences(AppContext.get()).getString(PrefKeys.userInfo, "")
        // A blank stored account is skipped, and a null parse also leaves the current in-memory
        // account as it was.
        if (!TextUtils.isEmpty(userInfoJson)) {
            val gson = Gson()
            val userInfo = gson.fromJson(userInfoJson, UserAccount::class.java)
            userInfo?.let {
                this.userInfo = it
            }
        }
        
        // 加载token
        token = PreferenceHelper.getString(AppContext.get(), PrefKeys.userToken)
        
        // 加载userId
        userId = PreferenceHelper.getString(AppContext.get(), PrefKeys.userId)
        
        // 如果token、userInfo和userId都不为空，则认为用户已登录
        return !TextUtils.isEmpty(token) && userInfo != null && userId != null
    }
    
    /**
     * 获取用户token
     */
    fun getToken(): String {
        return token ?: ""
    }
    
    /**
     * 获取用户ID
     */
    fun getUserId(): String {
        // Falls back to the account's uid only when userId is null; an empty userId is returned as
        // an empty string with no fallback.
        return userId ?: userInfo?.uid ?: ""
    }
    
    /**
     * 获取用户信息
     */

    fun getUserInfo(): UserAccount? {
        return userInfo
    }
    
    /**
     * 获取NIM token
     */
    fun getNimToken(): String {
        // A non-empty in-memory token wins; otherwise the stored one is read with an empty
        // default, since loadSession does not load it.
        return if (!TextUtils.isEmpty(nimToken)) {
            nimToken!!
        } else {
            val context = AppContext.get()
            PreferenceHelper.getStringOrDefault(context, PrefKeys.USER_NIM_TOKEN, "")
        }
    }

    /**
     * 设置NIM token
     */
    fun setNimToken(nimToken: String) {
        this.nimToken = nimToken
        PreferenceHelper.putString(AppContext.get(), PrefKeys.USER_NIM_TOKEN, nimToken)
    }

    /**
     * 设置token
     */
    fun setToken(token: String) {
        this.token = token
        PreferenceHelper.putString(AppContext.get(), PrefKeys.userToken, token)
    }

    /**
     * 设置userId
     */
    fun setUserId(userId: String) {
        this.userId = userId
        PreferenceHelper.putString(AppContext.get(),  PrefKeys.userId, userId)
    }

    /**
     * 设置用户信息
     */
    fun setUserInfo(userInfo: UserAccount) {
        this.userInfo = userInfo
        val gson = Gson()
        val userInfoJson = gson.toJson(userInfo)
        PreferenceHelper.putString(AppContext.get(), PrefKeys.userInfo, userInfoJson)
    }
    
    /**
     * 获取用户名
     */
    fun getUserName(): String {
        return userInfo?.nickname ?: ""
    }
    
    /**
     * 清除用户会话信息
     */
    fun clearSession() {
        userInfo = null
        token = null
        userId = null
        // Only the in-memory NIM token is cleared; its stored value stays, so getNimToken
        // afterwards still returns it.
        nimToken = null
        
        // 清除SharedPreferences中的数据
        PreferenceHelper.putString(AppContext.get(), PrefKeys.userInfo, "")
        PreferenceHelper.putString(AppContext.get(), PrefKeys.userId, "")
        PreferenceHelper.putString(AppContext.get(), PrefKeys.userToken, "")
    }
}
