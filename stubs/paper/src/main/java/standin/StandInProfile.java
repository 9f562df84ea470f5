// Stand-in of the Paper server: a PlayerProfile with an id, a name and a skin url.
package standin;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import org.bukkit.profile.PlayerProfile;
import org.bukkit.profile.PlayerTextures;

public final class StandInProfile implements PlayerProfile {
    private final UUID id;
    private final String name;
    private Textures textures = new Textures(null);

    public StandInProfile(UUID id, String name) {
        if (id == null && (name == null || name.isBlank())) throw new IllegalArgumentException("Name cannot be null or blank when id is null");
        if (name != null && name.length() > 16) throw new IllegalArgumentException("The name of the profile is longer than 16 characters");
        this.id = id;
        this.name = name;
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public PlayerTextures getTextures() {
        // Each call returns a copy that holds only the skin, so changing the returned textures
        // leaves the profile as it was until setTextures is called; a real profile hands out its
        // own textures, which also carry a skin model, a cape and a timestamp.
        return new Textures(textures.skin);
    }

    @Override
    public void setTextures(PlayerTextures textures) {
        this.textures = new Textures(textures == null ? null : textures.getSkin());
    }

    @Override
    public boolean isComplete() {
        return id != null && name != null && !name.isBlank();
    }

    @Override
    public StandInProfile clone() {
        StandInProfile copy = new StandInProfile(id, name);
        copy.textures = new Textures(textures.skin);
        return copy;
    }

    @Override
    public Map<String, Object> serialize() {
        Map<String, Object> map = new LinkedHashMap<>();
        if (id != null) map.put("uniqueId", id.toString());
        if (name != null) map.put("name", name);
        if (textures.skin != null) map.put("skin", textures.skin.toString());
        return map;
    }

    public static StandInProfile deserialize(Map<String, Object> map) {
        Object id = map.get("uniqueId");
        StandInProfile profile = new StandInProfile(id == null ? null : UUID.fromString(id.toString()), (String) map.get("name"));
        if (map.get("skin") != null) {
            try {
                profile.textures = new Textures(URI.create(map.get("skin").toString()).toURL());
            } catch (MalformedURLException e) {
                throw new IllegalArgumentException(e);
            }
        }
        return profile;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StandInProfile p && Objects.equals(id, p.id) && Objects.equals(name, p.name)
                && Objects.equals(String.valueOf(textures.skin), String.valueOf(p.textures.skin));
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, name, String.valueOf(textures.skin));
    }

    @Override
    public String toString() {
        return "PlayerProfile" + serialize();
    }

    private static final class Textures implements PlayerTextures {
        private URL skin;

        Textures(URL skin) {
            this.skin = skin;
        }

        @Override
        public boolean isEmpty() {
            return skin == null;
        }

        @Override
        public void clear() {
            skin = null;
        }

        @Override
        public URL getSkin() {
            return skin;
        }

        @Override
        public void setSkin(URL skinUrl) {
            this.skin = skinUrl;
        }
    }
}
