/*
 * Keeps per-location content cubes for reference points, access points and first-position data on
 * the location tree under ModelGlobals.rootLocation, and drives their life cycle.
 * dispatchRecursive walks that tree in pre-order and applies one byte-coded action to every
 * entity. The actions are create, attach, collect nearby inactive cubes, collect reference points,
 * flush and clear caches. doInitialize reads configuration, resolves the content keys, optionally
 * creates and then attaches the cubes, and builds the locators and listeners. doShutdown saves
 * meta information, optionally refreshes, and may flush and archive the site. The fields
 * currentCube, bounds, the three keys and the loaded and saving flags are shared across these
 * calls, and static accessors let other classes reach the private helpers through an instance.
 */
package org.cyvadex.ios.nav.ref.locator.reloading;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.cyvadex.ios.common.Keys;
import org.cyvadex.ios.common.RegistryHub;
import org.cyvadex.ios.common.ZipUtils;
import org.cyvadex.ios.common.conf.ConfigManager;
import org.cyvadex.ios.common.conf.ConfigStore;
import org.cyvadex.ios.common.startup.RefCountedStartable;
import org.cyvadex.ios.common.util.io.FileUtil;
import org.cyvadex.ios.nav.model.ModelGlobals;
import org.cyvadex.ios.nav.model.base.Entity;
import org.cyvadex.ios.nav.model.content.ContentKey;
import org.cyvadex.ios.nav.model.location.Location;
import org.cyvadex.ios.nav.model.location.Site;
import org.cyvadex.ios.nav.model.shape.Box2DH;
import org.cyvadex.ios.nav.pos.Point2D;
import org.cyvadex.ios.nav.pos.Position3D;
import org.cyvadex.ios.nav.ref.AccessPoint;
import org.cyvadex.ios.nav.ref.Carpet;
import org.cyvadex.ios.nav.ref.CarpetMetaInfo;
import org.cyvadex.ios.nav.ref.CubeReference;
import org.cyvadex.ios.nav.ref.FingerprintProvider;
import org.cyvadex.ios.nav.ref.ReferencePoint;
import org.cyvadex.ios.nav.ref.locator.apposbased.AccessPointCollector;

public class ReloadingLocator extends RefCountedStartable 
{
	/**
	 * Filled once by the static initializer; entries are addressed by fixed index throughout as
	 * configuration keys, content key names and log text.
	 */
	public static final String[] strings;

	public static final Logger log;

	static {
		// decode the encoded string table
		String[] encoded = {
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "" };
		// Each entry is rebuilt character by character into a parallel array, so indexes stay
		// aligned with the source table.
		String[] decoded = new String[encoded.length];

		for (int i = 0; i < encoded.length; i++) {
			char[] chars = encoded[i].toCharArray();

			for (int j = 0; j < chars.length; j++) {
				// The XOR value is chosen by character position modulo 5. Positions 0, 5 and 10
				// share one value, and position 7 uses the third value (k = 2). Applying the same
				// XOR again restores the input.
				int k = j % 5;
				chars[j] = (char) (chars[j] ^ (k == 0 ? 17 : k == 1 ? 119 : k == 2 ? 12 : k == 3 ? 40 : 38));
			}

			// Interning makes equal decoded strings share a single instance.
			decoded[i] = new String(chars).intern();
		}

		strings = decoded;
		log = Logger.getLogger( ReloadingLocator.class );
	}

    /**
     * Set by initKeys. Under this key each location stores its reference point cube, and every
     * CubeLocator built here is constructed with it, so initKeys must run before any locator is
     * created.
     */
    public ContentKey referencePointKey;
    
	/**
	 * Written only through setDirty; doShutdown runs a refresh only when this and
	 * refreshOnShutdown are both true.
	 */
	public boolean dirty;

    public CubeLocator defaultIndex;
    public ContentCube currentCube;
    /**
     * One CubeLocator per sender object, created lazily by cubeIndexFor, reset by releaseCaches
     * and cleared in the saving branch of doShutdown.
     */
    public final Hashtable cubeIndexes;
    /**
     * Created lazily by getCallback and set to null at shutdown; while it is null, notifyCubes
     * does nothing.
     */
    public ContentLoader callback;
    
    /**
     * Starts from configuration and is set by finishLoading; once true, notifyCubes calls
     * finishLoading instead of handing cubes to the loader.
     */
    public boolean loaded;
    public boolean preloadEnabled;
    public boolean debugEnabled;
    public boolean refreshOnShutdown;
    public boolean saveOnShutdown;
                
    /**
     * Search box reused for every search: findCubesNear overwrites it and collectCubes reads it
     * during the same tree walk.
     */
    public final Box2DH bounds = new Box2DH();
    public final int margin;

    public AccessPointCollector apPosLocator;
    /**
     * Parsed from configuration in doInitialize and passed to every cube's init. Modes 2 and 3 let
     * configuration decide saveOnShutdown, and mode 4 forces it on.
     */
    public byte mode;
    public AccessPointLocator helper;
    public ContentKey firstPositionMacNameKey;
    public ContentKey accessPointKey;
	/**
	 * Set by finishLoading and reset at the end of doShutdown, so loading completes at most once
	 * per start and shutdown cycle.
	 */
	public boolean saving;
    
    public ReloadingLocator()
    {
        this.margin = 100000;
        this.cubeIndexes = new Hashtable();
    }
    
    /**
     * Walks with a null bag, so it suits only actions that never add to the bag.
     */
    private List dispatch( Entity entity, byte action, byte param )
    {
        return dispatchRecursive( entity, action, param, null );
    }

    /**
     * Action codes are 0 create, 1 attach, 2 collect reference points (param 20 feeds
     * apPosLocator, 21 fills the bag), 3 collect cubes (param 31), 4 cache action (params 41 to
     * 43) and 5 flush. Each entity is handled before its children, and the one bag is shared by
     * the whole walk and returned to the caller.
     */
    private List dispatchRecursive( Entity e, byte action, byte param, List bag )
    {
        // pre-order actions on e
    	if( action == 0 )
            createCubes( e );

        if( action == 1 )
            attachCubes( e );

        if( action == 3 )
            collectCubes( e, param, bag );

        if( action == 2 )
            collectReferencePoints( e, param, bag );

        if( action == 5 )
            clearCubes( e, param );
        
        if( action == 4 )
        	handleCubeAction( e, param );

        // then the same action on e's children

        Entity[] children = e.getChildren();

        // An empty child array ends the recursion; otherwise every child from 0 to length-1 is
        // visited with the same bag.
        if( children.length != 0 ){
        	for (int i = 0, loopTo = children.length - 1; i <= loopTo; i++) 
        		dispatchRecursive( children[i], action, param, bag );
        }

        return bag;
    }


    /**
     * Entities that are not Locations throw on the cast, and the exception is swallowed so the
     * walk continues. Only key 31 acts: it adds the reference point cube when that cube is
     * inactive and the location's shape bounds intersect the current search box.
     */
    private List collectCubes( Entity e, byte key, List bag )
    {
    	ContentCube cube;

        try{
            Location loc = (Location)e;
            
            if (key == 31){
	            cube = (ContentCube)loc.content.get( this.referencePointKey );
	
	            if( cube != null ){
	                if( !cube.isActive() ){
	                	if( loc.getShape().bounds().intersects( this.bounds ) )
       		                bag.add( cube );
	                }
	            }
	        }
            }
	        catch (ClassCastException cce) {
	        }
	        
        return bag;
    }

    /**
     * Builds a square box 100000 units either side of the position in x and y. For example, (5000,
     * 2000) gives min (-95000, -98000) and max (105000, 102000). Returns null for null coordinates
     * or when nothing matches; otherwise it returns a Vector copy of the matches.
     */
    private Vector findCubesNear( Position3D coords )
    {
        Vector result = null;

        if( coords == null )
            return result;

        Point2D pmin = coords.toPoint2D();
        Point2D pmax = coords.toPoint2D();
        pmin.x -= 100000;
        pmin.y -= 100000;
        pmax.x += 100000;
        pmax.y += 100000;
        this.bounds.setPositionMin( pmin );
        this.bounds.setPositionMax( pmax );

        // collect the inactive reference point cubes whose bounds intersect the search box
        List retVal = dispatchRecursive( 
                ModelGlobals.rootLocation.getSite(), 
                (byte) 3, 
                (byte) 31, new ArrayList() );

        if( retVal.size() != 0 ){
            result = new Vector( retVal.size() );

            for(int i = 0; i < retVal.size(); i++) 
                result.add( retVal.get( i ) );
            // The temporary list is emptied once its contents are copied into the Vector.
            retVal.clear();
        }

        return result;
    }
    
    /**
     * Climbs from where through its parents until a location holds an entry under what, and
     * returns that location. It returns the root site when where is already the site or when no
     * holder is found on the chain.
     */
    private Location findLocationWithContent( Location where, ContentKey what )
    {
        Object business; 
        Site root   = ModelGlobals.rootLocation.getSite();

        if( where == ModelGlobals.rootLocation.getSite() )
            return root;

        while( where != ModelGlobals.rootLocation ||
               (( business = where.content.get( what )) != null )){

            business = where.content.get( what );

            if( business == null )
                where = (Location)where.getParent();
			else
                break;
        }// end while

        return business == null ? root : where;
    }
	

    /**
     * Null coordinates give null. Without an origin the site resolves the position; otherwise the
     * origin is tried first and the site is the fallback when the origin finds nothing.
     */
    private Location findLocation( Position3D coords, Location origin )
    {
        if( coords == null )
            return null;

        if( origin == null )
            return (Location)ModelGlobals.rootLocation.getSite().locateAt( coords );

        Location result = (Location)origin.locateAt( coords );

        if( result == null )
            result = (Location)ModelGlobals.rootLocation.getSite().locateAt( coords );

        return result;
    }


    /**
     * The static helpers from here on delegate to an instance's private methods or fields, so
     * classes holding a ReloadingLocator can reach them.
     */
    public static Vector findCubesNearOf( ReloadingLocator self, Position3D coords )
    { return self.findCubesNear( coords ); }
    
    public static ContentCube getCurrentCube( ReloadingLocator refloc ){
    	return refloc.currentCube;
    }
 
    public static void setDirty( ReloadingLocator refloc, boolean arg ){ 
    	refloc.dirty = arg; }
    
    public static ContentKey getFirstPositionMacNameKey( ReloadingLocator refloc )
    { return refloc.firstPositionMacNameKey; }
    
	 public static ContentKey getReferencePointKey( ReloadingLocator refloc )
	 { return refloc.referencePointKey; }
	
	 public static Location findLocationWithContentOf( ReloadingLocator refloc, Location where, ContentKey what )
     { return refloc.findLocationWithContent( where, what ); }
     
	 public static ContentKey getAccessPointKey( ReloadingLocator refloc )
     { return refloc.accessPointKey; }

     public static void updateCubesOf( ReloadingLocator self, ContentCube[] cubes )
     { self.notifyCubes( cubes ); }
     
     public static Location findLocationOf( ReloadingLocator refloc, Position3D coords, Location origin )
     { return refloc.findLocation( coords, origin ); }


    /**
     * The first request from a sender creates its locator with the current referencePointKey, and
     * later requests from the same sender return that instance.
     */
    private CubeLocator cubeIndexFor( Object sender )
    {
        CubeLocator result;

        if( cubeIndexes.containsKey( sender ))
                result = (CubeLocator)cubeIndexes.get( sender );
        else{
        	result = new CubeLocator( this, this.referencePointKey );	
        	this.cubeIndexes.put( sender, result );
        }

        return result;
    }


    
    /**
     * Resolves the three keys by name from the string table. When the configuration flag is true,
     * each key that resolved to non-null is marked persistent.
     */
    private void initKeys(){
    	referencePointKey       = ModelGlobals.contentStore.contentKey( strings[2] );
    	firstPositionMacNameKey = ModelGlobals.contentStore.contentKey( strings[4] );
    	accessPointKey          = ModelGlobals.contentStore.accessKey( strings[3] );

        if( Boolean.valueOf( ConfigManager.store.getOrDefault( strings[1], Keys.FALSE_TEXT ) ).booleanValue() == true ){

        	if(referencePointKey != null)
                this.referencePointKey.isPersistent = true; 
        	
        	if(this.firstPositionMacNameKey != null)
                this.firstPositionMacNameKey.isPersistent = true; 
        	
        	if(accessPointKey != null)
                this.accessPointKey.isPersistent = true; 
        }
     }
    
    /**
     * Calls init with this location and the configured mode on every ContentCube in the entity's
     * content. Values that are not cubes throw ClassCastException and are skipped, and a null
     * values array only logs an error.
     */
    private void attachCubes( Entity origin )
    {
        if( origin == null ){
        	log.error(strings[7] );
            return;
        }
        
        Object[] cubes = origin.content.values();
        
        log.debug(strings[5] + ((Location)origin).toString() );

        if( cubes != null ) {
            for (int i = 0, loopTo = cubes.length - 1; i <= loopTo; i++) {
          	Object cube = cubes[i];
                if( cube != null ){
                	try{
                         ((ContentCube)cube).init( (Location)origin, mode );
                	}
                	catch(ClassCastException e){
                		continue;
                	}

                }
            }
        
        }
        
       	else
       		log.error(strings[6] );
    }


    /**
     * Hands the cubes to the callback, or finishes loading instead
     * once loading has been flagged.
     */
    private void notifyCubes(ContentCube[] cubes)
    {
    	ContentLoader loader = this.callback;

    	if( loader == null )
    		return;

    	// Once loaded is set, each notification is routed to finishLoading, which returns at once
    	// while saving is still set.
    	if( this.loaded ){
    		finishLoading();
    		return;
    	}

    	loader.setCubes(cubes);
    }

    
    /**
     * 
     * Collects all reference points into one carpet and registers it;
     * runs only once until shutdown.
     * 
     */
    public void finishLoading(){
    	
    	// Repeat calls return here until doShutdown clears saving.
    	if(saving)
    		return;
    	
    	this.loaded = true;
    	this.saving = true;
    	
	    // Only logs an error when no FingerprintProvider is registered; loading proceeds either
	    // way.
	    final FingerprintProvider provider = 
	  		  (FingerprintProvider)RegistryHub.find(FingerprintProvider.class);

	  if( provider == null )
		  	log.error(strings[11]);
	  else
				provider.isReady();
   
     Carpet self = new Carpet();
	  // Action 2 with param 21 gathers every reference point of every location into this carpet's
	  // points list.
	  dispatchRecursive( ModelGlobals.rootLocation.getSite(), 
	  		               (byte) 2, 
	  		               (byte) 21, self.points );
	  
	  CubeReference.getInstance().addCarpets(new Carpet[] { self });

	  
	  // adjust the counter for reference points only if no carpet meta info is stored
	   
	  final ContentKey key = 
			  ModelGlobals.contentStore.metaKey( strings[9] );
	   
	  // Only when no carpet meta is stored, maxSize becomes the highest point Id plus one. For
	  // example, Ids 3, 9 and 4 give 10, and no points give 1.
	  if(ModelGlobals.rootLocation.content.get( key ) == null){
	         

	  		 int maxId = 0;  
	       
	         Iterator i = self.points.iterator();
	  
	         while( i.hasNext() ){ 
	        	 final ReferencePoint p = ((ReferencePoint)i.next());

	             if( maxId < p.Id ) 
	            	 maxId = p.Id;
	         }
	  	
	  		ReferencePointContent.maxSize = maxId + 1; 
	  	      
		    log.debug(strings[12] 
	                                     + ReferencePointContent.maxSize );
	  }

	  ConfigManager.store.trigger( strings[13] );

    }

    /**
     * 
     * Creates the cubes of the site.
     * 
     */
    private void createAll(){
    	
        // The param -1 is not read by the create action.
        dispatch( 
                ModelGlobals.rootLocation.getSite(), 
                (byte) 0, 
                (byte) -1 );
    }
    
    

    
    /**
     * Calls init on every cube of every location. doInitialize runs this after the optional
     * createAll, so freshly created site cubes are initialized too.
     */
    private void loadAll(){
    	
        dispatch( 
                ModelGlobals.rootLocation.getSite(), 
                (byte) 1, 
                (byte) -1 );
    	
    }

    
    /**
     * Only a Site gets cubes. Three new cubes are stored under the three keys, one each for
     * reference points, access points and first-position data, and each gets notifyCell(1,1,1)
     * first. Non-Location entities print a stack trace and the walk moves on.
     */
    private void createCubes( Entity origin ){
    	
    	  try{
    		  	Location loc = (Location)origin;
    		    
    		    System.out.println(loc.toString());
    	        if( loc instanceof Site ){
    	        	
    	    		// The reference point content receives an info entry before its cube is built
    	    		// around it.
    	    		ReferencePointContent rpc = new ReferencePointContent(loc);
	      	    		
					rpc.putInfo(ReferencePointContent.infoKey, strings[14]);
	      	    	
	      	        ContentCube c = new ContentCube( loc, rpc );
	      	        c.notifyCell(1,1,1);
	      	        loc.content.put( referencePointKey, c );
	    
	      	        
	      			 c = new ContentCube( loc, 
	                        new AccessPointContent(loc) );
	      			c.notifyCell(1,1,1);
	      	        loc.content.put( accessPointKey, c );
    	    		
  	
  	  		        c = new ContentCube( loc, 
	                        new FirstPositionMacNameContent(loc) );
	  	  		c.notifyCell(1,1,1);
	  	        loc.content.put( firstPositionMacNameKey, c );
    	    	  }
    	    
  	     }
        	catch(ClassCastException e){
                e.printStackTrace();
        	}
    	
    }
    
    /**
     * Flushes the reference point cube and the access point cube when their keys exist; the
     * first-position cube is not touched. Any exception, including a failed cast, is logged with
     * its message.
     */
    private void clearCubes( Entity origin, byte key ){
    	
    	try{
    		ContentCube cube = null;
    		Location loc = (Location)origin;
    		
    		if(this.referencePointKey != null)
            {
	    		cube = (ContentCube)loc.content.get( referencePointKey );
	    		
	    		if(cube != null)
	    			cube.flush(); 		
            }
    		if(this.accessPointKey != null)
            {
	    		cube = (ContentCube)loc.content.get( accessPointKey );
	    		
	    		if(cube != null)
	    			cube.flush(); 		
            }
				
    	}
    	 catch(Exception e){
    	 
	         log.error(strings[0] + e.getMessage() );
	    }

    }
    
    /**
     * Runs once per visited entity, so the current cube's handler is reset at every location. Each
     * value in the reference point cube is cast to a Carpet: param 20 feeds each point to
     * apPosLocator, param 21 adds it to a non-null list, and any other param does nothing. A value
     * that is not a Carpet aborts the rest of that location's values.
     */
    private void collectReferencePoints( Entity origin, byte key, List list ){

    	Object[] locs = null;
    	
    	if( this.currentCube != null )
			   this.currentCube.getTiledContentHandler().reset(); 	
    	
		 try{
	    		ContentCube cube = null;
	    		Location loc = (Location)origin;

	            cube  = (ContentCube)loc.content.get( this.referencePointKey );
	            
	            if( cube != null ){
	                locs = cube.getAllValues();

	                for(int j = 0, u = locs.length; j < u; j++) {
	          		Object self = locs[j];
	                    if( self != null ){
	                        Carpet points = (Carpet)self;

	                        for(int k = 0; k < points.points.size(); k++) {
	                    	final ReferencePoint p = points.points.get(k);
	        	
	                        	// 20: feed the access point collector
	                        	if( key == 20){
	        	                  	apPosLocator.addReference(p); 
	                        		continue;	
	                        	}
	                        	 
	                            // 21: gather into the given list
	                            if( key == 21 ){
	                            	if(list != null)
	                            	  list.add(p);
	                            	continue;
	                            }
	                        }
	                    }
	                }
	            }
	    	}
	     	catch(ClassCastException e){
	            e.printStackTrace();
	
	    	}
    	
    }
    
    
    /**
     * When the configuration flag is set and the root holds carpet meta, maxSize is taken from the
     * stored value instead of being derived later in finishLoading.
     */
    private void restoreCarpetMeta(){
    	
    	 if( Boolean.valueOf( ConfigManager.store.getOrDefault( strings[10], Keys.FALSE_TEXT ) ).booleanValue() == true ){
    		 
    		 ContentKey key = ModelGlobals.contentStore.metaKey( strings[9] );
    		 
    		 if( ModelGlobals.rootLocation.content.get( key ) != null ){
    		  	ReferencePointContent.maxSize = 	
    		  		((CarpetMetaInfo)ModelGlobals.rootLocation.content.get( key )).getValue();
    		 
    		    log.debug(strings[8] 
                                                                 + ReferencePointContent.maxSize );
    		 }
    	 }
    	
    }
    
    /**
     * When its flag is set and maxSize differs from 0x186a0, maxSize is written into a persistent
     * meta entry on the root location, where restoreCarpetMeta reads it on the next start.
     */
    private void saveCarpetMeta(){
   	
    	 if( Boolean.valueOf( ConfigManager.store.getOrDefault( strings[38], Keys.FALSE_TEXT ) ).booleanValue() == true ){
    		 
            if( ReferencePointContent.maxSize != 0x186a0 ){
    		 final ContentKey key      = ModelGlobals.contentStore.metaKey( strings[9] );
    		 		 key.isPersistent = true;
    		 
    		 final CarpetMetaInfo meta = new CarpetMetaInfo(); 

    		       meta.setValue( ReferencePointContent.maxSize );

    		       ModelGlobals.rootLocation.content.put( key, meta );
    		       log.debug( strings[37] 
                            		                           + ReferencePointContent.maxSize );
             }
   	 }
    	
    }


    
    /**
     * Maps 41, 42 and 43 to the reference point, access point and first-position keys. Key 43
     * clears only the handler cache, while the others clear the whole cube. The method returns
     * false for other keys, a missing cube or a non-Location entity, and the dispatcher ignores
     * the result.
     */
    private boolean handleCubeAction( Entity loc, byte key ){
    	
    	ContentCube cube    = null;
    	
    	ContentKey keyOwner = null;
    	
    	// 41: reference point caches, 42: access point caches, 43: first position caches
    	if(key == 41)
    		keyOwner = referencePointKey;
    	
    	
        else if(key == 42)
        	keyOwner = accessPointKey;
    	
        else if(key == 43)
    		keyOwner = firstPositionMacNameKey;
    	
    	if(keyOwner == null)
    		return false;
    	
    	try{
    		final Location _loc = (Location)loc;
    		cube = (ContentCube)_loc.content.get(keyOwner);
       		
       		if(cube != null){
       			
       			
       			if(key == 43){
       				cube.getTiledContentHandler().clearCache();
       				return true;
       			} 
       			   			
       			cube.clearAll();
       			return true;
       		}	
       		
       		return false;
   
    	}
    	catch(ClassCastException e){
            e.printStackTrace();
            return false;
    	}
    }

    /**
     * Each sender gets its own CubeLocator through cubeIndexFor.
     */
    public Location locate( Object sender, Position3D coord )
    { return CubeLocator.locateWith( cubeIndexFor( sender ), coord ); }


    /**
     * The loader is created and initialized on the first call; later calls return that same
     * instance.
     */
    public ContentLoader getCallback(String id ){
    
        if( this.callback == null ){
        	
        	this.callback = new ReloadingCubeLocator();

            this.callback.initialize();
        }

        return this.callback;
    }

    /**
     * Requires apPosLocator, which only doInitialize creates. After resetting the current cube,
     * all reference points are fed to the collector (action 2, param 20) before it loads them and
     * groups them by cube.
     */
    public void refresh( boolean batchload ){
    	
    	if( this.currentCube != null )
 		   this.currentCube.getTiledContentHandler().reset(); 
    	
    	// hand all reference points to the access point collector
    	dispatch( ModelGlobals.rootLocation
    			                 .getSite(), (byte) 2, (byte) 20);
    		
    	apPosLocator.loadReferences();
        apPosLocator.groupByCube( batchload ); 
    }


    
    /**
     * Delegates with mode 'a'.
     */
    public boolean setAccessPoint( AccessPoint point ){
    	return this.setAccessPointWithMode(point, 'a');
    }
    
    
    /**
     * Finds the access point's location through the helper and fetches its access point cube,
     * creating and storing one if the store has none. When that cube differs from currentCube, the
     * old cube's handler is reset before the switch. The change is applied through the current
     * cube's handler, which must be an AccessPointContent.
     */
    public boolean setAccessPointWithMode( AccessPoint point, char mode )
    {
        Location loc = 
        	tryStart().locate( point );
        ContentCube cube = 
        	(ContentCube)ModelGlobals.contentStore.getCube( loc, accessPointKey );

        if( this.currentCube != cube || this.currentCube == null ){
            if( cube == null ){
                cube = new ContentCube( loc, new AccessPointContent( loc ) );
                ModelGlobals.contentStore.putCube( loc, accessPointKey, cube );
            }

            if( this.currentCube != null )
                this.currentCube.getTiledContentHandler().reset();

            this.currentCube = cube;
        }

        return ((AccessPointContent)this.currentCube.getTiledContentHandler()).applyChange( point, mode );
    }
    
    /**
     * Creates the AccessPointLocator on first use and reuses it afterwards.
     */
    public AccessPointLocator tryStart(){
        if( helper == null )
        	helper = new AccessPointLocator( this );

        return helper;
     }
    
    /**
     * Reads the configuration, sets up the content keys and cubes and
     * registers the configuration listeners.
     *
     * @return always <code>true</code>.
     */
    @Override
    public boolean doInitialize() {
        
  
    	// Byte.parseByte throws NumberFormatException if the configured value is not a byte.
    	this.mode = 
    		java.lang.Byte.parseByte(ConfigManager.store.getOrDefault(strings[17], "0"));
    	
    	// Modes 2 and 3 read the flag from configuration and mode 4 overrides to true. Any other
    	// mode, for example 0, leaves saveOnShutdown false.
    	saveOnShutdown = ((mode == 2) ||
    			(mode == 3)) ? 
    					Boolean.parseBoolean(
                        ConfigManager.store.getOrDefault(
                            strings[25],
                            Keys.FALSE_TEXT)): false;

     saveOnShutdown = (mode == 4) ? 
    				     true: saveOnShutdown;

     // Keys must exist before cubes are created or attached and before any CubeLocator is built.
     initKeys();
    	
     this.loaded  			 = 
        Boolean.valueOf(ConfigManager.store.getOrDefault(strings[16], Keys.FALSE_TEXT)).booleanValue();
     debugEnabled 			 = 
         Boolean.valueOf(ConfigManager.store.getOrDefault(strings[23], Keys.FALSE_TEXT)).booleanValue();
     preloadEnabled  		 = 
         Boolean.valueOf(ConfigManager.store.getOrDefault(strings[21], Keys.FALSE_TEXT)).booleanValue();

     
     if(preloadEnabled)
    	 createAll();

     
     // The memory in use, in kilobytes, is logged before and after loadAll to show its cost.
     log.debug(strings[18] 
    		                                   + (((Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / (long)1024)) + strings[15] );
     loadAll();
     log.debug(strings[18] 
                                                 + (((Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / (long)1024)) + strings[15] );
     
 
     // defaultIndex and apPosLocator are built after the cubes are attached; releaseCaches and
     // refresh depend on them.
     defaultIndex = new CubeLocator( this, this.referencePointKey );
     apPosLocator = new AccessPointCollector( ModelGlobals.rootLocation.getSite(), this );

     
     ConfigStore store = ConfigManager.store;
     		     // Registers listeners that receive this instance, each with a default value.
     		     store.putChecked(strings[24]
    		               , strings[22], new ReloadTriggerListener(this));
     		     store.putChecked(strings[20]
        		               , Keys.FALSE_TEXT, new ReloadFlagListener(this));

    
     refreshOnShutdown  		 = 
    		                     Boolean.valueOf(ConfigManager.store.getOrDefault(strings[19], Keys.FALSE_TEXT)).booleanValue();
   
     // restore the meta info associated with the carpet
     restoreCarpetMeta();
    	
     return true;
    }



    @Override
    public void doShutdown() {
    	
    	// Meta is saved before any refresh or flush changes the cubes.
    	saveCarpetMeta();
    	
    	if( this.dirty && 
    		this.refreshOnShutdown )
    		refresh( false );
    	
    	if( this.currentCube != null ){
    		  this.currentCube.getTiledContentHandler().reset();
    	}
    	
    	this.currentCube = null;
    	
        if( this.saveOnShutdown ){
        	
        	// Flushes the reference point and access point cubes everywhere, then gathers the
        	// reference points that remain into a list whose size is logged.
        	if( Boolean.valueOf( ConfigManager.store.getOrDefault( strings[30], Keys.FALSE_TEXT ) ).booleanValue() == true ){
                dispatch( ModelGlobals.rootLocation
                                                 .getSite(), (byte) 5, (byte) -1);

            	final List archive = dispatchRecursive( ModelGlobals.rootLocation
	                		                                                    .getSite()
	        , (byte) 2
    				, (byte) 21, new ArrayList() );

                log.warn(strings[27] );
                log.warn( strings[32]
        + ModelGlobals.rootLocation.getSite().shortLocationName 
        + strings[33] + archive.size() );

                log.warn(strings[27] );

                if( archive.size() != 0 ){
                	if( Boolean.valueOf(
                			ConfigManager.store.getOrDefault( 
                					strings[28], Keys.FALSE_TEXT ) ).booleanValue() == true ){

                    	// The site's directory under the configured base path is zipped into an
                    	// archive path. A copy is then made whose name has the current time in
                    	// milliseconds inserted before each occurrence of the suffix, so
                    	// successive shutdowns keep separate copies.
                    	String path = 
                			ConfigManager.store.getOrDefault( strings[35]
       	                		                                                  	  , 
       	                		                                                  	  strings[26] );

                         final String loc  = 
                    		 ConfigManager.store.getProperty( strings[36]
                    		                                   )+ path + File.separator + 
        	                		  ModelGlobals.rootLocation
        	                		              .getSite()
        	                		              .shortLocationName + File.separator;

                         final String arc  =  
                        	   ConfigManager.store.getProperty( strings[36]
                                          		                   	)+ strings[29] + File.separator + 
 		                		                	    strings[31] + File.separator + 
  	                		                ModelGlobals.rootLocation
  	                		                              .getSite()
  	                		                              .shortLocationName + strings[34];
                         ZipUtils.createJar( new File( loc ), arc );
                         FileUtil.copyFile( arc, arc
                        		        		          .replace( 
                        		        		        		 strings[34]

                        		        		        		, 
                        		        		        		java.lang.System.currentTimeMillis() + strings[34]), true );
                         
                	}

                }// archive.size() !=0
                
                // Locators are discarded only on this saving path; otherwise they survive
                // shutdown.
                this.cubeIndexes.clear();
            	
           }
          	
        }
              
    // remove the reference to the callback
        this.callback = null;
        
    	final FingerprintProvider provider = 
    			(FingerprintProvider)RegistryHub.find(FingerprintProvider.class);

    	if(provider == null)
    		log.error(strings[11]);
    	else
    		provider.isReady();

        // Clearing saving allows finishLoading to run again after a restart.
        this.saving = false;
    }

    
    // Resets the current cube and all cube locators
    
    public void releaseCaches(){
    	
    	// defaultIndex is created in doInitialize, so this must not run before initialization.
    	if( this.currentCube != null )
    		    currentCube.clearCache();
    	
        defaultIndex.reset();
        
		for( Enumeration e = this.cubeIndexes.elements(); e.hasMoreElements(); )
			((CubeLocator)e.nextElement()).reset();
		
    }

    
    
}
