/*
 * Rx action that passes a list response to checkStatus, which compares its status code against
 * 201. A null response returns at once, with nothing done.
 */
package unnamed

import rx.functions.Action1

object ResponseStatusCheckAction : Action1<TypedResponse<List<ApiData>>?> {

    override fun call(response: TypedResponse<List<ApiData>>?) {
        checkStatus(response)
    }

    fun checkStatus(response: TypedResponse<List<ApiData>>?) {
        if (response == null) {
            return
        }
        // status 201 is currently not handled
        if (201 == response?.code) {
        }
    }
}
