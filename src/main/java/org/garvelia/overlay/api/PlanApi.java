package org.garvelia.overlay.api;

import b4.g;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import k.s_2;

import l3.a_2;

import lombok.SneakyThrows;

import m3.n_2;
import m3.o_2;
import m3.p_2;
import m3.u_2;

import n3.c_2;

import q3.h_2;

import u3.d_2;

/**
 * reads and updates passphrase plans through the GarveLia API.
 * online-only.
 */
public class PlanApi {

    private static final p_2 client = new p_2(new o_2());
    private static final ObjectMapper objectMapper =
            new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    private static final n_2 JSON = d_2.x("application/json; charset=utf-8");

    /** loads the plan with the given id from the given site. */
    @SneakyThrows
    public static Plan getPlan(String backendUrl, String passId) {
        s_2 request = new g()
                .d(planUrl(backendUrl, passId))
                .a();
        try (m3.s_2 response = new h_2(client, request).c()) {
            u_2 body = response.l;
            // Any non-2xx status or a missing body fails; only 404 gets the "doesn't exist"
            // message.
            if (response.i < 200 || response.i >= 300 || body == null) {
                throw new IOException(response.i == 404
                        ? "This plan doesn't exist"
                        : "Couldn't load the plan");
            }
            // Unknown JSON fields are ignored by the mapper's configuration, so extra server
            // fields don't break parsing.
            return objectMapper.readValue(body.q(), Plan.class);
        }
    }

    /**
     * loads a plan and resolves its items into a playable route. done items
     * are skipped unless every item of the plan is done.
     */
    @SneakyThrows
    public static Banner getPlanRoute(String backendUrl, String passId) {
        Plan plan = getPlan(backendUrl, passId);
        // When every item is done the whole plan is replayed instead of yielding an empty route;
        // an empty item list also counts as passed and then fails below.
        boolean didPass = plan.items.stream().allMatch(item -> item.done);

        Map<String, Banner> banners = new HashMap<>();
        TreeMap<Integer, Mission> ordered = new TreeMap<>();
        for (PlanItem item : plan.items) {
            if (item.done && !didPass) continue;
            // Each banner is fetched once per call even when several items share it.
            Banner banner = banners.get(item.bannerId);
            if (banner == null) {
                banner = BannerApi.getBanner(item.bannerId);
                banners.put(item.bannerId, banner);
            }
            for (Mission mission : banner.missions.values()) {
                if (mission.id.equals(item.missionId)) {
                    // Keys are 0,1,2... in plan order, so the TreeMap keeps item order, not the
                    // banner's own mission order; an item whose mission id isn't found in its
                    // banner is dropped without leaving a gap.
                    ordered.put(ordered.size(), mission);
                    break;
                }
            }
        }
        // Thrown when no item resolved to a mission, e.g. all items were done except unresolvable
        // ones.
        if (ordered.isEmpty()) {
            throw new IOException("This plan has no missions yet");
        }
        Banner route = new Banner();
        route.title = plan.title;
        route.missions = ordered;
        // The plan id and site are kept on the route so progress can later be posted back with
        // markDone.
        route.planId = passId;
        route.planSite = backendUrl;
        return route;
    }

    /** marks a mission as done in the plan, best effort. */
    public static void markDone(String backendUrl, String passId, String missionId)
            throws IOException {
        Map<String, Object> operation = new HashMap<>();
        operation.put("op", "done");
        operation.put("missionId", missionId);
        operation.put("done", true);
        List<Map<String, Object>> ops = new ArrayList<>();
        ops.add(operation);
        Map<String, Object> body = new HashMap<>();
        body.put("ops", ops);
        String json = objectMapper.writeValueAsString(body);
        n_2 mediaType = JSON;
        Charset charset = a_2.a;
        // The charset declared on the media type wins; otherwise the body is encoded with the
        // default charset held in a_2.a.
        if (mediaType != null) {
            Charset declared = mediaType.a(null);
            if (declared == null) {
                // no charset declared: append utf-8 and parse the type again
                try {
                    mediaType = d_2.x(mediaType + "; charset=utf-8");
                } catch (IllegalArgumentException e) {
                    mediaType = null;
                }
            } else {
                charset = declared;
            }
        }
        byte[] bytes = json.getBytes(charset);
        c_2.b(bytes.length, 0, bytes.length);
        s_2 request = new g()
                .d(planUrl(backendUrl, passId))
                .c("POST", new c0.d_2(mediaType, bytes.length, bytes, 2))
                .a();
        // The response is opened only to be closed; errors surface only as IOException from the
        // call itself.
        try (m3.s_2 ignored = new h_2(client, request).c()) {
            // the response status is not checked
        }
    }

    private static String planUrl(String backendUrl, String passId) {
        // passId is appended as is, without URL encoding.
        return backendUrl + "/_garvelia/passphrases/v1/plans/" + passId;
    }

    public static class Plan {
        public String id;
        public String title;
        public List<PlanItem> items = new ArrayList<>();
    }

    public static class PlanItem {
        public String bannerId;
        public boolean done;
        public String missionId;
    }
}
