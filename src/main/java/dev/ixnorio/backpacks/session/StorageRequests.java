/*
 * Runs a storage query for a command sender on the storage worker and delivers the answer on the
 * right thread. A player's answer goes through that player's scheduler, and anyone else's through
 * the global one. If the task fails, the sender gets the storage error message instead.
 */
package dev.ixnorio.backpacks.session;

import dev.ixnorio.backpacks.lang.MessageKey;
import dev.ixnorio.backpacks.lang.Messages;
import dev.ixnorio.backpacks.platform.Platform;
import dev.ixnorio.backpacks.storage.BackPackStorage;
import dev.ixnorio.backpacks.storage.StorageException;
import dev.ixnorio.backpacks.storage.StorageWorker;

import java.io.IOException;
import java.util.function.Consumer;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public final class StorageRequests {

    private final Platform platform;
    private final SessionManager sessions;
    private final StorageWorker worker;
    private final Messages messages;

    StorageRequests(Platform platform, SessionManager sessions,
                    StorageWorker worker, Messages messages) {
        this.platform = platform;
        this.sessions = sessions;
        this.worker = worker;
        this.messages = messages;
    }

    /**
     * call runs on the worker with its storage; then is scheduled only if call returned without
     * throwing.
     */
    public <T> void ask(CommandSender sender, StorageCall<T> call, Consumer<T> then) {
        worker.submit("answer a storage request by " + sender.getName(), storage -> {
            T answer = call.run(storage);
            reply(sender, () -> then.accept(answer));
        }, () -> reply(sender, () -> messages.send(sender, MessageKey.STORAGE_ERROR)));
    }

    private void reply(CommandSender sender, Runnable reply) {
        // Wrapped in handBack, so a scheduling failure after the plugin is disabled is ignored
        // instead of thrown on the worker.
        sessions.handBack(() -> {
            if (sender instanceof Player player) {
                platform.runFor(player, reply);
            } else {
                platform.runGlobal(reply);
            }
        });
    }

    @FunctionalInterface
    public interface StorageCall<T> {

        T run(BackPackStorage storage) throws StorageException, IOException;
    }
}
