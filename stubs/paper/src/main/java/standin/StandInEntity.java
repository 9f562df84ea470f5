// Stand-in of the Paper server: what every entity of the stand-in has (id, place, validity, persistent data, permissions, messages).
package standin;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import net.kyori.adventure.text.Component;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.event.entity.EntityRemoveEvent;
import org.bukkit.permissions.PermissibleBase;
import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionAttachment;
import org.bukkit.permissions.PermissionAttachmentInfo;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.plugin.Plugin;
import org.bukkit.util.Vector;

/**
 * A shared base that keeps an entity's place, removal flags, data container, operator permissions
 * and received messages.
 */
public abstract class StandInEntity implements Entity {
    protected final UUID id;
    protected Location location;
    protected boolean removed;
    protected boolean dead;
    protected boolean op;
    protected StandInDataContainer data = new StandInDataContainer();
    protected final List<String> messages = new CopyOnWriteArrayList<>();
    private Vector velocity = new Vector();
    private PermissibleBase permissions;

    protected StandInEntity(UUID id, Location location) {
        this.id = id;
        this.location = location.clone();
    }

    /** What was sent to this entity (chat), as sent with its § codes. */
    public List<String> messages() {
        return messages;
    }

    @Override
    public Location getLocation() {
        return location.clone();
    }

    /** Moves the entity (no event). */
    public void teleport(Location to) {
        location = to.clone();
    }

    @Override
    public World getWorld() {
        return location.getWorld();
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }

    @Override
    public boolean isValid() {
        return !removed && !dead;
    }

    @Override
    public boolean isDead() {
        return dead || removed;
    }

    @Override
    public void remove() {
        remove(EntityRemoveEvent.Cause.PLUGIN);
    }

    /** Removes the entity from its world for the given cause, firing EntityRemoveEvent first, as the server does. */
    public void remove(EntityRemoveEvent.Cause cause) {
        if (removed) return;
        Bukkit.getPluginManager().callEvent(new EntityRemoveEvent(this, cause));
        removed = true;
        if (getWorld() instanceof StandInWorld world) world.removeEntity(this);
    }

    @Override
    public Vector getVelocity() {
        return velocity.clone();
    }

    @Override
    public void setVelocity(Vector velocity) {
        this.velocity = velocity.clone();
    }

    @Override
    public Spigot spigot() {
        return new Spigot();
    }

    @Override
    public PersistentDataContainer getPersistentDataContainer() {
        return data;
    }

    @Override
    public void sendMessage(String message) {
        // Paper ignores messages sent to most non-player entities; here every entity keeps and
        // logs them.
        messages.add(message);
        Bukkit.getServer().getLogger().info("[to " + getName() + "] " + message.replaceAll("§[0-9a-fk-orx]", ""));
    }

    @Override
    public void sendMessage(String... messages) {
        for (String message : messages) sendMessage(message);
    }

    @Override
    public void sendMessage(Component message) {
        sendMessage(StandInItemMeta.LEGACY.serialize(message));
    }

    @Override
    public Server getServer() {
        return Bukkit.getServer();
    }

    @Override
    public boolean isOp() {
        return op;
    }

    @Override
    public void setOp(boolean value) {
        op = value;
        perms().recalculatePermissions();
    }

    private PermissibleBase perms() {
        if (permissions == null) permissions = new PermissibleBase(this);
        return permissions;
    }

    @Override
    public boolean isPermissionSet(String name) {
        return perms().isPermissionSet(name);
    }

    @Override
    public boolean isPermissionSet(Permission perm) {
        return perms().isPermissionSet(perm);
    }

    @Override
    public boolean hasPermission(String name) {
        return perms().hasPermission(name);
    }

    @Override
    public boolean hasPermission(Permission perm) {
        return perms().hasPermission(perm);
    }

    @Override
    public PermissionAttachment addAttachment(Plugin plugin, String name, boolean value) {
        return perms().addAttachment(plugin, name, value);
    }

    @Override
    public PermissionAttachment addAttachment(Plugin plugin) {
        return perms().addAttachment(plugin);
    }

    @Override
    public void removeAttachment(PermissionAttachment attachment) {
        perms().removeAttachment(attachment);
    }

    @Override
    public void recalculatePermissions() {
        perms().recalculatePermissions();
    }

    @Override
    public Set<PermissionAttachmentInfo> getEffectivePermissions() {
        return perms().getEffectivePermissions();
    }

    /**
     * Equality is identity here, while Paper compares entity ids, so two objects for one entity
     * are unequal.
     */
    @Override
    public boolean equals(Object o) {
        return this == o;
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
}
