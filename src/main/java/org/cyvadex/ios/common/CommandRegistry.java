package org.cyvadex.ios.common;

import java.io.PrintWriter;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

/**
 * A registry for hosting command definitions
 * 
 * <p>
 * Developer contributes new command objects by subclassing this base class and overriding registerCommands() method
 * Each concrete instance maintains a hash table mapping of all registered commands
 * </p>
 * 
 * @see Command
 */
public abstract class CommandRegistry {

	public static final String[] messages={"",""};
	static{
		for(int i=0;messages.length>i;i+=1){
			char chars[]=messages[i].toCharArray();
			for(int j=0;chars.length>j;j+=1){
				char x=chars[j];
				switch(j%5){
				case 0:x^=87;break;
				case 1:x^=90;break;
				case 2:x^=120;break;
				case 3:x^=19;break;
				default:
					x^=58;break;
				}
				chars[j]=x;
			}
			messages[i]=new String(chars).intern();
		}
	}

	/** holding pen for command objects classes */
	public Map<String,Command> commands=new Hashtable<String,Command>();
	
	/** Name of this registry */
	public String registryName;


	public CommandRegistry(String registryName){
		this.registryName=registryName;
	}

	/**
	 * Override this for client-based registization of supported commands
	 */
	public abstract void registerCommands();
	
	/**
	 * Adds a command unless one with the same name is already registered
	 * 
	 * @param c concrete <code>Command</code> instance
	 */
	public synchronized void addCommand(Command c){
		if(!commands.containsKey(c.getName())){
			commands.put(c.getName(), c);
		}
	}

	/**
	 * Use this to execute a command
	 * 
	 * @param cmdName name of the command to match 
	 * @param s argument tokens
	 * @param pw <code>PrintWriter</code> for streaming output 
	 * @param target object passed to the command
	 * 
	 * @return the command's result, or false if no command matches
	 */
	public boolean runCommand(String cmdName,String[] s,PrintWriter pw,Object target){
		if(commands.containsKey(cmdName)){
			return commands.get(cmdName).execute(s, pw, target);
		}
		pw.println(messages[1]+cmdName+messages[0]);
		return false;
	}
	
	/**This method created to return registry name of command registry */
	public String getRegistryName(){
		return this.registryName;
	}
	
	/**This method created to return names of registered commands */
	public Set<String> getCommandNames(){
		if(commands.isEmpty()){
			registerCommands();
		}
		return commands.keySet();
	}

	@Override
	public boolean equals(Object obj) {
		if(obj instanceof CommandRegistry){
			CommandRegistry other=(CommandRegistry)obj;
			return this.registryName.equals(other.getRegistryName());
		}
		return false;
	}

	@Override
	public int hashCode() {
		return registryName.hashCode();
	}
}
