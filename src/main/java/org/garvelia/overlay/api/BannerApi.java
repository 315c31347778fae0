/*
 * Fetches banner data over HTTP with a shared OkHttp client and maps the JSON to Banner objects
 * with Jackson. Both public calls build a URL under BASE_URL and go through get, which returns the
 * body text or throws IOException carrying the status code. The calls block until the response has
 * been read.
 */
package org.garvelia.overlay.api;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.List;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/** Reads banners from the banner directory. online-only. */
public class BannerApi {

    /** The directory's base address; a run or test points it elsewhere. */
    public static String BASE_URL = "https://api.bannergress.com";

    /**
     * One client is reused for every call, so its connection and thread pools are shared.
     */
    private static final OkHttpClient client = new OkHttpClient.Builder().build();
    private static final ObjectMapper objectMapper =
            new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    /** the banners that hold the mission with the given id. */
    public static List<Banner> findBanners(String missionId) throws IOException {
        // With mission id "m1" this asks for /banners?mission=m1 under the base; the builder
        // percent-encodes the query value.
        HttpUrl url = HttpUrl.get(BASE_URL).newBuilder()
                .addPathSegment("banners")
                .addQueryParameter("mission", missionId)
                .build();
        return objectMapper.readValue(get(url), new TypeReference<List<Banner>>() {});
    }

    /** one banner with its missions and steps. */
    public static Banner getBanner(String id) throws IOException {
        // addPathSegment encodes the id, so a '/' inside it stays within one path segment.
        HttpUrl url = HttpUrl.get(BASE_URL).newBuilder()
                .addPathSegment("banners")
                .addPathSegment(id)
                .build();
        return objectMapper.readValue(get(url), Banner.class);
    }

    private static String get(HttpUrl url) throws IOException {
        Request request = new Request.Builder().url(url).build();
        try (Response response = client.newCall(request).execute()) {
            ResponseBody body = response.body();
            // A non-2xx status and a missing body both end as IOException("HTTP " + code), for
            // example "HTTP 404".
            if (!response.isSuccessful() || body == null) {
                throw new IOException("HTTP " + response.code());
            }
            // body.string() reads the whole body before try-with-resources closes the response.
            return body.string();
        }
    }
}
