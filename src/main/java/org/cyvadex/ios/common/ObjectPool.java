package org.cyvadex.ios.common;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.cyvadex.ios.common.conf.ConfigManager;

/**
 * A bounded pool of <code>IndexedNode</code> instances.
 * 
 * <p>
 * Released instances are reused before new ones are created.
 * Threads acquiring from an exhausted pool wait in FIFO order until an instance is released.
 * </p>
 * 
 */
public class ObjectPool {
	public int activeCount=0;
	public int freeCount;
	public final List<IndexedNode> freeList;
    public final List<Long> waitQueue;
    public long lastWaiter;

	
	static public final String messages[]={"",""};
	static{
		for(int i=0;messages.length>i;i+=1){
			char chars[]=messages[i].toCharArray();
			for(int j=0;chars.length>j;j+=1){
				char x=chars[j];
				switch(j%5){
				case 0:x^=8;break;
				case 1:x^=102;break;
				case 2:x^=73;break;
				case 3:x^=92;break;
				default:
					x^=105;break;
				}
				chars[j]=x;
			}
			messages[i]=new String(chars).intern();
		}
	}

	
	public ObjectPool(){
		this(Integer.parseInt(ConfigManager.instance.getValue(messages[0], messages[1])));
	}
	
	/**
	 * Creates a pool allowing the given number of instances to be acquired at once
	 */
	public ObjectPool(int capacity){
		this.freeCount=capacity;
	    freeList=Collections.synchronizedList(new LinkedList<IndexedNode>());
	    waitQueue=Collections.synchronizedList(new LinkedList<Long>());
	}
	
	/**
	 * Returns a free node, reusing a released one when available.
	 * When the pool is exhausted the calling thread is queued and waits until a release signals it.
	 * 
	 * @return free node holding the given key, or null if interrupted while waiting
	 */
	public final synchronized IndexedNode acquire(int dim,Object key){
		final long tid=Thread.currentThread().getId();
		boolean queued=false;
		while(true){
			if(this.freeCount!=0){
				boolean availed=freeList.size()>0;
				IndexedNode n=availed?freeList.remove(freeList.size()-1):new IndexedNode(this, dim, null);
				if(availed){n.setIndex(dim);}
				n.setValue(key);
				this.freeCount-=1;activeCount+=1;
				return n;
			}
			if(queued==false){
				waitQueue.add(tid);
				queued=true;
			}
			try{
				// all waiters are woken, only the signalled threads (taken off the queue) proceed
				do wait();while(waitQueue.contains(tid));
				queued=false;
			} catch (InterruptedException e) {
				return null;
			}
		}
	}
	
	/**
	 * Returns a node to the pool and signals the next queued thread
	 * @param n node to release
	 */
	public final synchronized void release(IndexedNode n){
		if(n!=null){
			n.setIndex(0);
			n.setValue(null);
			n.setNext(null);n.setPrev(null);
			n.setEarlier(null);n.setLater(null);
			freeList.add(n);
			freeCount+=1;activeCount-=1;
			if(waitQueue.size()>0){
				lastWaiter=waitQueue.remove(0);notifyAll();
			}
		}
	}
}
