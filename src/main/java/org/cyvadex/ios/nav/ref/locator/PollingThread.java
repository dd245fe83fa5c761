package org.cyvadex.ios.nav.ref.locator;

import org.cyvadex.ios.common.conf.ConfigManager;
import org.cyvadex.ios.common.util.ThreadUtil;
import org.cyvadex.ios.nav.pos.Position3D;

/**
 * Thread that takes positions from the owner's queue and passes the valid ones to the owner's locator.
 */
public class PollingThread extends Thread{
	public final Writer owner;
    public long intervalMillis;
    
	/**
	 * Creates the thread and initializes necessary data members.
	 * 
	 * @param kahuna The owner object.
	 */
	public PollingThread(Writer kahuna){
		super();
		this.intervalMillis = 1000;
		this.owner = kahuna;
       	intervalMillis = Long
		.parseLong(ConfigManager.store.getOrDefault(strings[1], strings[0]));
	}
	
	
	/**
	 * Takes data from the queue until the owner is stopped.
	 * Waits the configured interval between each pass.
	 * 
	 */
	@Override
	public final void run(){
		
		int guard = ReferenceLocator.instances;
		owner.start();
		
		if (guard != 0 || !Writer.getState(owner).isStopped()){
		do {
			Position3D rawData = Writer.getQueue(owner).take();
			
			if (rawData != null && rawData.valid){
				Writer.getLocator(owner).resolve(rawData);
				
			}
			ThreadUtil.sleep(intervalMillis);
		}	while (!Writer.getState(owner).isStopped());
		}
	}
	public static final String strings[];
	
	static
	{
        String encoded[] = { "", "" };
        String as[] = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            int i;
            char ac[] = encoded[n].toCharArray();
            for (int j = 0; ac.length > j; j++) {
              char c = ac[j];
              switch (j % 5) {
              case 0:
                i = 104;
                break;
              case 1:
                i = 40;
                break;
              case 2:
                i = 78;
                break;
              case 3:
                i = 20;
                break;
              default:
                i = 14;
              }
              ac[j] = (char)(c ^ i);
            }
            as[n] = (new String(ac)).intern();
        }
        strings = as;
	}
}
