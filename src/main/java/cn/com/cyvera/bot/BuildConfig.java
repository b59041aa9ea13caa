package cn.com.cyvera.bot;

public final class BuildConfig {
    public static final String BASE_URL = "https://account.product.example";
}
