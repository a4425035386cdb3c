// Stand-in server: the player profile (id and skin) behind org.bukkit.profile.PlayerProfile and PlayerTextures.
package standin;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.Objects;
import java.util.UUID;

import org.bukkit.profile.PlayerProfile;
import org.bukkit.profile.PlayerTextures;

public final class StandInPlayerProfile implements PlayerProfile {
    private final UUID uniqueId;
    /** Kept as text: URL.equals would resolve host names. */
    private String skin;

    public StandInPlayerProfile(UUID uniqueId) {
        this.uniqueId = uniqueId;
    }

    @Override
    public PlayerTextures getTextures() {
        Textures textures = new Textures();
        textures.skin = skin;
        return textures;
    }

    @Override
    public void setTextures(PlayerTextures textures) {
        URL url = textures == null ? null : textures.getSkin();
        this.skin = url == null ? null : url.toExternalForm();
    }

    StandInPlayerProfile copy() {
        StandInPlayerProfile copy = new StandInPlayerProfile(uniqueId);
        copy.skin = skin;
        return copy;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof StandInPlayerProfile profile
                && Objects.equals(uniqueId, profile.uniqueId)
                && Objects.equals(skin, profile.skin);
    }

    @Override
    public int hashCode() {
        return Objects.hash(uniqueId, skin);
    }

    void write(DataOutputStream out) throws IOException {
        StandInItemMeta.writeText(out, uniqueId == null ? null : uniqueId.toString());
        StandInItemMeta.writeText(out, skin);
    }

    static StandInPlayerProfile read(DataInputStream in) throws IOException {
        String id = StandInItemMeta.readText(in);
        StandInPlayerProfile profile = new StandInPlayerProfile(id == null ? null : UUID.fromString(id));
        profile.skin = StandInItemMeta.readText(in);
        return profile;
    }

    private static final class Textures implements PlayerTextures {
        private String skin;

        @Override
        public URL getSkin() {
            if (skin == null) {
                return null;
            }
            try {
                return URI.create(skin).toURL();
            } catch (MalformedURLException error) {
                throw new IllegalStateException(error);
            }
        }

        @Override
        public void setSkin(URL skinUrl) {
            this.skin = skinUrl == null ? null : skinUrl.toExternalForm();
        }
    }
}
