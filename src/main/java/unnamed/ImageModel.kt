package unnamed

import java.io.Serializable

open class ImageModel : ApiData(), Serializable {
    @ApiField(name = "image")
    var image: String? = null
}
