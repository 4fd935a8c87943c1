package server;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

import java.io.File;

/**
 * Starts the backend stand-in once per test JVM, outside Robolectric's sandbox and before Robolectric puts
 * Conscrypt first among the security providers (see StandInServer). Surefire registers it as a listener;
 * the hosts file and trust store it writes are named in surefire's argLine.
 */
public class StandInListener extends RunListener {
    @Override
    public void testRunStarted(Description description) throws Exception {
        StandInServer.start(new File(System.getProperty("standin.work", "target/stand-in")), null);
    }
}
