/*
 * Rx action whose call forwards a list response to checkStatus, which compares the status code
 * with 201. A null response makes it return immediately, with nothing done.
 */
package unnamed

import rx.functions.Action1

object ResponseStatusVerifier : Action1<TypedResponse<List<ApiData>>?> {

    override fun call(response: TypedResponse<List<ApiData>>?) {
        checkStatus(response)
    }

    fun checkStatus(response: TypedResponse<List<ApiData>>?) {
        if (response == null) {
            return
        }
        // status 201 is currently not handled
        if (201 == response.code) {
        }
    }

}
