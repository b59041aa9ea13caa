package cn.com.cyvera.baselib.i18n;

/**
 * Text in two languages. Both strings must be non-null, because equals and hashCode call methods
 * on them.
 */
public final class LocalizedText {
    public final String zhCN;
    public final String enUS;

    public LocalizedText(String str, String str2) {
        this.zhCN=str;
        this.enUS=str2;
    }
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof LocalizedText)) {
            return false;
        }
        LocalizedText localizedText = (LocalizedText) obj;
        return this.zhCN.equals(localizedText.zhCN) && this.enUS.equals(localizedText.enUS);
    }
    public final int hashCode() {
        return this.enUS.hashCode() + (this.zhCN.hashCode() * 31);
    }
    /**
     * Resolves through the switch table, not raw ordinals, so reordering PromptLocale keeps the
     * mapping. A locale with no entry reaches the default branch and throws.
     */
    public final String resolve(PromptLocale promptLocale) {
        switch (LocalizedText$WhenMappings.$EnumSwitchMapping$0[promptLocale.ordinal()]) {
            case 1:
                return this.zhCN;
            case 2:
                return this.enUS;
            default:
                throw new kotlin.NoWhenBranchMatchedException();
        }
    }
    public final String toString() {
        return "LocalizedText(zhCN=" + this.zhCN + ", enUS=" + this.enUS + ")";
    }
}
