package org.cyvadex.ios.common;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.UnknownHostException;

import org.cyvadex.ios.common.util.ThreadUtil;

/**
 * Connects a <code>SocketClient</code> to its host, retrying every five seconds until connected
 * or the sequencer is closing. Streams and socket are closed if the sequencer is closing.
 * 
 * @see SocketClient 
 */
public class ConnectionTask implements Runnable{
	public final SocketClient owner;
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
	 * Constructor expects <code>SocketClient</code> instance to bind to.
	 * 
	 * @param o an appropriately initialized <code>SocketClient</code> instance used to source host and port
	 */
	public ConnectionTask(SocketClient o){
		super();
		this.owner=o;
	}
	
	@Override
	public void run() {
		boolean connected=false,dbg=Command.debugMode!=0;
	    while(!connected&&(dbg||!SocketClient.isClosing(owner))){
	        try {
	    		synchronized(owner){
	    			SocketClient.setSocket(owner, new Socket(SocketClient.getHost(owner),SocketClient.getPort(owner)));
	    			SocketClient.setWriter(owner,new PrintWriter(SocketClient.getSocket(owner).getOutputStream()));
	    			SocketClient.setReader(owner,new BufferedReader(new InputStreamReader(SocketClient.getSocket(owner).getInputStream())));connected=true;
	    		}
	        } catch (UnknownHostException uhe) {SocketClient.getLogger().trace(messages[3]+SocketClient.getHost(owner));
	        } catch (IOException ioe) { 
	        	SocketClient.getLogger().debug(messages[2]+SocketClient.getHost(owner)+""+SocketClient.getPort(owner)+messages[0],ioe);
	        }
	        ThreadUtil.sleep(1000*5);
	        if(dbg||connected||SocketClient.isClosing(owner))break;
	    }
	    if(SocketClient.isClosing(owner)){
	    	try{
	    		if(SocketClient.getReader(owner)!=null){
	    			SocketClient.getReader(owner).close();
	    		}
				if(SocketClient.getWriter(owner)!=null){
					SocketClient.getWriter(owner).close();
				}
				if(SocketClient.getSocket(owner)!=null){
					SocketClient.getSocket(owner).close();
				}
			} catch (IOException e) {
	        	SocketClient.getLogger().warn(messages[1],e);
			}
	    }
	}

}
