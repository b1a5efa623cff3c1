import java.util.TimerTask;

/**
 * Counts the ticks of the timer that <code>GameCanvas</code> schedules. The canvas reads
 * <code>ticks</code> to time its screens and sets it back to 0 when a pause starts.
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
