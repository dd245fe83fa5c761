/*
 * Runs a loop that repeatedly pulls data from a PollingDevice and hands it to a DataListener,
 * aiming for one pass every intervalMillis. Each pass is timed, and the sleep is shortened by the
 * time the work took. The loop ends when the stopped flag is set, through requestStop or when the
 * sleep is interrupted.
 */
package org.app.nav;

/**
 * Data polling thread.
 * 
 */
public class PollingThread extends Thread {

	public final PollingDevice source;
	public final DataListener updater;
	public final long intervalMillis; 
	
	/**
	 * Checked at the top of each pass, so a stop request takes effect only after the current pass
	 * and sleep finish.
	 */
	public boolean stopped;
	
	public PollingThread(PollingDevice source, DataListener updater, long intervalMillis) {
		this.source = source;
		this.updater = updater;
		this.intervalMillis = intervalMillis;

	}
	
	
	/**
	 * Static entry point to the private setter; passing false clears the flag again.
	 */
	public static void requestStop(PollingThread thread, boolean stopped) {
		thread.setStopped(stopped);
	}
	
	
	@Override
	public void run()  {
		long processingStartTime; 
		
		while (!stopped) {
			
			processingStartTime = System.currentTimeMillis();
				
			try {
							
				// getData and onData both run while holding the source's monitor, so other code
				// locking the source also waits for the listener.
				synchronized (source) {
					updater.onData(source.getData());
				}
			} catch (Exception ex) {
				// Any exception is logged and the loop goes on to the next pass.
				PollingDevice.getLogger().error(strings[0]+ex.toString());
			}
					
			try {
				// Example: interval 1000 ms and a pass taking 300 ms gives a 700 ms sleep; a pass
				// taking 1200 ms gives 0, so the next pass starts at once.
				long delta = System.currentTimeMillis() - processingStartTime;
				Thread.sleep( Math.max(0, intervalMillis - delta));
			} catch (InterruptedException ex) {
				// An interrupt ends the loop after logging, instead of continuing to poll.
				setStopped(true);
				PollingDevice.getLogger().warn(strings[1]+ex.toString());
			}
		}			
	}


	private void setStopped(boolean stopped) {this.stopped = stopped;}


    public static final String[] strings;
    // decodes the string table
    static 
    {
        // Two slots: the first pass fills slot 0 and sets subIndex to 0, the second fills slot 1
        // and breaks out.
        String[] temp = new String[2];
        String encoded = "";
        int subIndex = -1;
        int index = 0;
        while (true)
        {
            char[] chars = encoded.toCharArray();
            for (int pos = 0; pos < chars.length; pos++)
            {
                char c = chars[pos];
                switch (pos % 5)
                {
                case 0:
                    c ^= '\f';
                    break;
                case 1:
                    c ^= 'H';
                    break;
                case 2:
                    c ^= 'M';
                    break;
                case 3:
                    c ^= '(';
                    break;
                default:
                    c ^= 'F';
                }
                chars[pos] = c;
            }
            String decoded = new String(chars).intern();
            temp[index] = decoded;
            if (subIndex == 0)
            {
                break;
            }
            encoded = "";
            subIndex = 0;
            index = 1;
        }
        strings = temp;
    }
}
