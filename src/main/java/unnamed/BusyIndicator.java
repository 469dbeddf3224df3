package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;

/** Shows a wait screen with a running gauge while a thread works. */
public final class BusyIndicator {
    private final Display display;

    public BusyIndicator(Display display) {
        this.display = display;
    }

    public final void start() {
        Form waitForm = new Form("Safe - Please wait");
        waitForm.append(new Gauge(null, false, Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING));
        display.setCurrent(waitForm);
    }
}
