package cn.com.cyvera.bot.agent

/** A history message whose identity fields (ids, role, type) are too long or too deeply nested to keep. */
class HistoryDisplayMetadataTooLarge : Exception("History message metadata is too large")
