package androidx.core;

/**
 * Each array lists attribute resource ids in a fixed order. A styled-attribute index is a position
 * in its array, so reordering entries changes which attribute each index reads.
 */
public abstract class R$styleable {

    public static final int[] ColorStateListItem = {16843173, 16843551, 16844359, 2130903094, 2130903811};

    public static final int[] FontFamily = {2130903669, 2130903670, 2130903671, 2130903672, 2130903673, 2130903674, 2130903675, 2130903676};

    public static final int[] FontFamilyFont = {16844082, 16844083, 16844095, 16844143, 16844144, 2130903667, 2130903677, 2130903678, 2130903679, 2130904600};

    public static final int[] FontFamilyProviderFallback = {2130903675, 2130903676, 2130903678};

    public static final int[] GradientColor = {16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};

    public static final int[] GradientColorItem = {16843173, 16844052};
}
