package cn.com.cyvera.bot.agent.personal

import java.io.File
import java.util.Locale

// 0: files by lower-case name; 1: notifications newest first; else: usage entries by foreground time, longest first.
class PersonalContextDocumentsQueryPublicComparator(
    private val classId: Int,
) : Comparator<Any?> {
    override fun compare(o1: Any?, o2: Any?): Int {
        when (this.classId) {
            // Locale.ROOT keeps the order the same whatever the device locale is.
            0 -> return (o1 as File).name.lowercase(Locale.ROOT).compareTo((o2 as File).name.lowercase(Locale.ROOT))
            1 -> return (o2 as ContextNotification).postedAt.compareTo((o1 as ContextNotification).postedAt)
            else -> return ((o2 as Map<*, *>)["foregroundMillis"] as Long).compareTo((o1 as Map<*, *>)["foregroundMillis"] as Long)
        }
    }

}
