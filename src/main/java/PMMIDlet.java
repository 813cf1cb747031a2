/*
 * MIDlet entry point. The first startApp builds the canvas, shows it, hands the Display to
 * Vibration and only then initialises the canvas; later calls, on resume, just stop sounds.
 * pauseApp clears key state, stops sounds, notifies the platform and asks the main menu to redraw.
 */
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class PMMIDlet
extends MIDlet
{
    private MainCanvas canvas;

    public final void startApp()
    {
        if (canvas == null) {
            try {
                canvas = new MainCanvas();
                Display display = Display.getDisplay (this);
                display.setCurrent (canvas);
                Vibration.setDisplay (display);
                canvas.init (this);
            }
            catch (IOException e) {}
            return;
        }
        SoundManager.requestStopAll();
        SoundManager.update();
    }

    public final void pauseApp()
    {
        MainCanvas.keyState = 0;
        Timing.enabled = true;
        SoundManager.requestStopAll();
        SoundManager.update();
        notifyPaused();
        MainMenu.requestRedraw();
    }

    public final void destroyApp (boolean flag) {}

    public final void exitApp()
    {
        notifyDestroyed();
    }
}
