/*
 * Holds the default long-term memory text in a Chinese and an English variant. Each has a MEMORY
 * heading, usage notes on recording only stable, reusable facts, and an empty long-term memory
 * section at the end.
 */
package cn.com.cyvera.bot.agent;

import cn.com.cyvera.baselib.i18n.LocalizedText;

public abstract class AgentWorkspaceManagerKt {
    public static final LocalizedText defaultLongMemoryTemplate = new LocalizedText("# MEMORY\n\n这是长期静态记忆区，用于存储跨会话稳定偏好与长期约束。\n\n## 使用约定\n- 仅记录长期稳定且对后续任务有价值的信息。\n- 避免记录一次性临时细节。\n- 每条尽量一句话，必要时加日期来源。\n\n## 长期记忆", "# MEMORY\n\nThis is the long-term memory area for stable preferences and cross-session constraints.\n\n## Usage Notes\n- Only record information that is stable over time and useful for future tasks.\n- Avoid one-off temporary details.\n- Keep each item to one sentence when possible, and add a date/source if needed.\n\n## Long-Term Memory");
}
