// Stand-in of a MongoDB server for the mongodb storage: mongo-java-server in memory on 127.0.0.1.
package standin.mongo;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.io.IOException;
import java.io.OutputStream;

/** Serves until standard input ends or the process is killed: {@code java -jar mongo-standin-1.0.jar [port]}. */
public final class MongoStandIn {

    private MongoStandIn() {}

    public static void main(final String[] args) throws IOException {
        final int port = args.length > 0 ? Integer.parseInt(args[0]) : 27017;
        final MongoServer server = new MongoServer(new MemoryBackend());
        server.bind("127.0.0.1", port);
        Runtime.getRuntime().addShutdownHook(new Thread(server::shutdownNow));
        System.out.println("MongoDB stand-in listening on 127.0.0.1:" + port + " (in memory); ends with standard input");
        System.in.transferTo(OutputStream.nullOutputStream());
        System.exit(0);
    }
}
