/*
 * Lets callers read the haptic of a Press or a Swipe alike.
 */
package cn.com.cyvera.bot.omniflow.ui;

public interface ExecutionActionFeedback {
    ExecutionHapticType getHaptic();
}
