/*
 * Turns a stored JSON string into a ChatGptRegistration and reports whether it should be stored
 * again in the current format. Input may use either the older one-letter keys or the full field
 * names, never a mix. The static key sets drive the checks. decode validates structure, types and
 * ranges on the raw JSON before Gson binds it, then checks how the bound fields relate to each
 * other. Any failure surfaces as ChatGptOAuthException with code secure_storage_invalid_format.
 */
package cn.com.cyvera.baselib.llm.chatgpt;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kotlin.text.CharsKt;
import kotlin.text.StringsKt;

public abstract class ChatGptRegistrationCodec {
    public static final Gson gson = new Gson();
    // Short keys of the older storage format mapped to the current field names.
    public static final LinkedHashMap<String, String> legacyFields = kotlin.collections.MapsKt.linkedMapOf(
            new kotlin.Pair("a", "clientId"),
            new kotlin.Pair("b", "subject"),
            new kotlin.Pair("c", "email"),
            new kotlin.Pair("d", "accessToken"),
            new kotlin.Pair("e", "refreshToken"),
            new kotlin.Pair("f", "idToken"),
            new kotlin.Pair("g", "loginNonce"),
            new kotlin.Pair("h", "expiresAtSeconds"),
            new kotlin.Pair("i", "earliestRefreshAtSeconds"),
            new kotlin.Pair("j", "scopes"),
            new kotlin.Pair("k", "accountRevision")
    );
    /**
     * Built from the values of legacyFields, so adding one pair there both maps a short key and
     * admits the full name in current-format input.
     */
    public static final Set<String> canonicalFields = kotlin.collections.CollectionsKt.toSet(legacyFields.values());
    /**
     * These keys must be present and hold whole numbers from 0 up to Long.MAX_VALUE.
     */
    public static final Set<String> numericFields = kotlin.collections.SetsKt.setOf(
            "expiresAtSeconds",
            "earliestRefreshAtSeconds",
            "accountRevision"
    );
    /**
     * These keys may be absent, JSON null or a string; clientId is left out because it is required
     * and checked on its own.
     */
    public static final Set<String> optionalStrings = kotlin.collections.SetsKt.setOf(
            "subject",
            "email",
            "accessToken",
            "refreshToken",
            "idToken",
            "loginNonce"
    );

    /**
     * needsRewrite is true exactly when the input used the one-letter keys.
     */
    public static final class Decoded {
        public final ChatGptRegistration registration;
        public final boolean needsRewrite;

        public Decoded(ChatGptRegistration registration, boolean needsRewrite) {
            this.registration = registration;
            this.needsRewrite = needsRewrite;
        }

        @Override
        public final boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof Decoded)) {
                return false;
            }
            Decoded that = (Decoded) obj;
            return this.registration.equals(that.registration)
                    && this.needsRewrite == that.needsRewrite;
        }

        @Override
        public final int hashCode() {
            return (this.registration.hashCode() * 31)
                    + Boolean.hashCode(this.needsRewrite);
        }

        @Override
        public final String toString() {
            return "Decoded(registration=" + this.registration
                    + ", needsRewrite=" + this.needsRewrite + ")";
        }
    }

    public static Decoded decode(String raw) {
        try {
            // Caps input at 256 * 1024 = 262144 characters before any parsing work.
            if (raw.length() > 256 * 1024) {
                throw new IllegalArgumentException("Failed requirement.");
            }
            // A root that is not an object, such as [] or null, makes getAsJsonObject throw, which
            // the catch turns into the format error.
            JsonObject root = JsonParser.parseString(raw).getAsJsonObject();
            java.util.ArrayList<String> keys = new java.util.ArrayList<>(root.keySet());
            // One short key marks the whole document as legacy, after which every key must be
            // short; {"a":"x","clientId":"y"} therefore fails. An empty object counts as current
            // format and fails later at clientId.
            boolean legacy = legacyFields.keySet().stream().anyMatch(keys::contains);
            if (legacy) {
                if (!keys.stream().allMatch(legacyFields::containsKey)) {
                    throw new IllegalArgumentException("Failed requirement.");
                }
                JsonObject canonical = new JsonObject();
                // Each short key maps to a distinct full name, so the rename cannot overwrite one
                // value with another.
                for (Map.Entry<String, com.google.gson.JsonElement> item : root.entrySet()) {
                    canonical.add(legacyFields.get(item.getKey()), item.getValue());
                }
                root = canonical;
            } else if (!keys.stream().allMatch(canonicalFields::contains)) {
                throw new IllegalArgumentException("Failed requirement.");
            }
            String clientId = ChatGptJson.string(root, "clientId");
            if (clientId != null) {
                // clientId must be non-blank, at most 512 characters, free of whitespace and not
                // the reserved dynamic_agent_client value.
                if (!(!kotlin.text.StringsKt.isBlank(clientId)
                        && clientId.length() <= 512
                        && !clientId.chars().anyMatch(c -> CharsKt.isWhitespace((char) c))
                        && !clientId.equals("dynamic_agent_client"))) {
                    throw new IllegalArgumentException("Failed requirement.");
                }
            } else {
                throw new IllegalArgumentException("Required value was null.");
            }
            // Types are checked before Gson binds, so a number given for email is rejected rather
            // than converted to a string.
            for (String field : optionalStrings) {
                com.google.gson.JsonElement value = root.get(field);
                if (value != null
                        && !(value instanceof JsonNull)
                        && !(value instanceof JsonPrimitive
                        && ((JsonPrimitive) value).isString())) {
                    throw new IllegalArgumentException("Failed requirement.");
                }
            }
            for (String field : numericFields) {
                com.google.gson.JsonElement value = root.get(field);
                if (value == null) {
                    throw new IllegalArgumentException("Required value was null.");
                }
                if (!(value instanceof JsonPrimitive
                        && ((JsonPrimitive) value).isNumber())) {
                    throw new IllegalArgumentException("Failed requirement.");
                }
                // Parsing the number's text as a long rejects fractions and exponents: 42 passes,
                // while 1.0, 1e3, -1 and anything beyond the long range fail.
                Long number = StringsKt.toLongOrNull(value.getAsString());
                if (number == null || number < 0L) {
                    throw new IllegalArgumentException("Failed requirement.");
                }
            }
            // scopes is required but may be an empty array; each entry must be a non-empty string
            // without whitespace.
            com.google.gson.JsonElement scopes = root.get("scopes");
            if (scopes == null) {
                throw new IllegalArgumentException("Required value was null.");
            }
            if (!(scopes instanceof JsonArray)) {
                throw new IllegalArgumentException("Failed requirement.");
            }
            for (JsonElement element : scopes.getAsJsonArray()) {
                if (!(element instanceof JsonPrimitive
                        && ((JsonPrimitive) element).isString()
                        && element.getAsString().length() > 0
                        && !element.getAsString().chars().anyMatch(c -> CharsKt.isWhitespace((char) c)))) {
                    throw new IllegalArgumentException("Failed requirement.");
                }
            }

            ChatGptRegistration registration = gson.fromJson(root, ChatGptRegistration.class);
            if (registration == null) {
                throw new IllegalArgumentException("Required value was null.");
            }
            // Arrays.asList accepts null entries, so absent tokens simply skip the check below.
            List<String> tokens = Arrays.asList(
                    registration.getAccessToken(),
                    registration.getRefreshToken(),
                    registration.getIdToken(),
                    registration.getLoginNonce()
            );
            // A token that is present must be non-blank, at most 64 * 1024 = 65536 characters and
            // free of whitespace.
            if (tokens.stream().anyMatch(token -> token != null
                    && (kotlin.text.StringsKt.isBlank(token)
                    || token.length() > 64 * 1024
                    || token.chars().anyMatch(c -> CharsKt.isWhitespace((char) c))))) {
                throw new IllegalArgumentException("Failed requirement.");
            }
            // Two states are accepted. Signed in: an access token requires a non-blank subject, an
            // id token, a login nonce and an expiry above 0, while the refresh token may be
            // absent. Signed out: no access, refresh or id token and no nonce, both time fields 0
            // and no scopes. subject, email and accountRevision are unconstrained in this state.
            if (registration.getAccessToken() != null) {
                String subject = registration.getSubject();
                if (!(subject != null
                        && !kotlin.text.StringsKt.isBlank(subject)
                        && registration.getIdToken() != null
                        && registration.getLoginNonce() != null
                        && registration.getExpiresAtSeconds() > 0)) {
                    throw new IllegalArgumentException("Failed requirement.");
                }
            } else if (!(registration.getRefreshToken() == null
                    && registration.getIdToken() == null
                    && registration.getLoginNonce() == null
                    && registration.getExpiresAtSeconds() == 0L
                    && registration.getEarliestRefreshAtSeconds() == 0L
                    && registration.getScopes().isEmpty())) {
                throw new IllegalArgumentException("Failed requirement.");
            }
            return new Decoded(registration, legacy);
        } catch (Exception e) {
            throw new ChatGptOAuthException("secure_storage_invalid_format",
                    "Stored ChatGPT credentials have an unsupported or invalid format. Existing data was preserved.");
        }
    }
}
