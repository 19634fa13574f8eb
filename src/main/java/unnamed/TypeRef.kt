package unnamed

/** The type a JSON codec decodes into. */
class TypeRef<T>(val type: Class<T>)
