package unnamed

object ResponseStatusVerifier : ActionCallback<BaseResponse<List<ApiData>>?> {

    override fun call(response: BaseResponse<List<ApiData>>?) {
        checkStatus(response)
    }

    fun checkStatus(response: BaseResponse<List<ApiData>>?) {
        // Null responses return here, so code is read only on non-null values.
        if (response == null) {
            return
        }
        // status 201 is currently not handled
        if (201 == response.code) {
        }
    }

}
