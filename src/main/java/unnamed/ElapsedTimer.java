/*
 * Measures wall-clock milliseconds from a Date timestamp taken in start(). While running,
 * elapsedMillis returns the accumulated total plus the time since that stamp; otherwise it returns
 * the stored stopped value.
 */
package unnamed;

import java.util.Date;

public class ElapsedTimer {
    private long startTime;
    private long accumulatedMillis;
    private boolean running;
    private long elapsedWhenStopped;

    public ElapsedTimer() { reset(); }

    public void reset() {
        startTime = 0;
        accumulatedMillis = 0;
        elapsedWhenStopped = 0;
        running = false;
    }

    public void start() {
        startTime = new Date().getTime();
        accumulatedMillis = 0;
        elapsedWhenStopped = 0;
        running = true;
    }

    public long elapsedMillis() {
        if (running) {
            Date queryTime = new Date();
            // Example: started at 1000, queried at 1750 with nothing accumulated, the result is
            // 750.
            return accumulatedMillis + (queryTime.getTime() - startTime);
        } else {
            return elapsedWhenStopped;
        }
    }
}
