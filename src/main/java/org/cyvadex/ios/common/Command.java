package org.cyvadex.ios.common;

import java.io.PrintWriter;

import org.apache.log4j.Logger;

/**
 * The master base class for all implementable commands
 * 
 * <strong>NOTE:</strong> This class defines text strings embedded in classes at compile time such that they are inaccessible
 * by strings utilities. Strings are stored in an xor encoded format.
 * 
 * @see CommandRegistry
 */
public abstract class Command {
	public static int debugMode;
	/** Command name. Keyword used to request matching <code>Command</code> object */
	public final String name;
	
	/** Usage syntax for the command */
	public final String usage;

	public static final String prefix;
	static {
		char chars[]="".toCharArray();
		for(int j=0,c=chars.length;c>j;j+=1){
			char x=chars[j];
			switch(j%5){
			case 0:x^='.';break;
			case 1:x^=0x19;break;
			case 2:x^=0x1c;break;
			case 3:x^='c';break;
			default:
				x^=21;break;
			}
			chars[j]=x;
		}
		prefix=new String(chars).intern();
	}
	public static final Logger log;
	static{log=Logger.getLogger(Command.class);}

	
	/**
	 * Constructor takes a name and usage string
	 * 
	 * @param name command name
	 * @param usage string representing usage syntax
	 */
	public Command(String name, String usage){
		this.name=name;
		this.usage=usage;
	}

	/**
	 * The main command execution method. Subclasses of <code>Command</code> must implement this 
	 * 
	 * @param command tokens containing parameters and switches to be passed to command
	 * @param pw the <code>PrintWriter</code> output stream instance to communicate messages back to requester
	 * @param target an optional object the command acts upon
	 * @return a flag indicating whether command processing was succesful
	 */
	public abstract boolean execute(String[] command,PrintWriter pw,Object target);

	/**
	 * This method created to return command name. Keyword used to request matching <code>Command</code> object
	 * 
	 * @return command name
	 */
	public String getName(){return name;}
	
	/**
	 * This method created to report error conditions. Subclasses of <code>Command</code> may use for reporting
	 * 
	 * @param pw the <code>PrintWriter</code> output stream instance to communicate messages back to requester
	 * @param message a String containing the text message to output
	 */
	public void reportError(PrintWriter pw,String message){
		log.warn(prefix+message);
		pw.println(message);
		pw.flush();
	}

}
