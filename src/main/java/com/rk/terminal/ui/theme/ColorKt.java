/*
 * Holds a fixed light palette and a fixed dark palette as static long constants, one field for
 * each Material 3 color-scheme role named in the field. The field initializers set the light
 * values, and the static block sets the dark values. Both run once when the class is first
 * initialized, so every field is ready before any read from outside the class. Each palette draws
 * on a small set of repeated values, and each takes its inverse colors from the other palette's
 * primary tone.
 */
package com.rk.terminal.ui.theme;

/**
 * The class is abstract and has only static members, so callers read the values as
 * ColorKt.md_theme_... and never create an instance. Its simple name is the same as the Compose
 * ColorKt, so every Color call here has to be written fully qualified.
 */
public abstract class ColorKt {
   /**
    * Each field stores the long that Compose's Color(long) returns for a packed ARGB number, and
    * Java code carries a Compose Color as that raw long. Light primary, onPrimaryContainer,
    * onSecondaryContainer, onTertiaryContainer, onBackground, onSurface and surfaceTint all share
    * 4279637526L, so changing that tone means editing each of these lines.
    */
   public static final long md_theme_light_primary = androidx.compose.ui.graphics.ColorKt.Color(4279637526L);
   /**
    * The value 4294967295L is used for every light on-color over a filled accent (onPrimary,
    * onSecondary, onTertiary, onError). It is also used for surfaceBright, surfaceContainerHigh,
    * surfaceContainerLow and surfaceContainerLowest, so those container levels do not differ in
    * this palette.
    */
   public static final long md_theme_light_onPrimary = androidx.compose.ui.graphics.ColorKt.Color(4294967295L);
   public static final long md_theme_light_primaryContainer = androidx.compose.ui.graphics.ColorKt.Color(4293388263L);
   public static final long md_theme_light_onPrimaryContainer = androidx.compose.ui.graphics.ColorKt.Color(4279637526L);
   /**
    * Secondary, tertiary and onSurfaceVariant all share 4286019447L, so the light palette has no
    * separate tertiary tone.
    */
   public static final long md_theme_light_secondary = androidx.compose.ui.graphics.ColorKt.Color(4286019447L);
   public static final long md_theme_light_onSecondary = androidx.compose.ui.graphics.ColorKt.Color(4294967295L);
   /**
    * The roles secondaryContainer, surfaceVariant and surfaceContainer share 4293980400L. The
    * roles primaryContainer, tertiaryContainer, surfaceDim and surfaceContainerHighest share
    * 4293388263L.
    */
   public static final long md_theme_light_secondaryContainer = androidx.compose.ui.graphics.ColorKt.Color(4293980400L);
   public static final long md_theme_light_onSecondaryContainer = androidx.compose.ui.graphics.ColorKt.Color(4279637526L);
   public static final long md_theme_light_tertiary = androidx.compose.ui.graphics.ColorKt.Color(4286019447L);
   public static final long md_theme_light_onTertiary = androidx.compose.ui.graphics.ColorKt.Color(4294967295L);
   public static final long md_theme_light_tertiaryContainer = androidx.compose.ui.graphics.ColorKt.Color(4293388263L);
   public static final long md_theme_light_onTertiaryContainer = androidx.compose.ui.graphics.ColorKt.Color(4279637526L);
   /**
    * Error (4294927460L) and scrim (4278190080L) have the same values in both palettes, so a
    * change to either one must be made on both sides to keep them matching.
    */
   public static final long md_theme_light_error = androidx.compose.ui.graphics.ColorKt.Color(4294927460L);
   public static final long md_theme_light_errorContainer = androidx.compose.ui.graphics.ColorKt.Color(4294959328L);
   public static final long md_theme_light_onError = androidx.compose.ui.graphics.ColorKt.Color(4294967295L);
   public static final long md_theme_light_onErrorContainer = androidx.compose.ui.graphics.ColorKt.Color(4287374115L);
   /**
    * Background and surface share 4294375158L, so they render with the same color.
    */
   public static final long md_theme_light_background = androidx.compose.ui.graphics.ColorKt.Color(4294375158L);
   public static final long md_theme_light_onBackground = androidx.compose.ui.graphics.ColorKt.Color(4279637526L);
   public static final long md_theme_light_surface = androidx.compose.ui.graphics.ColorKt.Color(4294375158L);
   public static final long md_theme_light_onSurface = androidx.compose.ui.graphics.ColorKt.Color(4279637526L);
   public static final long md_theme_light_surfaceVariant = androidx.compose.ui.graphics.ColorKt.Color(4293980400L);
   public static final long md_theme_light_onSurfaceVariant = androidx.compose.ui.graphics.ColorKt.Color(4286019447L);
   public static final long md_theme_light_outline = androidx.compose.ui.graphics.ColorKt.Color(4291743438L);
   /**
    * Both inverseOnSurface and inversePrimary use 4294177779L, the dark primary. In the same way,
    * inverseSurface 4280295456L equals the dark surfaceContainerHigh and surfaceContainerLow, so
    * the inverse roles take their values from the other palette.
    */
   public static final long md_theme_light_inverseOnSurface = androidx.compose.ui.graphics.ColorKt.Color(4294177779L);
   public static final long md_theme_light_inverseSurface = androidx.compose.ui.graphics.ColorKt.Color(4280295456L);
   public static final long md_theme_light_inversePrimary = androidx.compose.ui.graphics.ColorKt.Color(4294177779L);
   public static final long md_theme_light_surfaceTint = androidx.compose.ui.graphics.ColorKt.Color(4279637526L);
   public static final long md_theme_light_outlineVariant = androidx.compose.ui.graphics.ColorKt.Color(4293190884L);
   public static final long md_theme_light_scrim = androidx.compose.ui.graphics.ColorKt.Color(4278190080L);
   public static final long md_theme_light_surfaceBright = androidx.compose.ui.graphics.ColorKt.Color(4294967295L);
   public static final long md_theme_light_surfaceDim = androidx.compose.ui.graphics.ColorKt.Color(4293388263L);
   public static final long md_theme_light_surfaceContainer = androidx.compose.ui.graphics.ColorKt.Color(4293980400L);
   public static final long md_theme_light_surfaceContainerHigh = androidx.compose.ui.graphics.ColorKt.Color(4294967295L);
   public static final long md_theme_light_surfaceContainerHighest = androidx.compose.ui.graphics.ColorKt.Color(4293388263L);
   public static final long md_theme_light_surfaceContainerLow = androidx.compose.ui.graphics.ColorKt.Color(4294967295L);
   public static final long md_theme_light_surfaceContainerLowest = androidx.compose.ui.graphics.ColorKt.Color(4294967295L);
   /**
    * The dark fields are blank finals, and Java requires each to be assigned exactly once in the
    * static block. Adding a dark role therefore needs both a declaration and an assignment, or the
    * class fails to compile.
    */
   public static final long md_theme_dark_primary;
   public static final long md_theme_dark_onPrimary;
   public static final long md_theme_dark_primaryContainer;
   public static final long md_theme_dark_onPrimaryContainer;
   public static final long md_theme_dark_secondary;
   public static final long md_theme_dark_onSecondary;
   public static final long md_theme_dark_secondaryContainer;
   public static final long md_theme_dark_onSecondaryContainer;
   public static final long md_theme_dark_tertiary;
   public static final long md_theme_dark_onTertiary;
   public static final long md_theme_dark_tertiaryContainer;
   public static final long md_theme_dark_onTertiaryContainer;
   public static final long md_theme_dark_error;
   public static final long md_theme_dark_errorContainer;
   public static final long md_theme_dark_onError;
   public static final long md_theme_dark_onErrorContainer;
   public static final long md_theme_dark_background;
   public static final long md_theme_dark_onBackground;
   public static final long md_theme_dark_surface;
   public static final long md_theme_dark_onSurface;
   public static final long md_theme_dark_surfaceVariant;
   public static final long md_theme_dark_onSurfaceVariant;
   public static final long md_theme_dark_outline;
   public static final long md_theme_dark_inverseOnSurface;
   public static final long md_theme_dark_inverseSurface;
   public static final long md_theme_dark_inversePrimary;
   public static final long md_theme_dark_surfaceTint;
   public static final long md_theme_dark_outlineVariant;
   public static final long md_theme_dark_scrim;
   public static final long md_theme_dark_surfaceBright;
   public static final long md_theme_dark_surfaceDim;
   public static final long md_theme_dark_surfaceContainer;
   public static final long md_theme_dark_surfaceContainerHigh;
   public static final long md_theme_dark_surfaceContainerHighest;
   public static final long md_theme_dark_surfaceContainerLow;
   public static final long md_theme_dark_surfaceContainerLowest;

   static {
      // Unused palette entries; their values are discarded.
      androidx.compose.ui.graphics.ColorKt.Color(4293388263L);
      androidx.compose.ui.graphics.ColorKt.Color(4279637526L);
      androidx.compose.ui.graphics.ColorKt.Color(4291743438L);
      androidx.compose.ui.graphics.ColorKt.Color(4282664004L);
      androidx.compose.ui.graphics.ColorKt.Color(4293980400L);
      androidx.compose.ui.graphics.ColorKt.Color(4279637526L);
      androidx.compose.ui.graphics.ColorKt.Color(4291743438L);
      androidx.compose.ui.graphics.ColorKt.Color(4282664004L);
      androidx.compose.ui.graphics.ColorKt.Color(4293388263L);
      androidx.compose.ui.graphics.ColorKt.Color(4279637526L);
      androidx.compose.ui.graphics.ColorKt.Color(4291743438L);
      androidx.compose.ui.graphics.ColorKt.Color(4282664004L);
      // These assignments run in textual order after the light initializers. The order among them
      // does not matter, because none of them reads another field. The value 4294177779L is used
      // for primary, onPrimaryContainer, onSecondaryContainer, onTertiaryContainer, onBackground,
      // onSurface, inverseSurface and surfaceTint, much as the light palette reuses its primary
      // tone.
      md_theme_dark_primary = androidx.compose.ui.graphics.ColorKt.Color(4294177779L);
      // OnPrimary, onSecondary, onTertiary, background and surface share 4279571733L, so text on
      // the filled accents uses the same tone as the background.
      md_theme_dark_onPrimary = androidx.compose.ui.graphics.ColorKt.Color(4279571733L);
      // PrimaryContainer, secondaryContainer, tertiaryContainer and surfaceContainerHighest share
      // 4281545523L.
      md_theme_dark_primaryContainer = androidx.compose.ui.graphics.ColorKt.Color(4281545523L);
      md_theme_dark_onPrimaryContainer = androidx.compose.ui.graphics.ColorKt.Color(4294177779L);
      // Secondary, tertiary and onSurfaceVariant share 4289769648L, so as in the light palette one
      // tone serves all three roles.
      md_theme_dark_secondary = androidx.compose.ui.graphics.ColorKt.Color(4289769648L);
      md_theme_dark_onSecondary = androidx.compose.ui.graphics.ColorKt.Color(4279571733L);
      md_theme_dark_secondaryContainer = androidx.compose.ui.graphics.ColorKt.Color(4281545523L);
      md_theme_dark_onSecondaryContainer = androidx.compose.ui.graphics.ColorKt.Color(4294177779L);
      md_theme_dark_tertiary = androidx.compose.ui.graphics.ColorKt.Color(4289769648L);
      md_theme_dark_onTertiary = androidx.compose.ui.graphics.ColorKt.Color(4279571733L);
      md_theme_dark_tertiaryContainer = androidx.compose.ui.graphics.ColorKt.Color(4281545523L);
      md_theme_dark_onTertiaryContainer = androidx.compose.ui.graphics.ColorKt.Color(4294177779L);
      md_theme_dark_error = androidx.compose.ui.graphics.ColorKt.Color(4294927460L);
      // Unlike error, the errorContainer, onError and onErrorContainer values are specific to the
      // dark palette and appear nowhere else in this class.
      md_theme_dark_errorContainer = androidx.compose.ui.graphics.ColorKt.Color(4284228644L);
      md_theme_dark_onError = androidx.compose.ui.graphics.ColorKt.Color(4282190346L);
      md_theme_dark_onErrorContainer = androidx.compose.ui.graphics.ColorKt.Color(4294957786L);
      md_theme_dark_background = androidx.compose.ui.graphics.ColorKt.Color(4279571733L);
      md_theme_dark_onBackground = androidx.compose.ui.graphics.ColorKt.Color(4294177779L);
      md_theme_dark_surface = androidx.compose.ui.graphics.ColorKt.Color(4279571733L);
      md_theme_dark_onSurface = androidx.compose.ui.graphics.ColorKt.Color(4294177779L);
      // SurfaceVariant and surfaceContainer share 4280887593L.
      md_theme_dark_surfaceVariant = androidx.compose.ui.graphics.ColorKt.Color(4280887593L);
      md_theme_dark_onSurfaceVariant = androidx.compose.ui.graphics.ColorKt.Color(4289769648L);
      md_theme_dark_outline = androidx.compose.ui.graphics.ColorKt.Color(4283058762L);
      // InverseOnSurface and inversePrimary take the light primary 4279637526L, which mirrors how
      // the light palette takes its inverse colors from the dark primary.
      md_theme_dark_inverseOnSurface = androidx.compose.ui.graphics.ColorKt.Color(4279637526L);
      md_theme_dark_inverseSurface = androidx.compose.ui.graphics.ColorKt.Color(4294177779L);
      md_theme_dark_inversePrimary = androidx.compose.ui.graphics.ColorKt.Color(4279637526L);
      md_theme_dark_surfaceTint = androidx.compose.ui.graphics.ColorKt.Color(4294177779L);
      // OutlineVariant and surfaceBright share 4281874488L, and surfaceDim and
      // surfaceContainerLowest share 4279242768L. Together with the equal High and Low containers,
      // this palette has fewer distinct container tones than container roles.
      md_theme_dark_outlineVariant = androidx.compose.ui.graphics.ColorKt.Color(4281874488L);
      md_theme_dark_scrim = androidx.compose.ui.graphics.ColorKt.Color(4278190080L);
      md_theme_dark_surfaceBright = androidx.compose.ui.graphics.ColorKt.Color(4281874488L);
      md_theme_dark_surfaceDim = androidx.compose.ui.graphics.ColorKt.Color(4279242768L);
      md_theme_dark_surfaceContainer = androidx.compose.ui.graphics.ColorKt.Color(4280887593L);
      md_theme_dark_surfaceContainerHigh = androidx.compose.ui.graphics.ColorKt.Color(4280295456L);
      md_theme_dark_surfaceContainerHighest = androidx.compose.ui.graphics.ColorKt.Color(4281545523L);
      md_theme_dark_surfaceContainerLow = androidx.compose.ui.graphics.ColorKt.Color(4280295456L);
      md_theme_dark_surfaceContainerLowest = androidx.compose.ui.graphics.ColorKt.Color(4279242768L);
      // Unused palette entries; their values are discarded.
      androidx.compose.ui.graphics.ColorKt.Color(4293388263L);
      androidx.compose.ui.graphics.ColorKt.Color(4279637526L);
      androidx.compose.ui.graphics.ColorKt.Color(4291743438L);
      androidx.compose.ui.graphics.ColorKt.Color(4282664004L);
      androidx.compose.ui.graphics.ColorKt.Color(4293980400L);
      androidx.compose.ui.graphics.ColorKt.Color(4279637526L);
      androidx.compose.ui.graphics.ColorKt.Color(4291743438L);
      androidx.compose.ui.graphics.ColorKt.Color(4282664004L);
      androidx.compose.ui.graphics.ColorKt.Color(4293388263L);
      androidx.compose.ui.graphics.ColorKt.Color(4279637526L);
      androidx.compose.ui.graphics.ColorKt.Color(4291743438L);
      androidx.compose.ui.graphics.ColorKt.Color(4282664004L);
   }
}
