package unnamed

/**
 * The JSON name of a model field; ApiClient's Gson reads it.
 */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FIELD)
annotation class ApiField(val name: String)
