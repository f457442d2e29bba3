package unnamed

/** Posted when a profile song list has finished (re)loading, so the pull-to-refresh spinner stops. */
class ReloadEvent
