package app.dorberex.protocol

/** RPC failure with an optional error code. */
class RpcException(message: String, val code: String? = null) : Exception(message)
