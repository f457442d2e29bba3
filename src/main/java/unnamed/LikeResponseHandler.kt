/*
 * Handles the answer to a like request. Only a response with code 200 shows its message as a
 * toast, and other codes are ignored.
 */
package unnamed

import rx.functions.Action1

internal object LikeResponseHandler : Action1<TypedResponse<List<ApiData>>> {
    override fun call(result: TypedResponse<List<ApiData>>) {
        handleLikeResponse(result)
    }

    fun handleLikeResponse(result: TypedResponse<List<ApiData>>) {
        if (result.code == 200) {
            ToastUtils.showToast(result.msg)
        }
    }
}
