package unnamed

import com.google.gson.Gson

object SettingStore {

    private var cachedSetting: AppConfig? = null

    fun saveSetting(setting: AppConfig) {
        PreferenceHelper.putString(AppContext.get(), PrefKeys.setting, Gson().toJson(setting))
        cachedSetting = setting
    }

    /**
     * The first successful parse is cached, and saveSetting replaces the cached value. A null parse
     * result is not cached, so the next call parses again.
     */
    fun getSetting(): AppConfig? {
        if (cachedSetting != null) {
            return cachedSetting!!
        } else {
            val json =
                PreferenceHelper.getPreferences(AppContext.get()).getString(PrefKeys.setting, "")
            cachedSetting = Gson().fromJson<AppConfig>(json, AppConfig::class.java)
            return cachedSetting
        }
    }
}
