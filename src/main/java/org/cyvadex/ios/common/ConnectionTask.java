package org.cyvadex.ios.common;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.UnknownHostException;

import org.cyvadex.ios.common.util.ThreadUtil;

/**
 * Connects a <code>Sequencer</code> to its host, retrying every five seconds until connected
 * or the sequencer is closing. Streams and socket are closed if the sequencer is closing.
 * 
 * @see Sequencer 
 */
public class ConnectionTask implements Runnable{
	public final Sequencer owner;
   final static public String[] messages={"","","",""};
   static{
		for(int i=0;messages.length>i;i+=1){
			char chars[]=messages[i].toCharArray();
			for(int j=0;chars.length>j;j+=1){
				char x=chars[j];
				switch(j%5){
				case 0:x^=75;break;
				case 1:x^=86;break;
				case 2:x^=39;break;
				case 3:x^=33;break;
				default:
					x^=18;break;
				}
				chars[j]=x;
			}
			messages[i]=new String(chars).intern();
		}
   }

	/**
	 * Constructor expects <code>Sequencer</code> instance to bind to.
	 * 
	 * @param o an appropriately initialized <code>Sequencer</code> instance used to source host and port
	 */
	public ConnectionTask(Sequencer o){
		super();
		this.owner=o;
	}
	
	@Override
	public void run() {
		boolean connected=false,dbg=Command.debugMode!=0;
	    while(!connected&&(dbg||!Sequencer.isClosing(owner))){
	        try {
	    		synchronized(owner){
	    			Sequencer.setSocket(owner, new Socket(Sequencer.getHost(owner),Sequencer.getPort(owner)));
	    			Sequencer.setWriter(owner,new PrintWriter(Sequencer.getSocket(owner).getOutputStream()));
	    			Sequencer.setReader(owner,new BufferedReader(new InputStreamReader(Sequencer.getSocket(owner).getInputStream())));connected=true;
	    		}
	        } catch (UnknownHostException uhe) {Sequencer.getLog().trace(messages[3]+Sequencer.getHost(owner));
	        } catch (IOException ioe) { 
	        	Sequencer.getLog().debug(messages[2]+Sequencer.getHost(owner)+""+Sequencer.getPort(owner)+messages[0],ioe);
	        }
	        int t=1000*5;
	        ThreadUtil.sleep(t);
	        if(dbg||connected||Sequencer.isClosing(owner))break;
	    }
	    if(Sequencer.isClosing(owner)){
	    	try{
	    		if(Sequencer.getReader(owner)!=null){
	    			Sequencer.getReader(owner).close();
	    		}
				if(Sequencer.getWriter(owner)!=null){
					Sequencer.getWriter(owner).close();
				}
				if(Sequencer.getSocket(owner)!=null){
					Sequencer.getSocket(owner).close();
				}
			} catch (IOException e) {
	        	Sequencer.getLog().warn(messages[1],e);
			}
	    }
	}

}
