package org.cyvadex.ios.common.startup;

import java.util.List;

import org.apache.log4j.Logger;

/**
 * A variant of the {@link ComponentList} composite that have an explicit managed lifecycle.
 * Contained components that supports lifecycle will be also stopped and started.
 * Stop and start procedures are performed on children as on a stack.
 * If child fails to start, then all previously started children will stop.
 * | <-- beginning of list
 * |
 * | component1.start // successful start
 * |
 * | componentN.start // fail
 * |
 * | componentN-1.stop
 * | ...
 * | component1.stop
 * |
 * ` <-- end of list 
 */
public class ManagedComponentList extends ComponentList implements Lifecycle {

	public static final String[] strings;
	public static final Logger logger = Logger.getLogger(ManagedComponentList.class);

	public boolean started;	

	// messages are stored XOR-encoded and decoded once on class load
	static {
		String[] texts = { "", "", "", "", "", "", "", "", "", "" };
		int[] key = { 15, 61, 115, 51, 76 };
		for (int n = 0; n < texts.length; n++) {
			char[] chars = texts[n].toCharArray();
			for (int i = 0; i < chars.length; i++) {
				chars[i] = (char) (chars[i] ^ key[i % 5]);
			}
			texts[n] = new String(chars).intern();
		}
		strings = texts;
	}
	
	/**
	 * Stops the lifecycle components from index-1 down to 0 in reverse order.
	 */
	private void stopComponents(final int index){
		for(int i = index - 1; i >= 0; i--){
			Component cmp = this.components.get(i);
			if(cmp instanceof Lifecycle)
				((Lifecycle)cmp).stop();
		}
	}
	
	public ManagedComponentList(){
	}

	public ManagedComponentList(List<Component> components){
		super(components);
	}
	
	@Override
	public final void update(long timeout) {
		if(this.components == null || isStarted() || !isEnabled())
			return;
		
		for(int i = this.components.size() - 1; i >= 0; i--){
			Component cmp = this.components.get(i);
			if(!(cmp instanceof Lifecycle)) continue;
			logger.info(strings[2] + i + strings[3]);
			if(cmp instanceof ThreadedStartable){
				((ThreadedStartable) cmp).stopThread(timeout);
			} else {
				((Lifecycle)cmp).update(timeout);
			}
			logger.info(strings[0] + i + strings[1]);
		}
	}	
	
	@Override
	public final boolean start() {
		if(this.components == null){
			status = strings[7];
			return false;
		}
		if(!isEnabled()){
			status = strings[6];
			return false;
		}
		if(this.started) return true;
		
		int i = 0;
		final int componentsSize = this.components.size();
		for(; i < componentsSize; i++){
			final Component cmp = this.components.get(i);
			if(!(cmp instanceof Lifecycle)) continue;
			logger.info(strings[8] + cmp.getClass().getName());
			if(!((Lifecycle)cmp).start()){
				status = cmp.getStatus();
				logger.error(strings[5] + i + strings[4] + status);
				break;
			}
		}
		
		if(i < componentsSize){
			stopComponents(i);
			this.started = false;
		} else {
			this.started = true;
		}
		
		return this.started;
	}
	
	/**
	 * This implementation also starts the component when this list
	 * is already started.
	 */
	@Override
	public final boolean add(Component component){
		if(!super.add(component)) return false;
		if(isStarted() && component instanceof Lifecycle){
			if(!((Lifecycle)component).start()){
				status = component.getStatus();
				logger.error(strings[9] + status);
				super.remove(component);
				return false;
			}
		}
		return true;
	}

	/**
	 * This implementation stops the component first when this list is started.
	 */
	@Override
	public final int remove(Component component){
		if(isStarted() && component instanceof Lifecycle){
			final Lifecycle l = (Lifecycle)component;
			l.stop();
			l.update(10000);
		}
		return super.remove(component);
	}
	
	@Override
	public final void stop() {
		if(this.components == null)
			return;
		
		if(!this.started)
			return;
		
		if(isEnabled()){
			for(int i = this.components.size()- 1; i >= 0; i--){
				Component cmp = this.components.get(i);
				if(cmp instanceof Lifecycle ){
					((Lifecycle)cmp).stop();
				}
			}
			this.started = false;
		}
	}
	
	@Override
	public final boolean isStarted() {
		return this.started;
	}
	
}
