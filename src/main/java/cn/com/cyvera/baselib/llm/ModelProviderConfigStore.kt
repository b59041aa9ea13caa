package cn.com.cyvera.baselib.llm

import android.content.Context
import cn.com.cyvera.bot.App
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken
import com.tencent.mmkv.MMKV
import java.util.UUID
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * The user's model provider profiles: the profile fields in MMKV (one JSON list), the API keys and
 * custom headers in the secret store. The vendors' official profiles are listed as templates until
 * the user saves or deletes them; one profile is the one being edited (the default route).
 */
object ModelProviderConfigStore {
    /**
     * Gson writes the first name and also reads the one-letter alternates; statusText and revision
     * accept only their full names. Every field is nullable with a null default, so a missing key
     * stays null.
     */
    internal data class StoredModelProviderProfile(
        @SerializedName(value = "id", alternate = ["a"]) val id: String? = null,
        @SerializedName(value = "name", alternate = ["b"]) val name: String? = null,
        @SerializedName(value = "baseUrl", alternate = ["c"]) val baseUrl: String? = null,
        @SerializedName(value = "apiKey", alternate = ["d"]) val apiKey: String? = null,
        @SerializedName(value = "customHeaders", alternate = ["e"]) val customHeaders: Map<String, String>? = null,
        @SerializedName(value = "sourceType", alternate = ["f"]) val sourceType: String? = null,
        @SerializedName(value = "readOnly", alternate = ["g"]) val readOnly: Boolean? = null,
        @SerializedName(value = "ready", alternate = ["h"]) val ready: Boolean? = null,
        @SerializedName("statusText") val statusText: String? = null,
        @SerializedName(value = "protocolType", alternate = ["i"]) val protocolType: String? = null,
        @SerializedName(value = "wireApi", alternate = ["j"]) val wireApi: String? = null,
        @SerializedName("revision") val revision: Long? = null
    )

    private const val PROFILES_KEY = "model_provider_profiles_v2"
    private const val EDITING_KEY = "model_provider_editing_profile_id"
    private const val DELETED_OFFICIAL_KEY = "model_provider_deleted_official_profile_ids"
    private const val MODELS_KEY_PREFIX = "model_provider_models_"
    private val gson = Gson()

    /** Where the secrets live; the encrypted store of the app unless set. */
    @Volatile
    var secretStore: ModelProviderSecretStore? = null
        get() = field ?: EncryptedModelProviderSecretStore(App.getInstance()).also { field = it }

    private val mmkv: MMKV get() = MMKV.defaultMMKV()

    private fun readStored(): List<StoredModelProviderProfile> = runCatching {
        gson.fromJson<List<StoredModelProviderProfile>>(mmkv.decodeString(PROFILES_KEY) ?: return emptyList(), DecodeProfilesJsonStrictType().type)
    }.getOrNull().orEmpty().filter { !it.id.isNullOrBlank() }

    private fun deletedOfficialIds(): List<String> = runCatching {
        gson.fromJson<List<String>>(mmkv.decodeString(DELETED_OFFICIAL_KEY) ?: return emptyList(), DecodeDeletedOfficialProfileIdsType().type)
    }.getOrNull().orEmpty()

    private fun StoredModelProviderProfile.toProfile(): ModelProviderProfile {
        val secrets = secretStore?.readProfile(id!!)
        return ModelProviderProfile(
            id = id!!,
            name = name.orEmpty(),
            baseUrl = baseUrl.orEmpty(),
            // Secrets come from the secret store; a profile saved before it keeps them in its JSON.
            apiKey = secrets?.apiKey ?: apiKey.orEmpty(),
            customHeaders = secrets?.customHeaders ?: customHeaders.orEmpty(),
            sourceType = sourceType ?: "custom",
            protocolType = protocolType ?: "openai_compatible",
            wireApi = OpenAiWireApi.normalize(wireApi),
            readOnly = readOnly ?: false,
            ready = ready ?: true,
            statusText = statusText,
            revision = revision ?: 0L,
        )
    }

    /** The official templates not yet saved or deleted come first, then the saved profiles. */
    @Synchronized
    fun listProfiles(): List<ModelProviderProfile> {
        val stored = readStored().map { it.toProfile() }
        val hidden = stored.map { it.id }.toSet() + deletedOfficialIds()
        val templates = OfficialProviderRegistry.officialProfiles().filterIsInstance<ModelProviderProfile>().filter { it.id !in hidden }
        return templates + stored
    }

    fun getProfile(id: String): ModelProviderProfile? = listProfiles().firstOrNull { it.id == id }

    /** The profile chosen for editing, else the first listed; a blank one, not saved, when none is left. */
    @Synchronized
    fun getEditingProfile(): ModelProviderProfile {
        val profiles = listProfiles()
        val editingId = mmkv.decodeString(EDITING_KEY)
        return profiles.firstOrNull { it.id == editingId } ?: profiles.firstOrNull()
            ?: ModelProviderProfile(id = "", name = "")
    }

    fun getEditingProfileId(): String = getEditingProfile().id

    @Synchronized
    fun setEditingProfileId(id: String): ModelProviderProfile {
        val profile = getProfile(id) ?: throw IllegalArgumentException("provider profile not found")
        mmkv.encode(EDITING_KEY, profile.id)
        return profile
    }

    fun getConfig(): ModelProviderConfig = getEditingProfile().let {
        ModelProviderConfig(
            id = it.id,
            name = it.name,
            baseUrl = it.baseUrl,
            apiKey = it.apiKey,
            customHeaders = it.customHeaders,
            source = if (it.isConfigured()) "custom" else "none",
            providerType = it.sourceType,
            readOnly = it.readOnly,
            ready = it.ready,
            statusText = it.statusText,
            wireApi = it.wireApi,
        )
    }

    /**
     * Saves a profile (a new one when id is null) and makes it the one being edited. Each save
     * raises its revision. A blank base URL is kept (the profile stays unconfigured); any other
     * one must be an http(s) URL.
     */
    @Synchronized
    fun saveProfile(
        id: String?,
        name: String,
        baseUrl: String,
        apiKey: String,
        sourceType: String,
        protocolType: String,
        wireApi: String,
        customHeaders: Map<String, String>,
    ): ModelProviderProfile {
        val profileId = id?.trim()?.takeIf { it.isNotEmpty() } ?: ("custom-" + UUID.randomUUID())
        val normalizedBaseUrl = if (baseUrl.isBlank()) "" else normalizeBaseUrl(baseUrl)
            ?: throw IllegalArgumentException("invalid provider base URL")
        val stored = readStored()
        val previous = stored.firstOrNull { it.id == profileId }
        val entry = StoredModelProviderProfile(
            id = profileId,
            name = name.trim().ifEmpty { previous?.name ?: profileId },
            baseUrl = normalizedBaseUrl,
            sourceType = sourceType.ifBlank { "custom" },
            protocolType = protocolType.ifBlank { "openai_compatible" },
            wireApi = OpenAiWireApi.normalize(wireApi),
            readOnly = previous?.readOnly,
            ready = previous?.ready,
            statusText = previous?.statusText,
            revision = (previous?.revision ?: 0L) + 1,
        )
        secretStore?.writeProfile(
            profileId,
            ModelProviderSecrets(apiKey.trim(), ProviderCustomHeaderUtils.sanitizeCustomHeaders(customHeaders)),
        )
        mmkv.encode(PROFILES_KEY, gson.toJson(stored.filterNot { it.id == profileId } + entry))
        mmkv.encode(EDITING_KEY, profileId)
        return entry.toProfile()
    }

    /** Deletes a profile (an official template stays hidden) and returns the profiles left. */
    @Synchronized
    fun deleteProfile(id: String): List<ModelProviderProfile> {
        if (getProfile(id) == null) throw IllegalArgumentException("provider profile not found")
        mmkv.encode(PROFILES_KEY, gson.toJson(readStored().filterNot { it.id == id }))
        if (OfficialProviderRegistry.findByProfileId(id) != null) {
            mmkv.encode(DELETED_OFFICIAL_KEY, gson.toJson((deletedOfficialIds() + id).distinct()))
        }
        secretStore?.deleteProfile(id)
        mmkv.removeValueForKey(MODELS_KEY_PREFIX + id)
        if (mmkv.decodeString(EDITING_KEY) == id) mmkv.removeValueForKey(EDITING_KEY)
        return listProfiles()
    }

    /** Clears the edited profile's endpoint, key and headers; its name and kind stay. */
    @Synchronized
    fun clearConfig() {
        val editing = getEditingProfile()
        if (editing.id.isEmpty()) return
        saveProfile(editing.id, editing.name, "", "", editing.sourceType, editing.protocolType, editing.wireApi, emptyMap())
    }

    /**
     * The canonical form of a provider base URL: trimmed, without a trailing "#" or slashes, and
     * http(s) with a host; anything else gives null.
     */
    @JvmStatic
    fun normalizeBaseUrl(raw: String): String? {
        val trimmed = raw.trim().removeSuffix("#").trim().trimEnd('/')
        val url = trimmed.toHttpUrlOrNull() ?: return null
        if (url.host.isEmpty()) return null
        return url.toString().trimEnd('/')
    }

    fun sameCanonicalEndpoint(first: String?, second: String?): Boolean {
        val a = normalizeBaseUrl(first.orEmpty()) ?: return false
        val b = normalizeBaseUrl(second.orEmpty()) ?: return false
        return a.equals(b, ignoreCase = true)
    }

    /** Keeps the models last listed for the profile. */
    fun rememberModels(context: Context, profile: ModelProviderProfile, models: List<ProviderModelOption>) {
        mmkv.encode(MODELS_KEY_PREFIX + profile.id, gson.toJson(models))
    }

    /** The models the endpoint offers (retired ones dropped) with their capabilities normalised. */
    fun resolveModelCapabilities(
        context: Context,
        profile: ModelProviderProfile,
        models: List<ProviderModelOption>,
    ): List<ProviderModelOption> =
        models.filter { CaiyaiModelCatalog.isAvailable(profile.baseUrl, it.id) }.map(ProviderModelCapabilities::normalize)
}
