package cn.com.cyvera.bot.update

// Moved from io/ktor/server/engine/ShutdownHookLambda.kt (case 16); the update check compares versions part by part with it.
internal fun compareVersionPart(preferenceLeft: List<Int>, preferenceRight: List<Int>, index: Int): Int {
    // An index past the end of either list counts as 0, so lists of different lengths still
    // compare. For left [2,1] and right [2] at index 1, 1 is compared with 0, giving a
    // positive result.
    val leftElem: Int? = preferenceLeft.getOrNull(index)
    val left: Int = leftElem ?: 0
    val rightElem: Int? = preferenceRight.getOrNull(index)
    return left.compareTo(rightElem ?: 0)
}
