package unnamed

/**
 * The server message is shown only for code 200. Other codes show nothing.
 */
internal object LikeResponseHandler : Action1<BaseResponse<List<ApiData>>> {
    override fun call(result: BaseResponse<List<ApiData>>) {
        handleLikeResponse(result)
    }

    fun handleLikeResponse(result: BaseResponse<List<ApiData>>) {
        if (result.code == 200) {
            ToastUtils.showToast(result.msg)
        }
    }
}
