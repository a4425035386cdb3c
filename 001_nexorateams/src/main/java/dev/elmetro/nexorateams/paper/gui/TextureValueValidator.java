package dev.elmetro.nexorateams.paper.gui;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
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
            Object root = new JsonReader(json).document();
            Object url = member(member(member(root, "textures"), "SKIN"), "url");
            return url instanceof String text ? canonical(text) : Optional.empty();
        } catch (IllegalArgumentException | MalformedURLException error) {
            return Optional.empty();
        }
    }

    private static Optional<URL> canonical(String url) throws MalformedURLException {
        Matcher matcher = TEXTURE_URL.matcher(url);
        if (!matcher.matches()) return Optional.empty();
        String hash = matcher.group(1).toLowerCase(Locale.ROOT);
        return Optional.of(URI.create("http://textures.minecraft.net/texture/" + hash).toURL());
    }

    private static Object member(Object object, String name) {
        return object instanceof Map<?, ?> map ? map.get(name) : null;
    }

    /** Minimal JSON reader: objects become maps, arrays lists, strings strings; other values are skipped. */
    private static final class JsonReader {
        private final String text;
        private int position;

        private JsonReader(String text) { this.text = text; }

        Object document() {
            Object value = value();
            skipWhitespace();
            if (position != text.length()) throw new IllegalArgumentException("Trailing JSON content");
            return value;
        }

        private Object value() {
            skipWhitespace();
            char next = peek();
            if (next == '{') return object();
            if (next == '[') return array();
            if (next == '"') return string();
            // Numbers, true, false and null are consumed but their value is not needed.
            int start = position;
            while (position < text.length() && "{}[],:\" \t\r\n".indexOf(text.charAt(position)) < 0) position++;
            if (position == start) throw new IllegalArgumentException("JSON value expected");
            return null;
        }

        private Map<String, Object> object() {
            Map<String, Object> members = new LinkedHashMap<>();
            expect('{');
            skipWhitespace();
            if (peek() == '}') { position++; return members; }
            do {
                skipWhitespace();
                String name = string();
                skipWhitespace();
                expect(':');
                members.put(name, value());
                skipWhitespace();
            } while (consume(','));
            expect('}');
            return members;
        }

        private List<Object> array() {
            List<Object> elements = new ArrayList<>();
            expect('[');
            skipWhitespace();
            if (peek() == ']') { position++; return elements; }
            do {
                elements.add(value());
                skipWhitespace();
            } while (consume(','));
            expect(']');
            return elements;
        }

        private String string() {
            expect('"');
            StringBuilder out = new StringBuilder();
            while (true) {
                char next = peek();
                position++;
                if (next == '"') return out.toString();
                if (next != '\\') { out.append(next); continue; }
                char escape = peek();
                position++;
                switch (escape) {
                    case '"', '\\', '/' -> out.append(escape);
                    case 'b' -> out.append('\b');
                    case 'f' -> out.append('\f');
                    case 'n' -> out.append('\n');
                    case 'r' -> out.append('\r');
                    case 't' -> out.append('\t');
                    case 'u' -> {
                        if (position + 4 > text.length()) throw new IllegalArgumentException("Short JSON escape");
                        out.append((char) Integer.parseInt(text.substring(position, position + 4), 16));
                        position += 4;
                    }
                    default -> throw new IllegalArgumentException("Invalid JSON escape");
                }
            }
        }

        private void skipWhitespace() {
            while (position < text.length() && " \t\r\n".indexOf(text.charAt(position)) >= 0) position++;
        }

        private char peek() {
            if (position >= text.length()) throw new IllegalArgumentException("Unexpected end of JSON");
            return text.charAt(position);
        }

        private boolean consume(char expected) {
            if (position < text.length() && text.charAt(position) == expected) {
                position++;
                return true;
            }
            return false;
        }

        private void expect(char expected) {
            if (!consume(expected)) throw new IllegalArgumentException("'" + expected + "' expected in JSON");
        }
    }
}
