package unnamed

object ResponseStatusCheckAction : ActionCallback<BaseResponse<List<ApiData>>?> {

    override fun call(response: BaseResponse<List<ApiData>>?) {
        checkStatus(response)
    }

    fun checkStatus(response: BaseResponse<List<ApiData>>?) {
        // A null response ends the check early; nothing is shown or thrown.
        if (response == null) {
            return
        }
        // status 201 is currently not handled
        if (201 == response?.code) {
        }
    }
}
