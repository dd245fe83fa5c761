package org.cyvadex.ios.nav.ref.locator.reloading;

import java.util.ArrayList;
import java.util.List;

import org.cyvadex.ios.nav.pos.Motion;
import org.cyvadex.ios.nav.pos.PrimaryProfile;
import org.cyvadex.ios.nav.pos.Profile;
import org.cyvadex.ios.nav.pos.AttributeRegistry;
import org.cyvadex.ios.nav.ref.Carpet;
import org.cyvadex.ios.nav.ref.Layered_Carpet;
import org.cyvadex.ios.nav.ref.ReferencePoint;

/**
 *  Sorts the reference points within a 'content cube' into the layers
 *  of "carpet" objects by their heading.
 *   
 *  Layer: 0, 1 - clusters of points without heading or with a heading outside [-3*PI/4, PI/4]
 *  Layer: 2, 3 - clusters of the remaining points
 *  
 *  The profile used to look up the heading is identified by a look-up string.
 */
public class LayeredCarpetBuilder {
	
	public static final String serviceKey = "";

        /**
	 * Content that provides access to the data units 
	 */
	public final ReferencePointContent content;
    
	/**
	 * Constructor
	 * @param content A reference to the parent ReferencePointContent 
	 */
	public LayeredCarpetBuilder(final ReferencePointContent content) {

        this.content = content;

	}
    
	
    
	/**
	 * Creates a new, empty Layered_Carpet with the given number of layers.
	 * The passed carpet is not used.
	 * @param carpet
	 * @param newlayers The target number of layers
	 * @return the new carpet
	 */
	public Layered_Carpet expandLayers(Layered_Carpet carpet, int newlayers)
	{
	
		Layered_Carpet result = new Layered_Carpet();

		for(int ii=0; ii<newlayers; ++ii)
		{
			ArrayList<ReferencePoint> newlevel = new ArrayList<ReferencePoint>();
			result.Layer.add(newlevel);
		}

		return result;
	}
    
    public void assignPoints() 
    {
		// Data!
        final Object[] values = content.contentCube.getAllValues();
				
        if (values==null) return;
        
		final PrimaryProfile pp = (PrimaryProfile)AttributeRegistry.instance.attributeByName(serviceKey);
		
		// Gather all points from the existing layers. Preserve the stored order.
		final List<ReferencePoint> allpoints= new ArrayList<ReferencePoint>();
		
		// Look at the existing points and add them into the allpoints.
        for (final Object value : values) { // for each item in the cube data
					
			if (value==null) continue;
			
			Carpet carpet = null;
			
			try {
				carpet = (Layered_Carpet)value;
				carpet = (Layered_Carpet)content.transformValue(- 1,-1,-1,0,100,carpet);
			}
			catch(ClassCastException cex) {
				if (carpet instanceof Carpet) {
					Carpet newcarpet = new Layered_Carpet();
					newcarpet.points=carpet.points;
					newcarpet.stations = carpet.stations;
					newcarpet.MeanRPDistance = carpet.MeanRPDistance;
					carpet=newcarpet;
				}
						
				
			}
        
	        // For each point in the carpet
	        for (int pp2=0 ; pp2 < carpet.points.size(); ++pp2) 
			{
	        		allpoints.add(carpet.points.get(pp2));
	        } // end for each point
			
			carpet.points.clear();
        } // end for each item in cube data
		
		// Orientation classification:
		// points without heading or with a heading outside [-3*PI/4, PI/4]
		// go to Horizontal, all others to unseen.
		
		ArrayList<ReferencePoint> unseen = new ArrayList<ReferencePoint>();
		ArrayList<ReferencePoint> Horizontal = new ArrayList<ReferencePoint>();
		
		Motion m = null;
		for (ReferencePoint point : allpoints)   {
			
			// A. The point has no attributes
			if (point.attributes == null)  { 
				Horizontal.add(point); 
				continue; 
			}
			
			// B. The point has no attribute for the profile
        	m = (Motion)point.attributes.valueOf((Profile) pp);
        	if (m==null) 
			{
				Horizontal.add(point); 
				continue;
			}
        	
			// C. The heading is outside the range
			if (m.heading()>Math.PI/4 || m.heading()<-3*Math.PI/4)  { Horizontal.add(point); continue; }
			
			unseen.add(point);
        }
      
	    // now there are no points in the carpets, but they all have 4 empty layers
	    resetLayers(values, 4);
        
        List<ArrayList<ReferencePoint>> xList = ReferencePointContent.clusterPointsFor(content, Horizontal, 2);
        
        if(xList != null) {
        	if(xList.size() > 0) {
                addPointsToCarpets(xList.get(0), 4, 0);
        	}
        	if(xList.size() > 1) {
                addPointsToCarpets(xList.get(1), 4, 1);
        	}
        }

        xList = ReferencePointContent.clusterPointsFor(content, unseen, 2);
        if(xList != null) {        	
        	if(xList.size() > 0) {
                addPointsToCarpets(xList.get(0), 4, 2);
        	}
        	if(xList.size() > 1) {
                addPointsToCarpets(xList.get(1), 4, 3);
        	}
        }
    }

    public void addPointsToCarpets(ArrayList<ReferencePoint> layerlist, int newlayersize, int layerindex) {
        Layered_Carpet oldCarpet; // empty carpets and ones to be updated
        
        
		for (int ii = 0; ii < layerlist.size(); ++ii) {
			ReferencePoint p = layerlist.get(ii);
    	
    		// Get the 3D cell index of the point
		    final int[] coordinates = content.toCellIndex(p);
			
			// read the old carpet from the cube
	    	Object obj = content.contentCube.getCell(coordinates[0],coordinates[1],coordinates[2]);

	    	// if null, make an empty carpet with the requested number of layers.
	    	if (obj==null) { 
	    		oldCarpet = expandLayers(null, newlayersize);
	    	    content.contentCube.setValue(coordinates[0],coordinates[1],coordinates[2], oldCarpet);
	    	}
	    	else
	    	{
	    		// the old carpet
	    		oldCarpet = (Layered_Carpet)obj;
	    	}
	    	
	    	if (oldCarpet!=null) 
	    	{
	    		if (oldCarpet.Layer.size()<newlayersize)
	    		{
	    			// too few layers, replace it with an empty carpet of the requested size
    	    		oldCarpet=expandLayers(oldCarpet, newlayersize);
    	    	}
	    	}
	    	
    	    // Add the point.
    	    oldCarpet.Layer.get(layerindex).add(p);
    	    content.contentCube.setValue(coordinates[0],coordinates[1],coordinates[2],oldCarpet);
		}

    }
    
    /**
     * This method removes all layers from the carpets and gives each carpet
     * the requested number of empty layers, retaining the carpets themselves. 
	 * @param values
	 * @param newlayersize
	 */
	public void resetLayers(Object[] values, int newlayersize) {
	    Layered_Carpet oldCarpet;
	    
	    oldCarpet=null;
	    
		// get the size of the array:
		final int values2length = values.length;
				
		// For each item in the cube
		for (int ii = 0; ii < values2length; ++ii)
		{
			Object obj = values[ii];
			
			if (obj!=null) {
	    		oldCarpet = (Layered_Carpet)obj;
	    		oldCarpet.Layer.clear();
	    		
			for (int jj=0; jj<newlayersize; jj++) 
		    		{
						oldCarpet.Layer.add(new ArrayList<ReferencePoint>());
		    		}
			}
		}
	}
	
}
