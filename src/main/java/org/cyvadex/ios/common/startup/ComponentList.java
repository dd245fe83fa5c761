package org.cyvadex.ios.common.startup;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * This is a composite component that have no explicit lifecycle.
 * It can be initialized (because of {@link AbstractService} implementation)
 * and contains list of components that are to be initialized and shut down.
 */
public class ComponentList extends AbstractService {

	public static final String[] strings;
	public static final Logger logger = Logger.getLogger(ComponentList.class);

	public List<Component> components;

	// messages are stored XOR-encoded and decoded once on class load
	static {
		String[] texts = { "", "", "", "" };
		int[] key = { 96, 86, 49, 23, 81 };
		for (int n = 0; n < texts.length; n++) {
			char[] chars = texts[n].toCharArray();
			for (int i = 0; i < chars.length; i++) {
				chars[i] = (char) (chars[i] ^ key[i % 5]);
			}
			texts[n] = new String(chars).intern();
		}
		strings = texts;
	}

	public ComponentList(){
		this.components = new ArrayList<Component>();
	}

	public ComponentList(List<Component> components){
		this.components = components;
	}

	/**
	 * Registers component with this component list.
	 * Shutdown operations on this component list will also
	 * shut down the component.
	 * @see #remove(Component)
	 * @return True if component was added or skipped (null param), false
	 * if this list is enabled and the component is not ok.
	 */
	public boolean add(Component component){
		if(component == null) return true;

		if(isEnabled() && !component.isOk()){
			status = component.getStatus();
			logger.error(strings[3] + status);						
			return false;
		}
		components.add(component);
		return true;
	}

	/**
	 * If component was found and removed this list successfully, position 
	 * of removed item is returned. Shutdown is applied to the removed item 
	 * when this list is enabled.
	 * @see #add(Component)
	 * @return Success index or -1 if component was not found in this list.
	 */
	public int remove(Component component){
		int i = components.size() - 1;
		for(; i >= 0; i--){
			Component c = components.get(i);
			if(c.getComponentId() == component.getComponentId()){
				if(isEnabled()){
					c.shutdown();
				}
				components.remove(i);
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Implementation of the superclass operation.
	 * All managed components will be attempted to initialize.
	 */
	@Override
	public boolean doInitialize() {
		
		if(this.components == null) return false;
		int i = 0;
		final int componentsSize = this.components.size();
		for(; i < componentsSize; i++){
			Component c = this.components.get(i);
			if(c == null)
				continue;
			logger.info(strings[1] + c.getClass().getName());
			if(!c.isOk()){
				status = c.getStatus();
				logger.error(strings[2] + i + strings[0] + status);
				break;
			}
		}
		if(i < componentsSize){
			for(i--;i>=0;i--){
				final Component c = this.components.get(i);
				if(c == null) continue;
				c.shutdown();
			}
			return false;
		}
		return true;
	}

	/**
	 * Implementation of the superclass operation.
	 * All managed components will be attempted to shutdown
	 * in the reverse order of initialization.
	 */
	@Override
	public void doShutdown() {
		if(this.components == null) return;
		for(int i = this.components.size() - 1; i >= 0 ;i--){
			final Component cmp = this.components.get(i);
			if(cmp != null){
				cmp.shutdown();
			}
		}
	}
}
