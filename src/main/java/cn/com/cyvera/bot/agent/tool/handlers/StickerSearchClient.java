package cn.com.cyvera.bot.agent.tool.handlers;

import androidx.activity.result.ActivityResultLauncher;
import androidx.room.InvalidationTracker$implementation$1;

import cn.com.cyvera.baselib.http.OkHttpManager$enqueue$2$1;

import io.ktor.server.engine.ShutDownUrl$doShutdown$2;

import java.util.concurrent.TimeUnit;

import kotlin.jvm.functions.Function1;

import kotlinx.coroutines.CancellableContinuationImpl;

import okhttp3.HttpUrl;
import okhttp3.HttpUrl$Builder;
import okhttp3.OkHttpClient;
import okhttp3.OkHttpClient$Builder;
import okhttp3.Request;
import okhttp3.Request$Builder;
import okhttp3.internal.connection.RealCall;

import okio.PriorityQueue;

/**
 * HTTP client for the fixed meme endpoint. Its resolver refuses any host that resolves to a
 * non-public address.
 */
public final class StickerSearchClient {
    public static final StickerSearchClient$Companion Companion = new StickerSearchClient$Companion();
    public final OkHttpClient client;
    public final HttpUrl endpoint;
    public final Function1 allowedImage;

    public StickerSearchClient() {
        OkHttpClient$Builder builder = new OkHttpClient$Builder();
        builder.connectTimeout(5L);
        builder.readTimeout(6L, TimeUnit.SECONDS);
        builder.callTimeout(8L);
        // Failed connections are not retried, and 3xx responses are returned as they are rather
        // than followed. Each call therefore reaches only the URL it was given.
        builder.retryOnConnectionFailure = false;
        builder.followRedirects = false;
        builder.followSslRedirects = false;
        // Resolver that only accepts public addresses
        StickerSearchClient$Companion$publicClient$1 publicDns = new StickerSearchClient$Companion$publicClient$1(0);
        // Changing the resolver clears the route database, so routes learned under another
        // resolver are not reused.
        if (publicDns != builder.dns) {
            builder.routeDatabase = null;
        }
        builder.dns = publicDns;
        OkHttpClient okHttpClient = new OkHttpClient(builder);
        HttpUrl$Builder urlBuilder = new HttpUrl$Builder();
        urlBuilder.parse$okhttp(null, "https://xiaoapi.cn/v1/meme.php");
        HttpUrl httpUrl = urlBuilder.build();
        // Reference to the companion's isAllowedStickerImage, a check that takes an HttpUrl and
        // returns a boolean.
        InvalidationTracker$implementation$1 allowedImageReference = new InvalidationTracker$implementation$1(1, Companion,
                StickerSearchClient$Companion.class, "isAllowedStickerImage",
                "isAllowedStickerImage(Lokhttp3/HttpUrl;)Z", 0, 26);
        this.client = okHttpClient;
        this.endpoint = httpUrl;
        this.allowedImage = allowedImageReference;
    }

    /**
     * Suspends until the GET completes. The int is passed unchanged to the response callback.
     */
    public final Object fetch(HttpUrl httpUrl, int i, ShutDownUrl$doShutdown$2 continuation) {
        Request$Builder builder = new Request$Builder(0);
        // A null URL throws here, before any call is built.
        httpUrl.getClass();
        builder.url = httpUrl;
        builder.get_2();
        Request request = new Request(builder);
        CancellableContinuationImpl cancellableContinuationImpl = new CancellableContinuationImpl(1, ActivityResultLauncher.intercepted(continuation));
        cancellableContinuationImpl.initCancellability();
        RealCall realCall = new RealCall(this.client, request, false);
        // Registered before enqueue, so cancelling the coroutine at any point also cancels the
        // HTTP call.
        cancellableContinuationImpl.invokeOnCancellation(new OkHttpManager$enqueue$2$1(realCall, 2));
        realCall.enqueue(new PriorityQueue(i, 14, cancellableContinuationImpl));
        // Returns the suspension marker while the call is in flight, or the result if it has
        // already resumed.
        return cancellableContinuationImpl.getResult();
    }
}
