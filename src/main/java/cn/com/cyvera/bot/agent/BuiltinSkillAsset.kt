package cn.com.cyvera.bot.agent

/** A skill bundled with the app: its id, name and description, and which of its folders it has. */
data class BuiltinSkillAsset(
    val id: String,
    val name: String,
    val description: String,
    val hasScripts: Boolean,
    val hasReferences: Boolean,
    val hasAssets: Boolean,
    val hasEvals: Boolean,
)
