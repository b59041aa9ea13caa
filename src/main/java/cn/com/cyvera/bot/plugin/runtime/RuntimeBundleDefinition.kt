/*
 * Pairs one plugin descriptor with an adapter id and its runtime skill spec.
 */
package cn.com.cyvera.bot.plugin.runtime

import cn.com.cyvera.bot.plugin.OmniPluginDescriptor

data class RuntimeBundleDefinition(
    val descriptor: OmniPluginDescriptor,
    val adapterId: String,
    val runtimeSkill: RuntimeSkillSpec
)
