package cn.com.cyvera.bot.agent.tool.handlers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import kotlin.jvm.functions.Function1;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * HTTP client for the fixed meme endpoint. Its resolver refuses any host that resolves to a
 * non-public address.
 */
public final class StickerSearchClient {
    public static final StickerSearchClient$Companion Companion = new StickerSearchClient$Companion();
    /** The public meme endpoint; the "sticker_search_url" setting may name another (a stand-in). */
    public static final String OFFICIAL_ENDPOINT = "https://xiaoapi.cn/v1/meme.php";
    private static final long MAX_IMAGE_BYTES = 5L * 1024 * 1024;
    public final OkHttpClient client;
    public final HttpUrl endpoint;
    public final Function1 allowedImage;

    public StickerSearchClient() {
        this(OFFICIAL_ENDPOINT);
    }

    public StickerSearchClient(String endpointUrl) {
        // Failed connections are not retried, and 3xx responses are returned as they are rather
        // than followed. Each call therefore reaches only the URL it was given. The resolver only
        // accepts public addresses.
        this.client = new OkHttpClient.Builder()
                .connectTimeout(5L, TimeUnit.SECONDS)
                .readTimeout(6L, TimeUnit.SECONDS)
                .callTimeout(8L, TimeUnit.SECONDS)
                .retryOnConnectionFailure(false)
                .followRedirects(false)
                .followSslRedirects(false)
                .dns(new StickerSearchClient$Companion$publicClient$1(0))
                .build();
        this.endpoint = HttpUrl.get(endpointUrl);
        // Reference to the companion's isAllowedStickerImage, a check that takes an HttpUrl and
        // returns a boolean.
        this.allowedImage = url -> StickerSearchClient$Companion.isAllowedStickerImage((HttpUrl) url);
    }

    /** A GET of the URL: the response body, when the status is 2xx and the body at most maxBytes. */
    public final byte[] fetch(HttpUrl httpUrl, long maxBytes) throws IOException {
        Request request = new Request.Builder().url(httpUrl).get().build();
        try (Response response = client.newCall(request).execute()) {
            ResponseBody body = response.body();
            if (!response.isSuccessful() || body == null) {
                throw new IOException("HTTP " + response.code() + " from " + httpUrl.host());
            }
            if (body.contentLength() > maxBytes) {
                throw new IOException("Response too large");
            }
            byte[] bytes = body.source().readByteArray();
            if (bytes.length > maxBytes) {
                throw new IOException("Response too large");
            }
            return bytes;
        }
    }

    /**
     * Searches the endpoint for the keyword and downloads the first image it lists that is allowed
     * (a public https image, or one on the endpoint's own host), is a real image and has the format
     * asked for: "static" (png, jpg, webp), "gif", or "auto" (either).
     */
    public final StickerSearchClient$Image search(String keyword, String format) throws IOException {
        if (keyword.trim().isEmpty() || keyword.length() > 24) {
            throw new IllegalArgumentException("keyword must be 1-24 characters");
        }
        HttpUrl url = endpoint.newBuilder().addQueryParameter("msg", keyword.trim()).build();
        String json = new String(fetch(url, 256L * 1024), java.nio.charset.StandardCharsets.UTF_8);
        List<String> candidates = new ArrayList<>();
        try {
            collectUrls(new JSONTokener(json).nextValue(), candidates);
        } catch (org.json.JSONException e) {
            throw new IOException("Sticker search answer is not JSON", e);
        }
        for (String candidate : candidates) {
            HttpUrl imageUrl = HttpUrl.parse(candidate);
            if (imageUrl == null) continue;
            boolean sameHost = imageUrl.host().equals(endpoint.host()) && imageUrl.port() == endpoint.port();
            if (!sameHost && !(Boolean) allowedImage.invoke(imageUrl)) continue;
            byte[] bytes;
            try {
                bytes = fetch(imageUrl, MAX_IMAGE_BYTES);
            } catch (IOException e) {
                continue;
            }
            String extension = StickerSearchClient$Companion.imageExtension(bytes);
            if (extension == null) continue;
            boolean gif = extension.equals("gif");
            if (("gif".equals(format) && !gif) || ("static".equals(format) && gif)) continue;
            return new StickerSearchClient$Image(bytes, extension, imageUrl.toString());
        }
        throw new IOException("No sticker found for " + keyword);
    }

    /** The http(s) URL strings anywhere in the answer, in document order. */
    private static void collectUrls(Object value, List<String> urls) {
        if (value instanceof String) {
            String text = ((String) value).trim();
            if (text.startsWith("http://") || text.startsWith("https://")) urls.add(text);
        } else if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            for (int i = 0; i < array.length(); i++) collectUrls(array.opt(i), urls);
        } else if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) collectUrls(object.opt(keys.next()), urls);
        }
    }
}
