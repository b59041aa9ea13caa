/*
 * Built once at class load, the table maps PromptLocale ordinals to switch cases: ZH_CN to 1,
 * EN_US to 2, any other slot stays 0.
 */
package cn.com.cyvera.baselib.i18n;

public abstract class LocalizedText$WhenMappings {
    public final static int[] $EnumSwitchMapping$0;
    static {
        int[] iArr = new int[PromptLocale.values().length];
        // A missing constant raises NoSuchFieldError, which is swallowed so its slot stays 0.
        try {
            iArr[PromptLocale.ZH_CN.ordinal()] = 1;
        } catch (NoSuchFieldError unused) {
        }
        try {
            iArr[PromptLocale.EN_US.ordinal()] = 2;
        } catch (NoSuchFieldError unused2) {
        }
        $EnumSwitchMapping$0 = iArr;
    }
}
