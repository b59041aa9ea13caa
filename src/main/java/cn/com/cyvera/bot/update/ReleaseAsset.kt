/*
 * Pairs one release file's name with the URL it downloads from.
 */
package cn.com.cyvera.bot.update

data class ReleaseAsset(
    val name: String,
    val downloadUrl: String
)
