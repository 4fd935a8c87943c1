package server;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

import java.io.File;
import java.util.Properties;

/**
 * Starts the backend stand-in once per test JVM, outside Robolectric's sandbox and before Robolectric puts
 * Conscrypt first among the security providers (see StandInServer). Surefire registers it as a listener;
 * the hosts file and trust store it writes are named in surefire's argLine. Beside it, on the same address,
 * the MQTT broker of the live monitor and the chats (moquette, in memory) that the app reaches as mqtt.example:1883.
 */
public class StandInListener extends RunListener {
    @Override
    public void testRunStarted(Description description) throws Exception {
        StandInServer.start(new File(System.getProperty("standin.work", "target/stand-in")), null);
        Properties broker = new Properties();
        broker.setProperty("host", StandInServer.ADDRESS);
        broker.setProperty("port", "1883");
        broker.setProperty("allow_anonymous", "true");
        broker.setProperty("persistence_enabled", "false");
        broker.setProperty("telemetry_enabled", "false"); // else it reports to moquette's collector at start
        new Server().startServer(new MemoryConfig(broker));
    }
}
