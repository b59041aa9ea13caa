package cn.com.cyvera.bot.agent

/** One message of a conversation's history as the chat shows it: the UI message map. */
typealias AgentHistoryData = Map<String, Any?>
