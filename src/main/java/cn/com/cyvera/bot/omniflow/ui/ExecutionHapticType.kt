package cn.com.cyvera.bot.omniflow.ui

import android.view.HapticFeedbackConstants

/** The haptic an action's feedback plays on the overlay. */
enum class ExecutionHapticType(val feedbackConstant: Int) {
    NONE(-1),
    TAP(HapticFeedbackConstants.VIRTUAL_KEY),
    LONG_PRESS(HapticFeedbackConstants.LONG_PRESS),
}
