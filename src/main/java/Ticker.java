import java.util.TimerTask;

/**
 * Counts the ticks of the timer that <code>GameCanvas</code> schedules once a second. The canvas
 * reads <code>ticks</code> to time the steps of its screens and sets it back to 0 as each begins.
 */
class Ticker extends TimerTask
{
    /** Ticks since the canvas last reset the count */
    int ticks;

    public void run()
    {
        ticks++;
    }
}
