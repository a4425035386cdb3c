package dev.elmetro.nexorateams.paper.gui;

import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Locale;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns a gui-heads.yml texture into a skin URL on the Minecraft texture server. The texture is
 * either the Base64 texture value (JSON with textures.SKIN.url) or that URL itself.
 */
final class TextureValueValidator {
    private static final Pattern TEXTURE_URL =
            Pattern.compile("https?://textures\\.minecraft\\.net/texture/([0-9a-f]{1,64})", Pattern.CASE_INSENSITIVE);

    private TextureValueValidator() {}

    /**
     * Null, blank and invalid input give empty; nothing is thrown. Equal textures give the same
     * http URL with a lower-case hash, so they share one cached template.
     */
    static Optional<URL> textureUrl(String texture) {
        if (texture == null || texture.isBlank()) return Optional.empty();
        String value = texture.strip();
        try {
            Optional<URL> direct = canonical(value);
            if (direct.isPresent()) return direct;
            String json = new String(Base64.getDecoder().decode(value), StandardCharsets.UTF_8);
            Optional<String> url = skinUrl(json);
            return url.isPresent() ? canonical(url.get()) : Optional.empty();
        } catch (IllegalArgumentException | JsonParseException | MalformedURLException error) {
            return Optional.empty();
        }
    }

    private static Optional<URL> canonical(String url) throws MalformedURLException {
        Matcher matcher = TEXTURE_URL.matcher(url);
        if (!matcher.matches()) return Optional.empty();
        String hash = matcher.group(1).toLowerCase(Locale.ROOT);
        return Optional.of(URI.create("http://textures.minecraft.net/texture/" + hash).toURL());
    }

    /** The text at textures.SKIN.url of the texture JSON, if there is one. */
    private static Optional<String> skinUrl(String json) {
        JsonElement element = JsonParser.parseString(json);
        for (String name : new String[] {"textures", "SKIN", "url"}) {
            if (!element.isJsonObject()) return Optional.empty();
            element = element.getAsJsonObject().get(name);
            if (element == null) return Optional.empty();
        }
        return element.isJsonPrimitive() ? Optional.of(element.getAsString()) : Optional.empty();
    }
}
