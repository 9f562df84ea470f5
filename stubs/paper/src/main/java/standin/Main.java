// Stand-in of the Paper server: the console, started in a server folder; reads commands from standard input.
package standin;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.bukkit.command.CommandException;

public final class Main {
    private static final String END = "\u0000end";

    private Main() {
    }

    public static void main(String[] args) throws Exception {
        boolean paper = !List.of(args).contains("--spigot");
        StandInServer server = StandInServer.start(Path.of("").toAbsolutePath(), paper);
        server.loadPlugins();
        server.enablePlugins();
        LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (Exception ignored) {
                // end of input stops the server
            }
            lines.add(END);
        }, "Server console handler");
        reader.setDaemon(true);
        reader.start();
        long nextTick = System.nanoTime();
        while (true) {
            String line = lines.poll(Math.max(0, nextTick - System.nanoTime()), TimeUnit.NANOSECONDS);
            if (line == null) {
                server.tick();
                nextTick += 50_000_000L;
                continue;
            }
            if (line.equals(END)) break;
            line = line.trim();
            if (line.equalsIgnoreCase("stop") || line.equalsIgnoreCase("/stop")) break;
            if (line.isEmpty()) continue;
            try {
                server.dispatch(server.console(), line);
            } catch (CommandException ex) {
                // already reported to the console
            }
        }
        server.stop();
        System.exit(0);
    }
}
