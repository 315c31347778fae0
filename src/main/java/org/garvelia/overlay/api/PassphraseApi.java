/*
 * Fetches a banner's passphrase answers as JSON and maps them with Jackson onto BannerAnswers and
 * its Answer entries. fetchJson builds the address with url, runs the request on the shared client
 * and returns the body text. parse then turns that text into objects. Both the client and the
 * mapper are created once, in the static block, and reused for every call.
 */
package org.garvelia.overlay.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Client for the passphrase answers of banners.
 */
public class PassphraseApi {

	/** Base URL of the site. */
	public static String SITE = "https://overlay-site.example";

	private static final OkHttpClient client;

	private static final ObjectMapper objectMapper;

	static {
		OkHttpClient.Builder builder = new OkHttpClient.Builder();
		builder.callTimeout(20L, TimeUnit.SECONDS);
		client = builder.build();
		// Unknown fields are ignored for the whole mapper, not just for the annotated classes.
		objectMapper = new ObjectMapper()
				.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
	}

	/** Unknown fields are ignored. */
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class BannerAnswers {
		public String bannerId;
		/**
		 * This default covers a missing field; an explicit JSON null is handled in parse.
		 */
		public List<Answer> answers = new ArrayList<>();
		public String blocked;
	}

	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class Answer {
		public String missionId;
		public String status;
		public String kind;
		public int confirms;
		public int wrongs;
		/**
		 * These are boxed so that absent values stay null, whereas confirms and wrongs default to
		 * 0.
		 */
		public Integer stepIndex;
		public Integer missionIndex;
		public String poiId;
		public String answer;
	}

	/** Fetches the JSON for the given name; fails on any unsuccessful response. */
	public static String fetchJson(String passphrase) throws IOException {
		Request.Builder requestBuilder = new Request.Builder();
		HttpUrl URLfieldTrip = url(passphrase);
		requestBuilder.url(URLfieldTrip);
		Request request = requestBuilder.build();
		try (Response response = client.newCall(request).execute()) {
			ResponseBody body = response.body();
			// A missing body counts as a failure even with a success code, and try-with-resources
			// closes the response on every path.
			if (!response.isSuccessful() || body == null) {
				throw new IOException("HTTP " + response.code());
			}
			return body.string();
		}
	}

	/** Parses the JSON from {@link #fetchJson(String)} into an object. */
	public static BannerAnswers parse(String json) throws IOException {
		BannerAnswers answers = objectMapper.readValue(json, BannerAnswers.class);
		// An explicit "answers": null overrides the field default, so it is replaced here to keep
		// the list non-null for callers.
		if (answers.answers == null) {
			answers.answers = new ArrayList<>();
		}
		return answers;
	}

	/** The full URL of the JSON for the given name. */
	public static HttpUrl url(String passphrase) {
		HttpUrl base = HttpUrl.parse(SITE);
		Objects.requireNonNull(base);
		HttpUrl.Builder builder = base.newBuilder();
		// One path segment per '/': _garvelia, passphrases, v1 and banners.
		builder.addPathSegments("_garvelia/passphrases/v1/banners");
		// The passphrase follows the fixed path, giving
		// SITE/_garvelia/passphrases/v1/banners/<passphrase>.
		builder.addPathSegment(passphrase);
		return builder.build();
	}
}
