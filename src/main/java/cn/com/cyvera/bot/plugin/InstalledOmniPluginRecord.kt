package cn.com.cyvera.bot.plugin

/** A listed plugin with its state; updateAvailable when the catalog has another version. */
data class InstalledOmniPluginRecord(
    val descriptor: OmniPluginDescriptor,
    val installed: Boolean,
    val enabled: Boolean,
    val installedVersion: String?,
) {
    val updateAvailable: Boolean get() = installed && installedVersion != descriptor.version

    fun toMap(): Map<String, Any?> = linkedMapOf(
        "id" to descriptor.id,
        "name" to descriptor.name,
        "description" to descriptor.description,
        "version" to descriptor.version,
        "required" to descriptor.required,
        "installed" to installed,
        "enabled" to enabled,
        "installedVersion" to installedVersion,
        "updateAvailable" to updateAvailable,
    )
}
