/*
 * Keeps the lock-screen toggle in the preferences, defaulting to on.
 */
package unnamed

object LockScreenSetting {

    /**
     * Reads true when nothing has been stored under PrefKeys.screenLockKey.
     */
    val isEnabled: Boolean
        get() = PreferenceHelper.getBoolean(AppContext.getContext(), PrefKeys.screenLockKey, true)

    fun setEnabled(enabled: Boolean) {
        PreferenceHelper.putBoolean(AppContext.getContext(),
                PrefKeys.screenLockKey,
                enabled)
    }
}
