/*
 * Models a request with a method name, an optional legacy method name and arguments; the generated
 * equality still compares all three fields, which agrees with the overridden hash.
 */
package cn.com.cyvera.bot.agent.runtime

internal class AcpLegacyCompatibilityAdapter {
    data class Request(
        val method: String,
        val legacyMethod: String?,
        val args: Map<String, Any?>
    ) {
        // Hash and text form list the fields as method, args, legacyMethod.
        override fun hashCode(): Int {
            var result = method.hashCode()
            result = result * 31 + args.hashCode()
            // A null legacyMethod adds 0, so the hash becomes (method hash * 31 + args hash) * 31.
            result = result * 31 + (legacyMethod?.hashCode() ?: 0)
            return result
        }

        override fun toString(): String =
            "Request(method=$method, args=$args, legacyMethod=$legacyMethod)"
    }
}
