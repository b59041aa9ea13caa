package cn.com.cyvera.bot.agent

/** The browser_use tool's actions, each under the name the model sends. */
enum class BrowserUseAction(val wireName: String) {
    NAVIGATE("navigate"),
    SCREENSHOT("screenshot"),
    CLICK("click"),
    TYPE("type"),
    GET_TEXT("get_text"),
    SCROLL("scroll"),
    GET_PAGE_INFO("get_page_info"),
    EXECUTE_JS("execute_js"),
    FIND_ELEMENTS("find_elements"),
    HOVER("hover"),
    GET_READABLE("get_readable"),
    SET_USER_AGENT("set_user_agent"),
    GET_BACKBONE("get_backbone"),
    FETCH("fetch"),
    NEW_TAB("new_tab"),
    CLOSE_TAB("close_tab"),
    LIST_TABS("list_tabs"),
    GET_COOKIES("get_cookies"),
    SCROLL_AND_COLLECT("scroll_and_collect"),
    GO_BACK("go_back"),
    GO_FORWARD("go_forward"),
    PRESS_KEY("press_key"),
    WAIT_FOR_SELECTOR("wait_for_selector");

    companion object {
        /** Case and surrounding whitespace are ignored; anything else unknown gives null. */
        fun fromWire(value: String?): BrowserUseAction? {
            val normalized = value?.trim()?.lowercase().orEmpty()
            return entries.firstOrNull { it.wireName == normalized }
        }
    }
}
