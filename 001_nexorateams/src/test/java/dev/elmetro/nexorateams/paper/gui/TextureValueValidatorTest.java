/*
 * Tests that TextureValueValidator.textureUrl turns a texture setting into one canonical skin URL,
 * or into an empty Optional when it cannot. Inputs are either Base64 JSON with a textures.SKIN.url
 * entry or a direct URL. Both tests loop over their inputs and pass each input as the assertion
 * message, so a failure names its case. The base64 helper builds the encoded inputs from JSON
 * text.
 */
package dev.elmetro.nexorateams.paper.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

import org.junit.jupiter.api.Test;

class TextureValueValidatorTest {
    private static final String HASH = "9c3f0d4b2a1e8f7c6b5a4d3e2f1a0b9c8d7e6f5a4b3c2d1e0f9a8b7c6d5e4f3a";
    private static final String CANONICAL = "http://textures.minecraft.net/texture/" + HASH;

    @Test
    void acceptsTextureValuesAndDirectUrlsInOneCanonicalForm() {
        // The JSON also holds a CAPE with a foreign URL, escaped slashes, https, an upper-case
        // hash, skin metadata and a flags array. The expected result is still the lower-case http
        // form, so the scheme and hash case are normalised and only SKIN counts.
        String json = "{\"timestamp\":1,\"textures\":{\"CAPE\":{\"url\":\"http://example.org/x\"},"
                + "\"SKIN\":{\"url\":\"https:\\/\\/textures.minecraft.net\\/texture\\/" + HASH.toUpperCase() + "\","
                + "\"metadata\":{\"model\":\"slim\"}}},\"flags\":[true,null]}";
        // The second case is padded with spaces and a newline; the fourth differs from the
        // canonical URL only in the case of scheme, host and hash.
        for (String texture : new String[]{
                base64(json),
                "  " + base64("{ \"textures\" : { \"SKIN\" : { \"url\" : \"" + CANONICAL + "\" } } }") + "\n",
                CANONICAL,
                "HTTPS://Textures.Minecraft.net/texture/" + HASH.toUpperCase()}) {
            assertEquals(CANONICAL, TextureValueValidator.textureUrl(texture).orElseThrow().toExternalForm(), texture);
        }
    }

    @Test
    void rejectsMissingForeignAndMalformedTextures() {
        // The rejected inputs are null and blank text, look-alike hosts, another scheme, a port, a
        // query, a path escape, a non-hex hash, a bare hash, non-Base64 text, JSON with only a
        // CAPE, a SKIN on a foreign host, truncated JSON and a top-level array.
        for (String texture : Arrays.asList(null, "", "   ",
                "http://textures.minecraft.net.example.org/texture/" + HASH,
                "http://example.org/texture/" + HASH,
                "ftp://textures.minecraft.net/texture/" + HASH,
                "http://textures.minecraft.net:8080/texture/" + HASH,
                CANONICAL + "?size=64",
                CANONICAL + "/../other",
                "http://textures.minecraft.net/texture/not-hex",
                HASH,
                "not base64 !",
                base64("{\"textures\":{\"CAPE\":{\"url\":\"" + CANONICAL + "\"}}}"),
                base64("{\"textures\":{\"SKIN\":{\"url\":\"http://example.org/texture/" + HASH + "\"}}}"),
                base64("{\"textures\":{\"SKIN\":{\"url\":\"" + CANONICAL),
                base64("[\"" + CANONICAL + "\"]"))) {
            assertTrue(TextureValueValidator.textureUrl(texture).isEmpty(), String.valueOf(texture));
        }
    }

    /**
     * Uses the standard Base64 alphabet with padding over UTF-8 bytes.
     */
    private static String base64(String json) {
        return Base64.getEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8));
    }
}
