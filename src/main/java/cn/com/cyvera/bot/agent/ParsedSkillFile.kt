/*
 * Holds a skill file split into its body text and its parsed frontmatter map, with value equality
 * over both fields.
 */
package cn.com.cyvera.bot.agent

class ParsedSkillFile(
    val body: String,
    val frontmatter: Map<*, *>
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ParsedSkillFile) return false
        return frontmatter == other.frontmatter && body == other.body
    }

    /**
     * The hash combines the same two fields as equals, so equal instances always hash alike.
     */
    override fun hashCode(): Int = frontmatter.hashCode() * 31 + body.hashCode()

    override fun toString(): String = "ParsedSkillFile(frontmatter=$frontmatter, body=$body)"
}
