package app.dorberex.protocol

/** Whether the local device can perform Secure Enclave operations. */
enum class SeSupport { Ready, NoSecureEnclave, NoLibrary, NotMac }
