package com.rk.terminal.ui.theme;

import androidx.compose.material3.Typography;
import androidx.compose.ui.text.TextStyle;
import androidx.compose.ui.text.font.FontWeight;
import androidx.compose.ui.unit.TextUnitKt;

/**
 * Holds the app's single Typography instance, which is built once when the class first loads.
 */
public abstract class TypeKt {
   /**
    * The constructor arguments are positional and all of type TextStyle, so their order alone
    * decides which role each style fills. Swapping two of them still compiles and silently moves a
    * style to a different role.
    */
   public static final Typography Typography;

   static {
      FontWeight normal = FontWeight.Normal;
      // The styles differ only in font size and weight, and every other argument is identical
      // across all fifteen.
      TextStyle displayLarge = new TextStyle(0L, TextUnitKt.getSp(57), normal, 0L, 0, 0L, 16777177);
      TextStyle displayMedium = new TextStyle(0L, TextUnitKt.getSp(45), normal, 0L, 0, 0L, 16777177);
      TextStyle displaySmall = new TextStyle(0L, TextUnitKt.getSp(36), normal, 0L, 0, 0L, 16777177);
      TextStyle headlineLarge = new TextStyle(0L, TextUnitKt.getSp(32), normal, 0L, 0, 0L, 16777177);
      TextStyle headlineMedium = new TextStyle(0L, TextUnitKt.getSp(28), normal, 0L, 0, 0L, 16777177);
      TextStyle headlineSmall = new TextStyle(0L, TextUnitKt.getSp(24), normal, 0L, 0, 0L, 16777177);
      FontWeight semiBold = FontWeight.SemiBold;
      // titleLarge, at 17sp, sits just above titleMedium at 16sp. It is the only style that uses
      // SemiBold.
      TextStyle titleLarge = new TextStyle(0L, TextUnitKt.getSp(17), semiBold, 0L, 0, 0L, 16777177);
      FontWeight medium = FontWeight.Medium;
      TextStyle titleMedium = new TextStyle(0L, TextUnitKt.getSp(16), medium, 0L, 0, 0L, 16777177);
      TextStyle titleSmall = new TextStyle(0L, TextUnitKt.getSp(14), medium, 0L, 0, 0L, 16777177);
      TextStyle bodyLarge = new TextStyle(0L, TextUnitKt.getSp(16), normal, 0L, 0, 0L, 16777177);
      TextStyle bodyMedium = new TextStyle(0L, TextUnitKt.getSp(14), normal, 0L, 0, 0L, 16777177);
      TextStyle bodySmall = new TextStyle(0L, TextUnitKt.getSp(12), normal, 0L, 0, 0L, 16777177);
      TextStyle labelLarge = new TextStyle(0L, TextUnitKt.getSp(14), medium, 0L, 0, 0L, 16777177);
      TextStyle labelMedium = new TextStyle(0L, TextUnitKt.getSp(12), medium, 0L, 0, 0L, 16777177);
      TextStyle labelSmall = new TextStyle(0L, TextUnitKt.getSp(11), medium, 0L, 0, 0L, 16777177);
      // The same styles are passed again for the emphasized variants.
      Typography = new Typography(displayLarge, displayMedium, displaySmall, headlineLarge, headlineMedium,
            headlineSmall, titleLarge, titleMedium, titleSmall, bodyLarge, bodyMedium, bodySmall, labelLarge,
            labelMedium, labelSmall, displayLarge, displayMedium, displaySmall, headlineLarge, headlineMedium,
            headlineSmall, titleLarge, titleMedium, titleSmall, bodyLarge, bodyMedium, bodySmall, labelLarge,
            labelMedium, labelSmall);
   }
}
