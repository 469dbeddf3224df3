package unnamed;

import de.elsato.safe.Safe;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Locks the safe when the user has done nothing for a while: the password
 * form comes back, and only the root password opens the list again.
 */
public final class AppManager {
    /** Milliseconds without an action after which the safe locks. */
    static long idleTime = 5 * 60 * 1000;

    private final Safe safe;
    private long lastActivity;
    private boolean locked;

    public AppManager(Safe safe) {
        this.safe = safe;
        lastActivity = System.currentTimeMillis();
        // the emulator ends a MIDlet's timers with the MIDlet
        new Timer().schedule(new TimerTask() {
            public void run() {
                lockWhenIdle();
            }
        }, 1000, 1000);
    }

    /** Notes the time of the user's last action. */
    public final synchronized void registerActivity() {
        lastActivity = System.currentTimeMillis();
        locked = false;
    }

    private void lockWhenIdle() {
        synchronized (this) {
            if (locked || System.currentTimeMillis() - lastActivity < idleTime) {
                return;
            }
            locked = true;
        }
        safe.startApp();
    }
}
