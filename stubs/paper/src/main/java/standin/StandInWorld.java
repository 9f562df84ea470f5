// Stand-in of the Paper server: the world, holding dropped item entities and the sounds played in it.
package standin;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class StandInWorld implements World {
    private final String name;
    private final UUID id;
    private final List<Entity> entities = new CopyOnWriteArrayList<>();
    private final List<String> sounds = new CopyOnWriteArrayList<>();

    public StandInWorld(String name) {
        this.name = name;
        this.id = UUID.nameUUIDFromBytes(("World:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /** The sounds played in this world, by name, in order. */
    public List<String> sounds() {
        return sounds;
    }

    /** The dropped items lying in this world. */
    public List<StandInItem> items() {
        return entities.stream().filter(StandInItem.class::isInstance).map(StandInItem.class::cast).toList();
    }

    void addEntity(Entity entity) {
        entities.add(entity);
    }

    void removeEntity(Entity entity) {
        entities.remove(entity);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUID() {
        return id;
    }

    @Override
    public Location getSpawnLocation() {
        // The spawn point is fixed at (0.5, 64, 0.5) in this stub, whereas a server world keeps
        // its own spawn location.
        return new Location(this, 0.5, 64, 0.5);
    }

    @Override
    public List<Entity> getEntities() {
        List<Entity> all = new ArrayList<>(entities);
        all.addAll(getPlayers());
        return all;
    }

    @Override
    public List<Player> getPlayers() {
        return Bukkit.getOnlinePlayers().stream().filter(p -> p.getWorld() == this).map(Player.class::cast).toList();
    }

    @Override
    public Item dropItem(Location location, ItemStack item) {
        if (item == null || item.isEmpty()) throw new IllegalArgumentException("Cannot drop items that are null or air");
        StandInItem dropped = new StandInItem(location, item, 0);
        entities.add(dropped);
        return dropped;
    }

    @Override
    public Item dropItemNaturally(Location location, ItemStack item) {
        // The item lies exactly at the given location in this stub, without the small random
        // offset the server adds when dropping naturally.
        StandInItem dropped = (StandInItem) dropItem(location, item);
        dropped.setPickupDelay(10);
        return dropped;
    }

    @Override
    public void playSound(Location location, String sound, float volume, float pitch) {
        // Only the sound's name is recorded; location, volume and pitch are ignored and nobody
        // hears anything, unlike the server, which plays it to nearby players.
        sounds.add(sound);
    }

    @Override
    public String toString() {
        return "StandInWorld{" + name + "}";
    }
}
