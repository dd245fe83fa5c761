/*
 * Caches the values of a TiledContentHandler in a 3-D array addressed with 1-based coordinates.
 * init must run first because it sets dimensions and, when mode is above 0, allocates cells
 * (unless the handler is a FirstPositionMacNameContent); modes 2 and 3 also preload every cell.
 * With no array, reads go straight to the handler's loadCell and transformValue and writes go to
 * saveCell. flush writes stored cells back, and clearAll and clearCache empty local state and
 * notify the handler.
 */
package org.cyvadex.ios.nav.ref.locator.reloading;

import java.io.Serializable;
import java.util.Hashtable;

import org.apache.log4j.Logger;
import org.cyvadex.ios.nav.model.location.Location;

public class ContentCube implements Serializable { 

	   public final static long serialVersionUID = 1; 
	   public final static Logger logger= Logger.getLogger(ContentCube.class);
	   /**
	    * Index [x-1][y-1][z-1] holds cell (x,y,z); null means the cell has not been loaded.
	    */
	   public transient Object[][][] cells;
	   public transient Hashtable cache;
	   public transient byte mode;
	   public TiledContentHandler tiledContentHandler;
	   public  transient  int dimensions[];
	   

 	public ContentCube(Location location, TiledContentHandler tiledContentHandler) {
	 this.tiledContentHandler = tiledContentHandler;
    };
    
    /**
     * With cells: out of bounds gives null; an empty cell is loaded, transformed and stored; a
     * filled cell is transformed again and overwritten on every read. Without cells: the given
     * content, or a loaded one if it is null, is transformed and nothing is stored.
     */
    public final Object computeValue(int x, int y, int z, int actionType, int lod, Object content) {
      if (cells != null) {
      if (inBounds(x,y,z)) {
	    if (this.cells[x-1][y-1][z-1] == null ) {
	      content = this.tiledContentHandler.loadCell(x,y,z,actionType,lod);
	      content= this.tiledContentHandler.transformValue(x,y,z,actionType,lod,content);
	      setValue(x,y,z,content);
	      return this.cells[x-1][y-1][z-1];
	    }
      }else {
       
      return null;   			
      } 
      content= this.tiledContentHandler.transformValue(x,y,z,actionType,lod,cells[x-1][y-1][z-1]);
      this.setValue(x,y,z,content);
      return this.cells[x-1][y-1][z-1];
      }else {
       if (content == null) {
        content = this.tiledContentHandler.loadCell(x,y,z,actionType,lod);
       }
       return this.tiledContentHandler.transformValue(x,y,z,actionType,lod, content);
      }
      
    }

    public final TiledContentHandler getTiledContentHandler() {
      return this.tiledContentHandler;
    };
    
  public final void notifyCell(int x, int y, int z) {
    this.tiledContentHandler.setSize(x,y,z);
  };
    
  
  /**
   * dimensions is read after initialize, which receives this cube. Mode 0 or less leaves cells
   * null, so the cube then only passes calls to the handler.
   */
  public final void init(Location location, byte mode) {
    this.mode =mode;
    this.tiledContentHandler.initialize(location, this);
    this.dimensions=this.tiledContentHandler.getSize();
    if (mode > 0) {
     if ( !(this.tiledContentHandler instanceof FirstPositionMacNameContent)) {
    	 this.cells =new Object[this.dimensions[0]][this.dimensions[1]][this.dimensions[2]];
     }
     
     if (mode==2||mode==3) {
      fillAll();
    }
    }    
  }

    /**
     * Returns false out of bounds, or the handler's result when there is no array.
     */
    public final boolean setValue(int x, int y, int z, Object content) {
      if (this.cells !=null){
      if (inBounds(x,y,z)) {
    this.cells[x-1][y-1][z-1] = content;
    return true;
        }
        return false;
      }else {
    	  if(this.tiledContentHandler.saveCell(x,y,z,content)) {
    	    return true;
    	  }else {
    	    return false;
    	  }
      }
    };

    /**
     * Order is x outer, z inner. With dimensions {2,3,4}, cell (2,1,1) lands at ((1*3)+0)*4+0 =
     * 12. Each read goes through computeValue, so it also loads and stores cells.
     */
    public final Object[] collectCells(int actionType, int lod) {
      Object[] result = new Object[this.dimensions[0]*this.dimensions[1] * this.dimensions[2]];
       int p =0;
       for (int x=1; x <= this.dimensions[0]; x++)
        for (int y=1; y <= this.dimensions[1]; y++)
         for (int z=1; z <= this.dimensions[2]; z++) {
            result[p]= computeValue(x, y, z, actionType, lod, null);
            p++;
         }
       return result;
    }

  public final Object getCell(int x, int y, int z) {
    return computeValue(x,y,z,0,100,null);
   } 

   /**
    * Asks the handler each time, while dimensions keeps the size read in init.
    */
   public final int[] getDimensions() {
    return this.tiledContentHandler.getSize();
  }
      
  public final boolean isActive() {
      return this.tiledContentHandler.cacheReady;
   }
    
 
 public final boolean inBounds(int x, int y, int z) {
    boolean inside;
    inside=false;
    if (x > 0 && x <= dimensions[0] && y > 0 && y <= dimensions[1] && z > 0 && z <= dimensions[2]) {
     inside=true;
     return inside;
    }else{
     return inside;
    }
 } 
    
  /**
   * getCell already stores each value when cells exist; setValue then writes the same value again.
   */
  public final void fillAll() {
    if (this.cells != null ) {
     for (int x=1; x <= this.dimensions[0]; x++)
      for (int y=1; y <= this.dimensions[1]; y++)
       for (int z=1; z <= this.dimensions[2]; z++) {
         setValue(x,y,z,getCell(x,y,z));
       } 
  }
}  

    
    
    /**
     * In mode 3 onRelease is called before the write-back. Null cells are skipped.
     */
    public final void flush() {
      if (this.cells == null) return;
      if (this.mode==3) {
    	  this.tiledContentHandler.onRelease();
	  }
      for (int x=1; x <= this.dimensions[0]; x++)
        for (int y=1; y <= this.dimensions[1]; y++)
          for (int z=1; z <= this.dimensions[2]; z++) {
           Object content =this.cells[x-1][y-1][z-1];
           if (content != null) {
            this.tiledContentHandler.saveCell(x,y,z,content);
          }
       }  
    }

 public final Object[] getAllValues(){
      return collectCells(0, 100);
    }
    
    public final void clearAll() {
      if (this.cells != null && this.cells.length > 0) {
        for (int i=0; i < this.dimensions[0]; i++)
          for (int j=0; j < this.dimensions[1]; j++)
            for (int k=0; k < this.dimensions[2]; k++)
              this.cells[i][j][k] = null;
      }
      // Runs even when there is no array.
      this.tiledContentHandler.clearCache();
    }

    public final void clearCache() {
      if (cache != null) this.cache.clear();
       this.tiledContentHandler.reset();
    }
  }
