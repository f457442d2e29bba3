/*
 * A backend payload carrying a single image field.
 */
package unnamed

import com.google.gson.annotations.SerializedName
import java.io.Serializable

open class ImageModel : ApiData(), Serializable {
    @SerializedName("image")
    var image: String? = null
}
