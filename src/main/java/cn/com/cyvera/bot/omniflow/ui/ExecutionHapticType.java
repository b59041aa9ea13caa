package cn.com.cyvera.bot.omniflow.ui;

/**
 * The haptic feedback an executed gesture gives: none, a light tick for a tap, a heavier one for a
 * long press or a swipe.
 */
public enum ExecutionHapticType {
    NONE,
    TAP,
    LONG_PRESS,
    SWIPE
}
