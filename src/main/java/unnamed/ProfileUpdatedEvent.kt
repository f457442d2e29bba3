package unnamed

/**
 * Posted by the profile editor once the backend has saved the profile; screens showing the user
 * reload it from UserSessionManager.
 */
class ProfileUpdatedEvent
