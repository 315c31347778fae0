/*
 * Fetches a passphrase plan over HTTP as JSON, turns its items into a route of missions, and posts
 * completion updates back to the same plan URL. getPlanRoute builds on getPlan and pulls each
 * referenced banner through BannerApi, while markDone sends a one-operation POST. All calls share
 * one static HTTP client and one JSON mapper, and every URL comes from planUrl.
 */
package org.garvelia.overlay.api;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import lombok.SneakyThrows;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * reads and updates passphrase plans through the GarveLia API.
 * online-only.
 */
public class PlanApi {

    private static final OkHttpClient client = new OkHttpClient.Builder().build();
    /**
     * Fields in the JSON that Plan or PlanItem lack are ignored rather than failing the read.
     */
    private static final ObjectMapper objectMapper =
            new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    /** loads the plan with the given id from the given site. */
    @SneakyThrows
    public static Plan getPlan(String backendUrl, String passId) {
        Request request = new Request.Builder()
                .url(planUrl(backendUrl, passId))
                .build();
        try (Response response = client.newCall(request).execute()) {
            ResponseBody body = response.body();
            // Any non-2xx status or a missing body becomes an IOException, with a separate message
            // for 404; @SneakyThrows lets it escape without a throws clause.
            if (response.code() < 200 || response.code() >= 300 || body == null) {
                throw new IOException(response.code() == 404
                        ? "This plan doesn't exist"
                        : "Couldn't load the plan");
            }
            return objectMapper.readValue(body.string(), Plan.class);
        }
    }

    /**
     * loads a plan and resolves its items into a playable route. done items
     * are skipped unless every item of the plan is done.
     */
    @SneakyThrows
    public static Banner getPlanRoute(String backendUrl, String passId) {
        Plan plan = getPlan(backendUrl, passId);
        // allMatch is true for an empty item list, so an empty plan reaches the isEmpty check
        // below and throws.
        boolean didPass = plan.items.stream().allMatch(item -> item.done);

        Map<String, Banner> banners = new HashMap<>();
        TreeMap<Integer, Mission> ordered = new TreeMap<>();
        for (PlanItem item : plan.items) {
            if (item.done && !didPass) continue;
            // Each banner is fetched at most once per call, so items sharing a bannerId reuse the
            // cached one.
            Banner banner = banners.get(item.bannerId);
            if (banner == null) {
                banner = BannerApi.getBanner(item.bannerId);
                banners.put(item.bannerId, banner);
            }
            // Only the first mission with a matching id is taken; an item whose missionId matches
            // none adds nothing and is skipped silently.
            for (Mission mission : banner.missions.values()) {
                if (mission.id.equals(item.missionId)) {
                    // Keys are 0, 1, 2… in plan order, e.g. items A(done), B, C with didPass false
                    // give {0:B, 1:C}, and the TreeMap keeps that order.
                    ordered.put(ordered.size(), mission);
                    break;
                }
            }
        }
        if (ordered.isEmpty()) {
            throw new IOException("This plan has no missions yet");
        }
        // The route carries the plan id and site so later markDone calls can address this plan.
        Banner route = new Banner();
        route.title = plan.title;
        route.missions = ordered;
        route.planId = passId;
        route.planSite = backendUrl;
        return route;
    }

    /** marks a mission as done in the plan, best effort. */
    public static void markDone(String backendUrl, String passId, String missionId)
            throws IOException {
        // The posted body is {"ops":[{"op":"done","missionId":…,"done":true}]}.
        Map<String, Object> operation = new HashMap<>();
        operation.put("op", "done");
        operation.put("missionId", missionId);
        operation.put("done", true);
        List<Map<String, Object>> ops = new ArrayList<>();
        ops.add(operation);
        Map<String, Object> body = new HashMap<>();
        body.put("ops", ops);
        String json = objectMapper.writeValueAsString(body);
        // JSON already declares charset=utf-8, so the else branch runs and charset stays UTF-8.
        MediaType mediaType = JSON;
        Charset charset = StandardCharsets.UTF_8;
        // The charset declared on the media type wins; otherwise the body is encoded with the
        // default charset, UTF-8.
        if (mediaType != null) {
            Charset declared = mediaType.charset(null);
            if (declared == null) {
                // no charset declared: append utf-8 and parse the type again
                try {
                    mediaType = MediaType.get(mediaType + "; charset=utf-8");
                } catch (IllegalArgumentException e) {
                    mediaType = null;
                }
            } else {
                charset = declared;
            }
        }
        // The JSON is encoded to bytes here, so the byte-array create call below sends them
        // unchanged.
        byte[] bytes = json.getBytes(charset);
        Request request = new Request.Builder()
                .url(planUrl(backendUrl, passId))
                .method("POST", RequestBody.create(bytes, mediaType))
                .build();
        try (Response ignored = client.newCall(request).execute()) {
            // the response status is not checked
        }
    }

    private static String planUrl(String backendUrl, String passId) {
        // passId is appended as given, with no URL encoding.
        return backendUrl + "/_garvelia/passphrases/v1/plans/" + passId;
    }

    public static class Plan {
        public String id;
        public String title;
        /**
         * Defaults to an empty list so plans without items still stream and loop safely.
         */
        public List<PlanItem> items = new ArrayList<>();
    }

    public static class PlanItem {
        public String bannerId;
        public boolean done;
        public String missionId;
    }
}
