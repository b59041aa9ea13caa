package cn.com.cyvera.bot.agent.runtime

/** Orders entries by the string form of their "name" value. */
class NaCloudRuntimeListFilesComparator : Comparator<Map<String, Any?>> {
    override fun compare(a: Map<String, Any?>, b: Map<String, Any?>): Int {
        // A missing name compares as the string "null", and the comparison is case-sensitive.
        return a["name"].toString().compareTo(b["name"].toString())
    }
}

/** Orders session entries by sessionId, falling back to threadId, then id. */
class NaCloudRuntimeSessionComparator : Comparator<Map<String, Any?>> {
    override fun compare(a: Map<String, Any?>, b: Map<String, Any?>): Int {
        return compareValues(sessionKey(a), sessionKey(b))
    }

    /**
     * An entry with none of the three keys gets an empty key and sorts first.
     */
    private fun sessionKey(entry: Map<String, Any?>): String =
        entry["sessionId"]?.toString() ?: entry["threadId"]?.toString() ?: entry["id"]?.toString() ?: ""
}
