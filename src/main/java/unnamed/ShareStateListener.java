package unnamed;

/**
 * Hears how a share goes, given to a ShareCallback when the share is ready.
 */
public interface ShareStateListener {
}
