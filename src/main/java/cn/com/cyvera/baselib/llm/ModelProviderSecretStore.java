/*
 * Storage contract for provider secrets keyed by profile ID, with a separate get and set of single
 * named legacy string values.
 */
package cn.com.cyvera.baselib.llm;

import java.util.HashSet;

public interface ModelProviderSecretStore {
    ModelProviderSecrets readProfile(String profileId);
    void writeProfile(String profileId, ModelProviderSecrets secrets);
    void deleteProfile(String profileId);
    /**
     * keepIds lists the profile IDs to retain.
     */
    void deleteProfilesExcept(HashSet keepIds);
    String readLegacy(String name);
    void writeLegacy(String name, String value);
}
