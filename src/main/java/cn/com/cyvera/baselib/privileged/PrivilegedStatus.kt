/*
 * Snapshot of the privileged provider, backend, generation number and available actions, whose
 * defaults mean nothing is available, plus a readable label.
 */
package cn.com.cyvera.baselib.privileged

data class PrivilegedStatus(
    val provider: PrivilegedProvider = PrivilegedProvider.NONE,
    val backend: PrivilegedBackend = PrivilegedBackend.NONE,
    val generation: Long = 0,
    val availableActions: List<PrivilegedPrimitives> = emptyList(),
) {
    val label: String
        get() = when (provider) {
            PrivilegedProvider.ROOT -> "Root"
            // Only Shizuku shows the backend, by enum constant name, so the default backend gives
            // "Shizuku (NONE)".
            PrivilegedProvider.SHIZUKU -> "Shizuku (${backend.name})"
            PrivilegedProvider.NONE -> "Unavailable"
        }
}
