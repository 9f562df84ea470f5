/*
 * Turns GitLab's JSON list of releases into Release values. It keeps only published, plain release
 * numbers whose asset links hold a jar named after the tag, on the listing's own scheme, host and
 * port. Small helpers read missing or non-primitive fields as "" or false, and any JSON shape
 * error becomes one IOException.
 */
package dev.ixnorio.backpacks.update;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A published release that carries the plugin's jar on the same server as the listing.
 *
 * @param version  GitLab's tag_name, without a leading "v"
 * @param download GitLab's link that points to the plugin's jar in that release
 * @param page     the release's page, or "" when there is none
 */
public record Release(String version, URI download, String page) {

    /**
     * The asset looked for is this prefix, then the tag, then ".jar", so tag v4.1.0 needs an asset
     * whose name ends in 4.1.0.jar.
     */
    private static final String JAR_PREFIX = "BackPacksPlus-";

    /** The releases that GitLab sends, leaving out the ones that do not carry the plugin's jar. */
    static List<Release> parse(String body, URI gitlab) throws IOException {
        List<Release> releases = new ArrayList<>();
        try {
            for (JsonElement element : JsonParser.parseString(body).getAsJsonArray()) {
                JsonObject release = element.getAsJsonObject();
                // A missing tag_name reads as "", which isRelease refuses, so that release is
                // skipped.
                String tag = text(release.get("tag_name")).replaceFirst("^v", "");
                // Only plain release numbers that are already published.
                if (!VersionNumber.isRelease(tag) || flag(release.get("upcoming_release"))) continue;
                URI address = jar(release, JAR_PREFIX + tag + ".jar");
                // A jar link on another server, scheme or port skips only that release and does
                // not fail the whole list.
                if (address == null || !sameHost(address, gitlab)) continue;
                JsonObject links = release.getAsJsonObject("_links");
                releases.add(new Release(tag, address, links == null ? "" : text(links.get("self"))));
            }
        } catch (RuntimeException e) {
            // Gson throws runtime exceptions when the body is not an array of objects, and so does
            // URI.create on a malformed url; they are wrapped so that callers handle one checked
            // type.
            throw new IOException("GitLab did not answer with a list of releases", e);
        }
        return releases;
    }

    /** The url of a release's asset with that name, if there is a link to that asset. */
    private static URI jar(JsonObject release, String name) {
        JsonObject assets = release.getAsJsonObject("assets");
        JsonArray links = assets == null ? null : assets.getAsJsonArray("links");
        if (links == null) return null;
        for (JsonElement element : links) {
            JsonObject link = element.getAsJsonObject();
            // The first link with exactly that name wins, and links with other names are passed
            // over.
            if (name.equals(text(link.get("name")))) return URI.create(text(link.get("url")));
        }
        return null;
    }

    /** Whether two urls point at the same place: same scheme, same server, same port. */
    private static boolean sameHost(URI address, URI gitlab) {
        return Objects.equals(address.getScheme(), gitlab.getScheme())
                && Objects.equals(address.getHost(), gitlab.getHost())
                && address.getPort() == gitlab.getPort();
    }

    /** The string in that place, or "" when there is not one. */
    private static String text(JsonElement element) {
        return element != null && element.isJsonPrimitive() ? element.getAsString() : "";
    }

    /** Whether that place holds true, false when it is missing or not a primitive. */
    private static boolean flag(JsonElement element) {
        return element != null && element.isJsonPrimitive() && element.getAsBoolean();
    }
}
