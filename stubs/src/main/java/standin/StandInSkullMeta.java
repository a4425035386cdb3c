// Stand-in server: the meta of a player head behind org.bukkit.inventory.meta.SkullMeta.
package standin;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Objects;

import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.profile.PlayerProfile;

public final class StandInSkullMeta extends StandInItemMeta implements SkullMeta {
    private StandInPlayerProfile owner;

    @Override
    public void setOwnerProfile(PlayerProfile profile) {
        this.owner = profile == null ? null : ((StandInPlayerProfile) profile).copy();
    }

    @Override
    public boolean isEmpty() {
        return super.isEmpty() && owner == null;
    }

    @Override
    public StandInSkullMeta clone() {
        StandInSkullMeta copy = (StandInSkullMeta) super.clone();
        copy.owner = owner == null ? null : owner.copy();
        return copy;
    }

    @Override
    public boolean equals(Object other) {
        return super.equals(other) && Objects.equals(owner, ((StandInSkullMeta) other).owner);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), owner);
    }

    @Override
    public void write(DataOutputStream out) throws IOException {
        super.write(out);
        out.writeBoolean(owner != null);
        if (owner != null) {
            owner.write(out);
        }
    }

    @Override
    protected void readFields(DataInputStream in) throws IOException {
        super.readFields(in);
        if (in.readBoolean()) {
            owner = StandInPlayerProfile.read(in);
        }
    }
}
