/*
 * Widget display options; colorTheme and fontSize are plain strings matched by exact value.
 */
package cn.com.cyvera.bot.quicklog

data class QuickLogWidgetSettings(
    val selectedListId: String = "tasks",
    val isListMenuExpanded: Boolean = false,
    val opacityPercent: Int = 92,
    val colorTheme: String = "dark",
    val fontSize: String = "regular",
)
