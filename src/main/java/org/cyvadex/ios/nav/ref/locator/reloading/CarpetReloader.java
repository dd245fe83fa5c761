package org.cyvadex.ios.nav.ref.locator.reloading;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.cyvadex.ios.nav.model.location.Site;
import org.cyvadex.ios.nav.pos.Position3D;
import org.cyvadex.ios.nav.ref.Carpet;
import org.cyvadex.ios.nav.ref.ReferencePoint;

/**
 * Selects and caches the Reference Point Carpets around the current
 * position that are used for Localisation.
 * The carpets are kept in a cache keyed by their cell index; carpets
 * that are no longer needed are evicted, newly loaded ones are handed
 * to the reference.
 */

public class CarpetReloader {
    public final float cellSize;
    	
	public float scale;	
	public boolean activated;
	public int[] currentCell; // row, column, layer
	
    public final ContentCube contentCube;
    public final TiledContentHandler handler;
    
    public final ReloadingCubeLocator config; // configuration handle
     
    public final Position3D origin; 
    public final Position3D extent;
    
    public final int[] tileCounts; 
    
    // bounds of the area around the current cell, used for a cheap check
    // whether the position has left it; kept in 2D world coordinates
    public final Position3D lowerBound;
    public final Position3D upperBound;
    public Position3D target;
   
    public byte state;
    public int targetRange;
    public int pointCount; // points registered so far
    public int pointLimit; // limit for registered points
    public int lastLevel; // layer of the cell used at the last key initialisation

    
   
    public final Hashtable<List<Integer>, CarpetEntry> carpetCache;
    
    public final List<List<Integer>> loadedKeys; // keys of newly loaded carpets
    public final List<List<Integer>> pendingKeys; // keys of carpets to be evicted
    public final List staleKeys;
    public final Set<List<Integer>> activeKeys; // cached keys still needed by the current query
    public List<Integer>[] keys; // all cached keys at the start of the current query
    
    // pointer to the 3d grid sampler
    public final SpiralGridSampler gridSampler;
    
    // cells to fetch from the grid sampler, and the index of the
    // next cell to handle
    public int[][] pendingCells;
    public int cellIndex;
    
    public CarpetReloader(final ReloadingCubeLocator config, 
                              final ContentCube contentCube)
    {
	this.config = config;
        carpetCache = new Hashtable<>();
        loadedKeys = new LinkedList<>();
        pendingKeys = new LinkedList<>();
        staleKeys = new LinkedList<>();
        activeKeys = new HashSet<>();
        lowerBound = new Position3D(Site.defaultLocation());
        upperBound = new Position3D(Site.defaultLocation());
        target = new Position3D(Site.defaultLocation());
        origin = new Position3D(Site.defaultLocation());
        extent = new Position3D(Site.defaultLocation());
        lastLevel = -10;
        state = -1;
        scale = 0.7f;
        pointLimit = 200;
        this.contentCube = contentCube;
        handler = contentCube.getTiledContentHandler();
        final float[] cs = handler.getCellSize();
        tileCounts = contentCube.getDimensions();
        final org.cyvadex.ios.nav.model.shape.Shape floor = contentCube.getTiledContentHandler().location.getSite().getShape();
        origin.x = floor.bounds().getPositionMin().x;
        origin.y = floor.bounds().getPositionMin().y;
    	origin.z = floor.minZ()/1000;
        extent.x = floor.bounds().getPositionMax().x;
        extent.y = floor.bounds().getPositionMax().y;
    	extent.z = floor.maxZ()/1000;
        cellSize = (cs[0]+cs[1])/2.0f;
        gridSampler = new SpiralGridSampler(contentCube, 40, ReloadingCubeLocator.getLevelSteps(config));
    }
    
    private void activate() {
	if(!activated) {
	    ReloadingCubeLocator.setCubesChanged(config, true); // reset
	}
	activated = true;
	scale = 1.0f;
    }
    
    private void deactivate() {
	if(activated) {
	    ReloadingCubeLocator.setCubesChanged(config, true); // reset
	}
	activated = false;
	scale = ReloadingCubeLocator.getScale(config);
    }
    
    // update the bounds around the current cell from the distance
    // values provided by the grid sampler
    private void computeLowerX(final int[] currentCell, final int distHeight) {
	if(currentCell[0] - distHeight <= 1) {
	    lowerBound.x = origin.x;
	}
	else {
	    lowerBound.x = cellSize * (currentCell[0] - 0.5f - (scale * (distHeight + 0.5f)));
	    
	    if(lowerBound.x < 0) {
		lowerBound.x = 0;
	    }
	    lowerBound.x += origin.x; // add origin
	}
    }
    
    private void computeLowerY(final int[] currentCell, final int distWidth) {
	if(currentCell[1] - distWidth <= 1) {
	    lowerBound.y = origin.y;
	}
	else {
	    lowerBound.y = cellSize * (currentCell[1] - 0.5f - (scale * (distWidth + 0.5f)));
	    
	    if(lowerBound.y < 0) {
		lowerBound.y = 0;
	    }
	    lowerBound.y += origin.y; // add origin
	}
    }
    
    private void computeUpperX(final int[] currentCell, final int distHeight) {
	if(currentCell[0] + distHeight >= tileCounts[0]) {
	    upperBound.x = extent.x;
	}
	else {
	    upperBound.x = cellSize * (currentCell[0] - 0.5f + (scale * (distHeight + 0.5f)));
	    upperBound.x += origin.x; // add origin
	}
    }
    
    private void computeUpperY(final int[] currentCell, final int distWidth) {
	if(currentCell[1] + distWidth >= tileCounts[1]) {
	    upperBound.y = extent.y;
	}
	else {
	    upperBound.y = cellSize * (currentCell[1] - 0.5f + (scale * (distWidth + 0.5f)));
	    upperBound.y += origin.y; // add origin
	}
    }
    
    private void flushCarpets() {
	final Carpet[] loaded = new Carpet[loadedKeys.size()];
	int count = 0;
	for(final List<Integer> key : loadedKeys) {
	    if(key != null) {
		if(!carpetCache.containsKey(key)) // just a safety measure
		    continue;
		final Carpet c = CarpetEntry.getCarpet(carpetCache.get(key));
		loaded[count++] = c;
	    }
	}
	// carpets are flushed at the reference here
	ReloadingCubeLocator.getReference(config).setCubes(loaded);
	// clear loadedKeys 
	loadedKeys.clear();
    }
    
    private void evictStaleCarpets() {
	for(final List<Integer> key : pendingKeys) {
	    if(key != null) {
		if(!carpetCache.containsKey(key)) { // just a safety measure
		    continue;
		}
		final Carpet c = CarpetEntry.getCarpet(carpetCache.get(key));
		// mark the carpet's points as no longer loaded
		for(final ReferencePoint rp : c.points) {
		    rp.loaded = false;
		}
		// remove the entire carpet
		carpetCache.remove(key);
	    }
	}
	ReloadingCubeLocator.getReference(config).applyPositionUpdates();
    }
    
     /**
     * Assigns new values to all internal update relevant variables.
     * @param targetRange
     * @param scale2
     */
    public void update(final int targetRange, 
                       final boolean scale2) 
    {
	
	this.targetRange = targetRange;
	pointLimit = targetRange;
	
	if(scale2) {
	    activate();
	}
	else {
	    deactivate();
	}	
    }
    
    /**
     * Checks if there is need to re-assign the interval of 
     * carpets needed to perform localisation
     * @param cellToUse current cell to use
     * @param forceUpdt force the check to perform update.
     */
    public boolean needsUpdate(final boolean forceUpdt, 
                               int[] cellToUse) 
    {
	
	if (ReloadingCubeLocator.getPosition(config) == null) {
	    return false;
	}
	
	target = ReloadingCubeLocator.getPosition(config);

	if (cellToUse == null) {
	    cellToUse = handler.toIndex(target);
	    if(cellToUse == null) {
		cellToUse = handler.toCellIndex(target);
		target = handler.cellCenter(cellToUse);
	    }
	}
	
	if(ReloadingCubeLocator.isBusy(config)) { // currently busy
	    return false;
	}
	
	if(target.x < lowerBound.x ||									   
	   target.y < lowerBound.y ||
	   target.x > upperBound.x ||
	   target.y > upperBound.y ||
	   lastLevel != cellToUse[2] || 
	   forceUpdt) // trigger the algorithm
	 {
	    return true;
	}
	return false;
    }
    
    public int[] findCell() {
	if(ReloadingCubeLocator.getPosition(config) != null) {
	    target = ReloadingCubeLocator.getPosition(config);
	    // get current cell index
	    final int[] cell = handler.toIndex(target);
	    return cell == null ? handler.toCellIndex(target) : cell;
	}
	return null;
    }
    
     /**
     * Gathers all keys to all currently loaded carpets, 
     * according to the computed interval parameters
     * @return false if location position not valid
     */
    public boolean initKeys() {
	currentCell = findCell();
	if(currentCell == null) {
	    state = -1;
	    return false;
	}
	lastLevel = currentCell[2];
	pointCount = 0;
	// gridSampler has a direct reference to the contentCube
	gridSampler.reset();
	gridSampler.propagate(config.directionCode());
	// now fill the keys with all mapped cubes
	keys = new List[carpetCache.size()];
	int count = 0;
	for(final Enumeration<List<Integer>> e = carpetCache.keys(); 
	    e.hasMoreElements();) 
	{
	    final List<Integer> key = e.nextElement();
	    keys[count++] = key;
	}
	
	// activeKeys are only needed for the current query
	activeKeys.clear();
	
	// the point limit is taken from the target range
	pointLimit = targetRange;
	// reset dependent internal pointers
	resetState();
	pendingCells = null;
	
	cellIndex = 0;
	
	return true;
    }
    
    /**
     * Computes the bounds for the current cell and evicts the cached
     * carpets that are not needed anymore.
     * @return true on success
     */
    @SuppressWarnings("null")
    public boolean updateKeys() {
	short[] distances;
	if(!activated) {
	    distances = gridSampler.smoothDistances(currentCell[2]);
	}
	else {
	    distances = gridSampler.getRow(currentCell[2]);
	}
	
	// update the upper/lowerX and Y Bounds
	// distances[1], distances[2]: upper x and y
	// distances[3], distances[4]: lower x and y
	
	computeUpperX(currentCell, distances[1]);  
	computeUpperY(currentCell, distances[2]);
	
	computeLowerX(currentCell, distances[3]);
	computeLowerY(currentCell, distances[4]);
	
	// compute differences
	pendingKeys.clear();
	
	//  pendingKeys: all cached keys not needed by the current query
	
	for(final List<Integer> key : keys) {
	    if(!activeKeys.contains(key)) {
		pendingKeys.add(key);
	    }
	}
	
	// only purge cache and update state if something needs to be changed
	if(loadedKeys.size() <= 0 &&  // nothing newly loaded
	   pendingKeys.size() <= 0 && // nothing to evict
	   !ReloadingCubeLocator.isChanged(config))  // no change flagged
	{ 
	    return true;
	}
	evictStaleCarpets();
	flushCarpets(); // hand the newly loaded carpets to the reference
	return true;
    }
    
    public byte getState() {
	return state;
    }
    
    public void resetState() {
	state = 0;
    }
    
     /**
     * Retrieves the Reference Point Carpets of the cells around the
     * current cell and loads them into memory until the point limit
     * is reached.
     */
    public void fetchCarpets() {
	// any value above 2 means we finished, so return   
	if(state > 2) {
	    return;
	}
	// target not yet achieved, so set state to working(1)
	state = 1;
	
	while(true) {
	    // enough points registered
	    if (pointCount >= pointLimit ) {
		state = 2;
		return;
	    }
	    // no cells pending, so ask the grid sampler for the next ones
	    if(pendingCells == null ) {
		pendingCells = gridSampler.locateWithin(currentCell);
		cellIndex = 0;
	    }
	    
	    
	    if(ReloadingCubeLocator.isCancelled(config)) {
		state = -1;
		return;
	    }
	    
	    if(pendingCells == null ) { // no more cells
		state = 3;
		return;
	    }
	    
	    for(; cellIndex < pendingCells.length; cellIndex++) {
		
		if(pendingCells[cellIndex] != null) {
		    final List<Integer> key = new ArrayList<>(3);
		    key.add(new Integer(pendingCells[cellIndex][0]));
		    key.add(new Integer(pendingCells[cellIndex][1]));
		    key.add(new Integer(pendingCells[cellIndex][2]));
				
		    if(pointCount > pointLimit) {
			state = 2;
			return;
		    }
		    
		    Carpet newCarpet = null;
		    short indexLimit = 0;
		    
		    // fetch carpet if it is not cached yet
		    if(!carpetCache.containsKey(key)) {
		    
			// initiate the fetch
			if (contentCube != null) {
			    newCarpet = (Carpet) contentCube.computeValue(pendingCells[cellIndex][0], 
								      pendingCells[cellIndex][1], 
								      pendingCells[cellIndex][2],
								      0,
								      100,
								      null);
			    if(newCarpet != null) {
				indexLimit = (short) newCarpet.points.size();
			    }
			}
			
			
		    } else {
			indexLimit = CarpetEntry.getRowIndex(carpetCache.get(key));
		    }
		    
		    if(ReloadingCubeLocator.isCancelled(config)) {
			state = -1;
			return;
		    }
		    
		    indexLimit = (short) Math.abs(indexLimit);
		    if(indexLimit >  0) {
			// new carpets are registered for the next flush
			if(!carpetCache.containsKey(key)) {
			    loadedKeys.add(key);					
			    carpetCache.put(key, new CarpetEntry(
						    config,
						    (Carpet) contentCube.computeValue(pendingCells[cellIndex][0], 
										      pendingCells[cellIndex][1], 
										      pendingCells[cellIndex][2],
										      0,
										      100,
										      newCarpet),
						    indexLimit,
						    (short) 0, // indices start with 0
						    (short) 100
				
					    )
			    );
			}
			else {
			    activeKeys.add(key);
			}
			pointCount += indexLimit;
		    }
		}
	    }
	    
	    pendingCells = null;
	}
    }
	
    /** 
     * Can be used to clear the internal cache at any time.
     * Evicts all cached carpets and resets the bounds.
     */
    public void clearCache() {
    		pendingKeys.clear();
    		for(final Enumeration<List<Integer>> e = carpetCache.keys(); 
    			e.hasMoreElements();) {
    			pendingKeys.add(e.nextElement());
    		}
    		evictStaleCarpets();
    		
    		carpetCache.clear();
    		pendingKeys.clear();
    		loadedKeys.clear();
    		staleKeys.clear();
    		upperBound.x=0; upperBound.y=0; upperBound.z=0;
    		lowerBound.x=0; lowerBound.y=0; lowerBound.z=0;
    		
    }

    public boolean isActivated() {
	return activated;
    }
    
    public static int getPointCount(final CarpetReloader locator) {
        return locator.pointCount;
    }
    
    public static int getLastLevel(final CarpetReloader locator) {
        return locator.lastLevel;
    }
    
    public static int getPointLimit(final CarpetReloader locator) {
        return locator.pointLimit;
    }
    
    public static void setPointLimit(final CarpetReloader locator, 
                              final int pointLimit) {
        locator.pointLimit = pointLimit;
    }
    
    public static void setScale(final CarpetReloader locator, 
                         final float scale) {
        locator.scale = scale;
    }
}
