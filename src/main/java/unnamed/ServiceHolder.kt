/*
 * Wraps a private, nullable PlaySource that callers only read through getService.
 */
package unnamed

class ServiceHolder {

    private  var service: PlaySource? = null
    fun getService(): PlaySource? {
        return service
    }

}
