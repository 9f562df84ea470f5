// Stand-in of the Paper server: a player known by id and name who may be offline.
package standin;

import java.util.UUID;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

public record StandInOfflinePlayer(StandInServer server, UUID id, String name) implements OfflinePlayer {
    @Override
    public boolean isOnline() {
        return getPlayer() != null;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }

    @Override
    public Player getPlayer() {
        return server.getPlayer(id);
    }

    /**
     * Offline here means never op and setOp throws; Paper keeps ops for offline players too.
     */
    @Override
    public boolean isOp() {
        Player player = getPlayer();
        return player != null && player.isOp();
    }

    @Override
    public void setOp(boolean value) {
        Player player = getPlayer();
        if (player == null) throw new UnsupportedOperationException("The stand-in keeps operators only for online players");
        player.setOp(value);
    }
}
