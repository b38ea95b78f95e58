// Stand-in server runtime (stubs/): not a Minecraft server, it only keeps the state the plug-in uses.
package standin.server;

import org.bukkit.Server;

import java.io.File;

/** Stand-in server runtime: entry point; loads and enables plug-ins, ticks 20 times a second, reads the console from stdin. */
public final class ServerMain {
    private ServerMain() { }

    public static void main(String[] args) throws Exception {
        Server server = new Server(new File(args.length > 0 ? args[0] : "."));
        Object lock = new Object();
        synchronized (lock) {
            server.loadPlugins();
            server.getDefaultWorld();
            server.enablePlugins();
        }
        System.out.println("Done. Type a verb (e.g. \"join Steve op\") or \"stop\".");
        Thread ticker = new Thread(() -> {
            long next = System.nanoTime();
            while (true) {
                synchronized (lock) {
                    if (server.isStopped()) break;
                    server.tick(1);
                    if (server.isStopped()) break;
                }
                next += 50_000_000L;
                long sleep = next - System.nanoTime();
                if (sleep > 0) {
                    try {
                        Thread.sleep(sleep / 1_000_000L, (int) (sleep % 1_000_000L));
                    } catch (InterruptedException e) {
                        return;
                    }
                } else {
                    // A late tick resets the schedule to now, so lost time is dropped, whereas the
                    // vanilla server runs ticks back to back to catch up on short lags.
                    next = System.nanoTime();
                }
            }
            System.exit(0);
        }, "Server thread");
        ticker.setDaemon(true);
        ticker.start();
        new Console(server, lock).run(System.in);
        synchronized (lock) {
            server.stop();
        }
        System.exit(0);
    }
}
