/*
 * Builds one Material 3 Typography at class initialization and exposes it as a static field, so
 * every reader gets the same instance. Each role's TextStyle comes from TextStylesKt.textStyle,
 * given a size and a weight. Display, headline and body roles use the normal weight, titleLarge
 * uses semiBold, and the other titles and the labels use medium.
 */
package com.rk.terminal.ui.theme;

import androidx.compose.material3.Typography;
import androidx.compose.ui.text.TextStyle;
import androidx.compose.ui.text.font.FontWeight;

/**
 * The Typography constructor takes its TextStyle arguments by position, and all of them are the
 * same type. A swapped pair therefore still compiles but puts a style in the wrong role.
 */
public abstract class TypeKt {
   public static final Typography Typography;

   static {
      FontWeight normal = FontWeight.Companion.getNormal();
      TextStyle displayLarge = TextStylesKt.textStyle(57, normal);
      TextStyle displayMedium = TextStylesKt.textStyle(45, normal);
      TextStyle displaySmall = TextStylesKt.textStyle(36, normal);
      TextStyle headlineLarge = TextStylesKt.textStyle(32, normal);
      TextStyle headlineMedium = TextStylesKt.textStyle(28, normal);
      TextStyle headlineSmall = TextStylesKt.textStyle(24, normal);
      FontWeight semiBold = FontWeight.Companion.getSemiBold();
      // TitleLarge is the only semiBold style, and its size of 17 falls between headlineSmall's 24
      // and titleMedium's 16.
      TextStyle titleLarge = TextStylesKt.textStyle(17, semiBold);
      FontWeight medium = FontWeight.Companion.getMedium();
      TextStyle titleMedium = TextStylesKt.textStyle(16, medium);
      TextStyle titleSmall = TextStylesKt.textStyle(14, medium);
      TextStyle bodyLarge = TextStylesKt.textStyle(16, normal);
      TextStyle bodyMedium = TextStylesKt.textStyle(14, normal);
      TextStyle bodySmall = TextStylesKt.textStyle(12, normal);
      TextStyle labelLarge = TextStylesKt.textStyle(14, medium);
      TextStyle labelMedium = TextStylesKt.textStyle(12, medium);
      TextStyle labelSmall = TextStylesKt.textStyle(11, medium);
      // The same styles are passed again for the emphasized variants.
      Typography = new Typography(displayLarge, displayMedium, displaySmall, headlineLarge, headlineMedium,
            headlineSmall, titleLarge, titleMedium, titleSmall, bodyLarge, bodyMedium, bodySmall, labelLarge,
            labelMedium, labelSmall, displayLarge, displayMedium, displaySmall, headlineLarge, headlineMedium,
            headlineSmall, titleLarge, titleMedium, titleSmall, bodyLarge, bodyMedium, bodySmall, labelLarge,
            labelMedium, labelSmall);
   }
}
