/*
 * Holds a fixed, ordered list of five built-in provider definitions, each pairing a lowercase key,
 * a profile id, a display name, a default base URL, a type string and two callbacks: one that
 * builds that provider's official profile and one that tests whether a base URL belongs to it. The
 * three lookups walk this list in order and return the first match or null. officialProfiles calls
 * every profile callback and collects the results in the same order.
 */
package cn.com.cyvera.baselib.llm;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

public abstract class OfficialProviderRegistry {
    /**
     * Filled once by the static initializer; list order decides which entry wins when more than
     * one could match.
     */
    public static final List providers;

    static {
        OfficialProviderDefinition[] officialProviderDefinitionArr = new OfficialProviderDefinition[5];
        officialProviderDefinitionArr[0] = new OfficialProviderDefinition("deepseek", "deepseek-official", "DeepSeek", "https://api.deepseek.com", "deepseek", DeepSeekProvider.INSTANCE::officialProfile, DeepSeekProvider.INSTANCE::isOfficialBaseUrl);
        officialProviderDefinitionArr[1] = new OfficialProviderDefinition("mimo", "mimo-official", "Mimo", "https://api.xiaomimimo.com/v1", "openai_compatible", MimoProvider.INSTANCE::officialProfile, MimoProvider.INSTANCE::isOfficialBaseUrl);
        officialProviderDefinitionArr[2] = new OfficialProviderDefinition("moonshot", "moonshot-official", "Kimi", "https://api.moonshot.cn/v1", "openai_compatible", MoonshotProvider.INSTANCE::officialProfile, MoonshotProvider.INSTANCE::isOfficialBaseUrl);
        officialProviderDefinitionArr[3] = new OfficialProviderDefinition("minimax", "minimax-official", "MiniMax", "https://api.minimaxi.com/v1", "openai_compatible", MiniMaxProvider.INSTANCE::officialProfile, MiniMaxProvider.INSTANCE::isOfficialBaseUrl);
        officialProviderDefinitionArr[4] = new OfficialProviderDefinition("bailian", "bailian-official", "阿里百炼", "https://dashscope.aliyuncs.com/compatible-mode/v1", "openai_compatible", BailianProvider.INSTANCE::officialProfile, BailianProvider.INSTANCE::isOfficialBaseUrl);
        providers = CollectionsKt.listOf(officialProviderDefinitionArr);
    }

    /**
     * The raw string, null included, goes to each matcher unchanged, so any trimming or case
     * handling is up to the matcher.
     */
    public static OfficialProviderDefinition findByBaseUrl(String str) {
        Iterator it2 = providers.iterator();
        while (it2.hasNext()) {
            OfficialProviderDefinition officialProviderDefinition = (OfficialProviderDefinition) it2.next();
            if ((Boolean) officialProviderDefinition.officialBaseUrlMatcher.invoke(str)) {
                return officialProviderDefinition;
            }
        }
        return null;
    }

    public static OfficialProviderDefinition findByKey(String str) {
        // Keys are compared after trimming and lowercasing with Locale.ROOT, so " DeepSeek " finds
        // the "deepseek" entry; null becomes the empty string, which matches none of the five
        // non-empty keys.
        String lowerCase = str != null ? StringsKt.trim(str).toString().toLowerCase(Locale.ROOT) : "";
        Iterator it2 = providers.iterator();
        while (true) {
            if (!it2.hasNext()) {
                return null;
            }
            Object next = it2.next();
            if (((OfficialProviderDefinition) next).key.equals(lowerCase)) {
                return (OfficialProviderDefinition) next;
            }
        }
    }

    public static OfficialProviderDefinition findByProfileId(String str) {
        // Profile ids are only trimmed, not case-folded, so "DeepSeek-Official" does not match
        // "deepseek-official".
        String trim = str != null ? StringsKt.trim(str).toString() : "";
        Iterator it2 = providers.iterator();
        while (true) {
            if (!it2.hasNext()) {
                return null;
            }
            Object next = it2.next();
            if (((OfficialProviderDefinition) next).profileId.equals(trim)) {
                return (OfficialProviderDefinition) next;
            }
        }
    }

    /**
     * Runs every profile callback on each call and returns a mutable list presized to the provider
     * count, in registry order.
     */
    public static ArrayList officialProfiles() {
        Iterable iterable = providers;
        ArrayList arrayList = new ArrayList(CollectionsKt.collectionSizeOrDefault(iterable, 10));
        Iterator it2 = iterable.iterator();
        while (it2.hasNext()) {
            arrayList.add((ModelProviderProfile) ((OfficialProviderDefinition) it2.next()).officialProfileFactory.invoke());
        }
        return arrayList;
    }
}
