package org.cyvadex.ios.common.startup;

/**
 * Single-shot thread that invokes
 * abstract operation {@link ThreadedStartable#execute()} of the owner
 * once on {@link Thread#start()}.
 */
public class TaskThread extends Thread {

	public static final String[] strings;

	public final ThreadedStartable startable;

	// messages are stored XOR-encoded and decoded once on class load
	static {
		String[] texts = { "", "" };
		int[] key = { 72, 100, 44, 32, 76 };
		for (int n = 0; n < texts.length; n++) {
			char[] chars = texts[n].toCharArray();
			for (int i = 0; i < chars.length; i++) {
				chars[i] = (char) (chars[i] ^ key[i % 5]);
			}
			texts[n] = new String(chars).intern();
		}
		strings = texts;
	}

	public TaskThread(ThreadedStartable startable){
		this.startable = startable;
	};

	/**
	 * Invokes {@link ThreadedStartable#execute()} on the specified owner.
	 * Exceptions thrown by {@link ThreadedStartable#execute()} are logged.
	 */
	@Override
	public void run() {
		Exception error = null;
		try {
			this.startable.execute();
		} catch (Exception e){
			error = e;
		} finally {
			if(error != null){
				ThreadedStartable.getLogger().fatal(strings[1] + ThreadedStartable.getThread(this.startable).getName() + strings[0] + error, error);
			}
		}
	}
	
}
