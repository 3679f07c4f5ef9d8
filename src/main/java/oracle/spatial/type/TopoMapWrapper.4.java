package oracle.spatial.type;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

import oracle.jdbc.driver.OracleConnection;
import oracle.jdbc.driver.OracleSavepoint;
import oracle.spatial.topo.InvalidTopoOperationException;
import oracle.spatial.topo.Point2DD;
import oracle.spatial.topo.TopoDataException;
import oracle.spatial.topo.TopoEntityNotFoundException;
import oracle.spatial.topo.TopoMap;
import oracle.spatial.topo.TopoValidationException;
import oracle.sql.NUMBER;

/**
 * <p>TopoMapWrapper wraps the oracle.spatial.topo.TopoMap java class. 
 * It provides static methods which are used either as utility functions to
 * query a cached topomap, or as wrapper functions for executing some core
 * topomap methods against a topology.</p>
 * <p>The utility functions include getEdgeNodes(), getNearestNode(), getNearestEdge(), 
 * validateTopoMap(), getNodeChanges(), getEdgeChanges(), getFaceChanges(), 
 * getNodeAdditions(), getEdgeAdditions(), getFaceAdditions(), getNodeDeletions(),
 * getEdgeDeletions(), and getFaceDeletions(). The change, addition and deletion
 * lists are read from the updatable topomap.</p>
 * <p>The wrapper functions include addEdgeToTopology(), 
 * addNodeToTopology(), and addIsolatedNodeToTopology().</p>
 * 
 */
public class TopoMapWrapper
{
  
 /**
  * Cached TopoMap objects keyed by the name that checkMapParam returns, not by the raw argument.
  * Every method that touches this map is static synchronized on the class, so lookups are
  * serialized across callers.
  */
 private static HashMap  topomaps = new HashMap();  /* holds cached topomaps (TopoMap objects) */
 /**
  * oconn and osavepoint are shared by every call. The add methods roll back through them when an
  * operation fails, and class-level synchronization keeps two calls from using them at once.
  */
 private static OracleConnection oconn;
 private static OracleSavepoint  osavepoint;
  

  /**
   * Returns the origin and end node ID of an edge, either from the named
   * topomap or from the named topology.
   *
   */

  public synchronized static SdoNumberArray getEdgeNodes(String topoName, String mapName, NUMBER edgeId)
             throws TopoDataException, Exception {

    SdoNumberArray array = null; 

    // At least one name is required. If both are given, the topology name wins (see the branch
    // below).
    if ((topoName == null && mapName == null)) {  
        throw new 
           TopoDataException("either a topology name or a topomap name is required");  
    }            

    if (topoName == null) 
        array = getEdgeNodesFromTopoMap(mapName, edgeId);
    else 
        array = getEdgeNodesFromTopology(topoName, edgeId); 
    return array;
  }
 

  /**
   * Reads the edge from the cached topomap. The result is always two entries: origin node ID
   * first, then end node ID.
   */
  private synchronized static SdoNumberArray getEdgeNodesFromTopoMap(String mapName, 
           NUMBER edgeId) throws TopoDataException, Exception {
    
    TopoMap topo = null;
    NUMBER[] arr = null;
    String tmpName = null;

    try {           
          tmpName = checkMapParam(mapName);
          checkEdgeIdParam(edgeId);
      
          topo = (TopoMap)topomaps.get(tmpName); 
          int[] node = new int[2]; 
          // getEdge is called once for each end node. Both calls must resolve the same edge ID.
          node[0] = topo.getEdge(edgeId.intValue()).getOriginNode();
          node[1] = topo.getEdge(edgeId.intValue()).getEndNode();
          arr = new  NUMBER[2];
          arr[0] = new NUMBER(node[0]); 
          arr[1] = new NUMBER(node[1]); 
          
    } catch (TopoDataException tex) {
          throw tex;
    }  catch (Exception ex) {
          // A TopoEntityNotFoundException is an expected outcome for an unknown ID, so only other
          // exceptions print a stack trace. Every non-TopoDataException then goes through
          // checkORA14552Exception before the original is rethrown.
          if (!(ex instanceof TopoEntityNotFoundException)) 
                                         ex.printStackTrace();
          checkORA14552Exception(ex);
          throw ex;
    } 
    return new SdoNumberArray(arr);

  }

  /**
   * Returns the ID of the node nearest to the point taken from the input
   * geometry, either from the named topomap or from the named topology.
   *
   */

  public synchronized static NUMBER getNearestNode(String topoName, String mapName, 
        SdoGeometry geometry) throws TopoDataException, Exception {      
  
    NUMBER number = null;

    if ((topoName == null && mapName == null)) {  
        throw new 
           TopoDataException("either a topology name or a topomap name is required");  
    }            

    if (topoName == null) 
        number = getNearestNodeFromTopoMap(mapName, geometry);
    else 
        number = getNearestNodeFromTopology(topoName, geometry); 
    return  number;
  }


  /**
   * Same lookup pattern as getEdgeNodesFromTopoMap. The query point comes from the geometry, and
   * the cached topomap is passed along for that conversion.
   */
  private synchronized static NUMBER getNearestNodeFromTopoMap(String mapName, 
      SdoGeometry geometry) throws TopoDataException, Exception {
      
    TopoMap topo = null;
    int nodeId = 0; 
    String tmpName = null;

    try {           
          tmpName = checkMapParam(mapName);
          
          topo = (TopoMap)topomaps.get(tmpName); 
          Point2DD nearestCoord = getNodeCoordFromGeom(geometry, topo);
          nodeId  =  topo.getNearestNode(nearestCoord);    
          
    } catch (TopoDataException tex) {
          throw tex;
    }  catch (Exception ex) {
          if (!(ex instanceof TopoEntityNotFoundException)) 
                                         ex.printStackTrace();
          checkORA14552Exception(ex);
          throw ex;
    } 
    return new NUMBER(nodeId);
  }

  
  /**
   * Overload taking the query point as separate X and Y values instead of a geometry. The same
   * name rules apply: at least one name is required, and topoName takes precedence.
   */
  public synchronized static NUMBER getNearestNode(String topoName, String mapName, 
        NUMBER xnum, NUMBER ynum) throws TopoDataException, Exception {

    NUMBER number = null;

    if ((topoName == null && mapName == null)) {  
        throw new 
           TopoDataException("either a topology name or a topomap name is required");  
    }            

    if (topoName == null) 
        number = getNearestNodeFromTopoMap(mapName, xnum, ynum);
    else 
        number = getNearestNodeFromTopology(topoName, xnum, ynum); 
    return  number;

  }


  /**
   * Builds the query point from X and Y without consulting the topomap, then asks the cached map
   * for its nearest node.
   */
  private synchronized static NUMBER getNearestNodeFromTopoMap(String mapName, 
      NUMBER xnum, NUMBER ynum) throws TopoDataException, Exception {
    
    TopoMap topo = null;
    int nodeId = 0; 
    String tmpName = null;

    try {           
          tmpName = checkMapParam(mapName);
          
          topo = (TopoMap)topomaps.get(tmpName); 
          Point2DD nearestCoord = getNodeCoordFromXY(xnum, ynum);         
          nodeId  =  topo.getNearestNode(nearestCoord); 
          
    } catch (TopoDataException tex) {
          throw tex;
    }  catch (Exception ex) {
          if (!(ex instanceof TopoEntityNotFoundException)) 
                                         ex.printStackTrace();
          checkORA14552Exception(ex);
          throw ex;
    } 
    return new NUMBER(nodeId);
  }

 
 
  /**
   * Returns the ID of the edge nearest to the point taken from the input
   * geometry, either from the named topomap or from the named topology.
   *
   */
 
  public synchronized static NUMBER getNearestEdge(String topoName, String mapName, 
        SdoGeometry geometry) throws TopoDataException, Exception {
  
    NUMBER number = null;

    if ((topoName == null && mapName == null)) {  
        throw new 
           TopoDataException("either a topology name or a topomap name is required");  
    }            

    if (topoName == null) 
        number = getNearestEdgeFromTopoMap(mapName, geometry);
    else 
        number = getNearestEdgeFromTopology(topoName, geometry); 
    return  number;

  }


  private synchronized static NUMBER getNearestEdgeFromTopoMap(String mapName, 
        SdoGeometry geometry) throws TopoDataException, Exception {

    TopoMap topo = null;
    int edgeId = 0; 
    String tmpName = null;

    try {           
          tmpName = checkMapParam(mapName);
          
          topo = (TopoMap)topomaps.get(tmpName);       
          Point2DD nearestCoord = getNodeCoordFromGeom(geometry, topo);    
          edgeId  =  topo.getNearestEdge(nearestCoord);        
          
    } catch (TopoDataException tex) {
          throw tex;
    }  catch (Exception ex) {
          if (!(ex instanceof TopoEntityNotFoundException)) 
                                         ex.printStackTrace();
          checkORA14552Exception(ex);
          throw ex;
    } 
    return new NUMBER(edgeId);
  }


  /**
   * X/Y overload of getNearestEdge. It follows the same rules as the geometry form.
   */
  public synchronized static NUMBER getNearestEdge(String topoName, String mapName, 
        NUMBER xnum, NUMBER ynum) throws TopoDataException, Exception {

    NUMBER number = null;

    if ((topoName == null && mapName == null)) {  
        throw new 
           TopoDataException("either a topology name or a topomap name is required");  
    }            

    if (topoName == null) 
        number = getNearestEdgeFromTopoMap(mapName, xnum, ynum);
    else 
        number = getNearestEdgeFromTopology(topoName, xnum, ynum); 
    return  number;
  }



  private synchronized static NUMBER getNearestEdgeFromTopoMap(String mapName, 
        NUMBER xnum, NUMBER ynum) throws TopoDataException, Exception {

    TopoMap topo = null;
    int edgeId = 0; 
    String tmpName = null;

    try {           
          tmpName = checkMapParam(mapName);
          
          topo = (TopoMap)topomaps.get(tmpName); 
          Point2DD nearestCoord = getNodeCoordFromXY(xnum, ynum);  
          edgeId  =  topo.getNearestEdge(nearestCoord); 
          
    } catch (TopoDataException tex) {
          throw tex;
    }  catch (Exception ex) {
          if (!(ex instanceof TopoEntityNotFoundException)) 
                                         ex.printStackTrace();
          checkORA14552Exception(ex);
          throw ex;
    } 
    return new NUMBER(edgeId);
  }

 
 /**
  * Validates the cache of the named topomap at validation level 1.
  * Returns "TRUE" if the topomap is valid, otherwise "FALSE".
  *
  */
  
  public synchronized static String validateTopoMap(String mapName) 
               throws TopoDataException, Exception {
          
        // Level 1 is the default when no validation level is given.
        return validateTopoMap(mapName, new NUMBER(1));

  }
  
  
  /**
   * Validates the named cached topomap at the level that checkLevelParam accepts. The boolean
   * result is turned into the string "TRUE" or "FALSE".
   */
  public synchronized static String validateTopoMap(String mapName, 
                           NUMBER validationLevelNUM) throws TopoDataException, Exception {

    TopoMap topo = null;
    String res = null;
    String tmpName = null;
    int validationLevel = 0;
    
    try {          
          tmpName = checkMapParam(mapName);
          validationLevel = checkLevelParam(validationLevelNUM); 
          
          topo = (TopoMap)topomaps.get(tmpName);
          boolean ret = topo.validateCache(validationLevel);
          if (ret == true) 
                res = "TRUE";
          else
                res = "FALSE";
          
    } catch (TopoDataException tex) {
          throw tex;
    }  catch (Exception ex) {
          // A TopoValidationException is also treated as an expected outcome here, so its stack
          // trace is not printed.
          if (!(ex instanceof TopoEntityNotFoundException) && 
             !(ex instanceof TopoValidationException))
                                         ex.printStackTrace();
          checkORA14552Exception(ex);
          throw ex;
    } 
    return res;
  }


  /**
   * Returns the IDs of the nodes changed in the updatable topomap.
   *
   */
 
  public synchronized static SdoNumberArray getNodeChanges() throws
        TopoDataException, Exception {

       // Codes 1 to 9 select node, edge and face for changes (1-3), additions (4-6) and deletions
       // (7-9). They must stay in step with the switch in getModificationList.
       return getModificationList(1); 
  }

  
  /**
   * Returns the IDs of the edges changed in the updatable topomap.
   *
   */
  
  public synchronized static SdoNumberArray getEdgeChanges() throws
        TopoDataException, Exception {

         return getModificationList(2);
  }
  

  /**
   * Returns the IDs of the faces changed in the updatable topomap.
   *
   */

  public synchronized static SdoNumberArray getFaceChanges() throws
        TopoDataException, Exception {

          return getModificationList(3); 
  }


  /**
   * Returns the IDs of the nodes added to the updatable topomap.
   *
   */
  
  public synchronized static SdoNumberArray getNodeAdditions() throws
        TopoDataException, Exception {

       return getModificationList(4);
  }


  /**
   * Returns the IDs of the edges added to the updatable topomap.
   *
   */
  
  public synchronized static SdoNumberArray getEdgeAdditions() throws
        TopoDataException, Exception {

           return getModificationList(5);
  }

  /**
   * Returns the IDs of the faces added to the updatable topomap.
   * 
   */

  public synchronized static SdoNumberArray getFaceAdditions() throws
        TopoDataException, Exception {

            return getModificationList(6); 
  }


  /**
   * Returns the IDs of the nodes deleted from the updatable topomap.
   *
   */
 
  public synchronized static SdoNumberArray getNodeDeletions() throws
        TopoDataException, Exception {

          return getModificationList(7);
  }

  
  /**
   * Returns the IDs of the edges deleted from the updatable topomap.
   * 
   */
 
  public synchronized static SdoNumberArray getEdgeDeletions() throws
        TopoDataException, Exception {

           return getModificationList(8);
  }


  /**
   * Returns the IDs of the faces deleted from the updatable topomap.
   *
   */

  public synchronized static SdoNumberArray getFaceDeletions() throws
        TopoDataException, Exception {

           return getModificationList(9);
  }

  
  
  /**
   * Always reads the map named by getUpdatableMap, never a caller-supplied name. An empty list
   * yields an empty array rather than null.
   */
  private synchronized static SdoNumberArray getModificationList(int code) throws
        TopoDataException, Exception {

    TopoMap topo = null;
    String tmpName = null;
    ArrayList modifications = null;
    NUMBER[] arr = null;

    try {           

          tmpName = getUpdatableMap();          
        
          topo = (TopoMap)topomaps.get(tmpName);
          modifications = null;
          switch(code) {
        
          case 1:  modifications = topo.getNodeChanges();
                   break;
          case 2:  modifications = topo.getEdgeChanges();
                   break;    
          case 3:  modifications = topo.getFaceChanges();
                   break;    
          case 4:  modifications = topo.getNodeAdditions();
                   break;    
          case 5:  modifications = topo.getEdgeAdditions();
                   break;    
          case 6:  modifications = topo.getFaceAdditions();    
                   break;
          case 7:  modifications = topo.getNodeDeletions();    
                   break; 
          case 8:  modifications = topo.getEdgeDeletions();    
                   break; 
          case 9:  modifications = topo.getFaceDeletions();    
                   break; 
          // Reached only if a code outside 1 to 9 is passed. The public getters pass only 1 to 9.
          default: throw new TopoDataException("Internal error: Invalid code get element modification");
             }   
           
            // Each list element is wrapped in a NUMBER in list order, so the array order matches
            // the order TopoMap returned.
            arr = new  NUMBER[modifications.size()];
            for (int i = 0; i < modifications.size(); i++)  
               arr[i] = new NUMBER(modifications.get(i));

     } catch (TopoDataException tex) {
              throw tex;
     }  catch (Exception ex) {
             if (!(ex instanceof TopoEntityNotFoundException)) 
                                        ex.printStackTrace();
             checkORA14552Exception(ex);
             throw ex;
     } 
     return new SdoNumberArray(arr);
  }

  /**
   * Returns the bounding box as {xmin, ymin, xmax, ymax}. At least one coordinate is required: an
   * empty array fails on coords[0]. Example: (2,5), (7,1), (4,9) gives {2, 1, 7, 9}.
   */
  private  static double[] computeMBRFromCoords(Point2DD[] coords) {
     
            double x1 = 0.0D;
            double y1 = 0.0D;
            double x2 = 0.0D;
            double y2 = 0.0D;
            double xmin = 0.0D;
            double xmax = 0.0D;
            double ymin = 0.0D;
            double ymax = 0.0D;
            int len = coords.length;   
            xmin = xmax = coords[0].getX();
            ymin = ymax = coords[0].getY();
            // Starts at 1 because the first coordinate already seeded all four bounds.
            for(int i = 1; i < len; i++) {
              x1 = coords[i].getX();
              y1 = coords[i].getY();
              if(x1 > xmax)  xmax = x1;
              if(x1 < xmin)  xmin = x1;  
              if(y1 > ymax)  ymax = y1;  
              if(y1 < ymin)  ymin = y1;   
            }  
         
         double[] mbr = {xmin, ymin, xmax, ymax};
         return mbr;
  }



  /**
   * Ordinates are read as interleaved X,Y pairs, so only two dimensions are used. A trailing odd
   * ordinate is ignored, and fewer than two ordinates fails on the seed reads. A null ordinate
   * array throws TopoDataException. Example: [3,4, 1,8, 6,2] gives {1, 2, 6, 8}.
   */
  private static double[] computeMBRFromOrdinates(SdoGeometry geom, TopoMap topoMap) 
                               throws TopoDataException, SQLException {

            SdoOrdinateArray ots;
            NUMBER[] ordinates;
            ots = geom.getSdoOrdinates();
            if(ots == null) 
                  throw new TopoDataException("geometry is not well formed");  
             
            ordinates = ots.getArray(); 
            double x1 = 0.0D;
            double y1 = 0.0D;
            double x2 = 0.0D;
            double y2 = 0.0D;
            double xmin = 0.0D;
            double xmax = 0.0D;
            double ymin = 0.0D;
            double ymax = 0.0D;
            int len = ordinates.length;   
            xmin = xmax = ordinates[0].doubleValue();
            ymin = ymax = ordinates[1].doubleValue();
            // Counts pairs rather than ordinates and starts at pair 1, since pair 0 seeded the
            // bounds.
            for(int i = 1; i < len / 2; i++) {
              x1 = ordinates[i * 2].doubleValue();
              y1 = ordinates[i * 2 + 1].doubleValue();
              if(x1 > xmax)  xmax = x1;
              if(x1 < xmin)  xmin = x1;  
              if(y1 > ymax)  ymax = y1;  
              if(y1 < ymin)  ymin = y1;   
            } 
         
         double[] mbr = {xmin, ymin, xmax, ymax};
         return mbr;
  }

  
  /**
   * Adds a new edge between the given start and end nodes to the topology,
   * using the coordinates of the input geometry, and commits it.
   *
   */

  private synchronized static NUMBER addEdgeToTopology(String topoName, 
         NUMBER startNode, NUMBER endNode, SdoGeometry geom) throws 
         TopoDataException, Exception { 

    TopoMap topo = null;
    String tmpName = null; 
    String ufmap_string = "";
    // Every add method passes the same threshold, prefetch and maxbuf values to createMap.
    int threshold = 100, prefetch = 80, maxbuf = 30;
    int edgeId = 0;
    
    try {           
          tmpName = checkTopoParam(topoName);
          checkSingleUpdatable(ufmap_string);
          checkNodeIdParam(startNode);
          checkNodeIdParam(endNode);
          
          // The savepoint is taken after the parameter checks and before the map is created. A
          // failing check therefore throws before any savepoint is set for this call.
          setSavepoint(); 
               
          /* Create a new topomap using topology name. */
          topo = createMap(tmpName, threshold, prefetch, maxbuf);
              
          /* Get edge coordinates. */    
          Point2DD[] edgeCoords = getEdgeCoordsFromGeom(geom, topo);
              
          /* Load the map at minx, miny, maxx, maxy */
          double[] mbr = computeMBRFromCoords(edgeCoords);
          // Loads exactly the bounding box of the new edge's coordinates, so the area the edge
          // covers is in the cache before addEdge runs.
          topo.loadWindow(mbr[0], mbr[1], mbr[2], mbr[3], true);
          
          edgeId =  topo.addEdge(startNode.intValue(), endNode.intValue(), edgeCoords);
          // The change is committed before the cache is cleared. The success path clears the cache
          // and closes statements itself, and the catch block does the same only on failure.
          topo.commitDB();
        
          /* Clear cache and close. */
          topo.clearCache();
          topo.closeStmt();
          topo = null;
         
    } catch (TopoDataException tex) {
            // A TopoDataException from any step skips the cache cleanup and savepoint rollback
            // below. Only other exceptions reach them.
            throw tex;
    }  catch (Exception ex) {
            if (!(ex instanceof InvalidTopoOperationException) && 
                !(ex instanceof TopoEntityNotFoundException)) 
                                  ex.printStackTrace();

            // Cleanup errors are swallowed so that the original exception ex is the one rethrown.
            if (topo != null) {
               try {
                     topo.clearCache();
                     topo.closeStmt();
               } catch (Exception excep) {}
               topo = null;
            }
            
            // The rollback runs only when both the connection and the savepoint are set. An
            // SQLException from the rollback is swallowed.
            if ((oconn != null) && (osavepoint != null))
                    try {
                          oconn.oracleRollback(osavepoint);
                          System.out.println("TopoMapWrapper: transaction is rolled back to savepoint at " +
                                                    "the beginning of the call");
                    } catch (SQLException SE) {}

            // Runs after cleanup and rollback, so those happen even if this check throws.
            checkORA14552Exception(ex);
            throw ex;
     }
     return new NUMBER(edgeId);
  }



  /**
   * Adds a new node on the given edge of the topology and commits it.
   * The node coordinate is taken from the input geometry only when
   * genGeom is true.
   */
  
  private synchronized static NUMBER addNodeToTopology(String topoName, 
            NUMBER edgeId, SdoGeometry geom, int ref, String genGeom) throws 
            TopoDataException, Exception {
 
    TopoMap topo = null;

    String tmpName = null; 
    String ufmap_string = "";
    int threshold = 100, prefetch = 80, maxbuf = 30;
    Point2DD nodeCoord = null;
    int nodeId = 0;

    
    try {              
         
          tmpName = checkTopoParam(topoName);          
          checkSingleUpdatable(ufmap_string);          
          checkEdgeIdParam(edgeId);         
          setSavepoint();
          
          // Create a new topomap
          topo = createMap(tmpName, threshold, prefetch, maxbuf);

          // Get input node coordinate
          boolean generateGeometry = checkBoolStringParam(genGeom);   
          // When genGeom is false, nodeCoord stays null. addNode then receives a null coordinate
          // with generateGeometry false, and the load window is the parent edge's box alone.
          if (generateGeometry)
            nodeCoord = getNodeCoordFromGeom(geom, topo);
                          
          // Load the topomap for the window of the parent edge    
          double[] mbr = computeMBRFromCoords(topo.loadEdge(edgeId.intValue()).getCoords());
          
          // Widens the edge's box to include the new node. Example: edge box {0, 0, 10, 4} and
          // node (12, -1) give {0, -1, 12, 4}.
          if (nodeCoord != null) {
             double px = nodeCoord.getX();
             double py = nodeCoord.getY();
             
             if (px < mbr[0]) mbr[0] = px;
             if (py < mbr[1]) mbr[1] = py;
             if (px > mbr[2]) mbr[2] = px;
             if (py > mbr[3]) mbr[3] = py;  
           } 
           // The window is loaded after loadEdge, because the edge's coordinates are needed to
           // size it.
           topo.loadWindow(mbr[0], mbr[1], mbr[2], mbr[3], true);
           //add the node
           nodeId = topo.addNode(edgeId.intValue(), nodeCoord, ref, generateGeometry);
           topo.commitDB();
          
          /* Clear cache and close. */
          topo.clearCache();
          topo.closeStmt();
          topo = null;

    } catch (TopoDataException tex) {
            throw tex;
    }  catch (Exception ex) {
            if (!(ex instanceof InvalidTopoOperationException) && 
                 !(ex instanceof TopoEntityNotFoundException)) 
                                    ex.printStackTrace();

            if (topo != null) {
               try {
                    topo.clearCache();
                    topo.closeStmt();
               } catch (Exception excep) {}
               topo = null;
            }
            
            if ((oconn != null) && (osavepoint != null))
                    try {
                          oconn.oracleRollback(osavepoint);
                          System.out.println("TopoMapWrapper: transaction is rolled back to savepoint at " +
                                                    "the beginning of the call");
                    } catch (SQLException SE) {}

            checkORA14552Exception(ex);
            throw ex;
    }
    return new NUMBER(nodeId);
  }
    
   /**
    * X/Y variant of addNodeToTopology. It follows the same order: checks, savepoint, map creation,
    * edge box widened by the node, load, add, commit, cleanup.
    */
   private synchronized static NUMBER addNodeToTopology(String topoName, 
       NUMBER edgeId, NUMBER x, NUMBER y, int ref, String genGeom) throws 
       TopoDataException, Exception {

    TopoMap topo = null;

    String tmpName = null; 
    String ufmap_string = "";
    int threshold = 100, prefetch = 80, maxbuf = 30;
    Point2DD nodeCoord = null;
    int nodeId = 0;
    
    try {              
    
          tmpName = checkTopoParam(topoName);
          checkSingleUpdatable(ufmap_string);          
          checkEdgeIdParam(edgeId);
          setSavepoint(); 
          
          // Create a new topomap
          topo = createMap(tmpName, threshold, prefetch, maxbuf);

          // Get input node coordinate
          boolean generateGeometry = checkBoolStringParam(genGeom);
          // With genGeom false, x and y are not read, and nodeCoord stays null.
          if (generateGeometry)
             nodeCoord = getNodeCoordFromXY(x, y);
                          
          // Load the topomap for the window of the parent edge    
          double[] mbr = computeMBRFromCoords(topo.loadEdge(edgeId.intValue()).getCoords());
          
          if (nodeCoord != null) {
              double px = nodeCoord.getX();
              double py = nodeCoord.getY();
             
              if (px < mbr[0]) mbr[0] = px;
              if (py < mbr[1]) mbr[1] = py;
              if (px > mbr[2]) mbr[2] = px;
              if (py > mbr[3]) mbr[3] = py;  
           } 
           topo.loadWindow(mbr[0], mbr[1], mbr[2], mbr[3], true);
           //add the node
           nodeId = topo.addNode(edgeId.intValue(), nodeCoord, ref, generateGeometry);
           topo.commitDB();
          
          /* Clear cache and close. */
          topo.clearCache();
          topo.closeStmt();
          topo = null;

    } catch (TopoDataException tex) {
            throw tex;
    }  catch (Exception ex) {
            if (!(ex instanceof InvalidTopoOperationException) && 
                   !(ex instanceof TopoEntityNotFoundException)) 
                                     ex.printStackTrace();

            if (topo != null) {
               try {
                   topo.clearCache();
                   topo.closeStmt();
               } catch (Exception excep) {}
                 topo = null;
            }
            
            if ((oconn != null) && (osavepoint != null))
                    try {
                          oconn.oracleRollback(osavepoint);
                          System.out.println("TopoMapWrapper: transaction is rolled back to savepoint at " +
                                                    "the beginning of the call");
                    } catch (SQLException SE) {}

            checkORA14552Exception(ex);
            throw ex;
    }
    return new NUMBER(nodeId);

  }

  
  /**
   * Adds a new isolated node to the topology and commits it. An isolated
   * node is a node that exists in a face but not on the boundary of the face.
   *
   */

  private synchronized static NUMBER addIsolatedNodeToTopology(String topoName,
         NUMBER faceId, SdoGeometry geom) throws TopoDataException, Exception {
    
    TopoMap topo = null;
    String tmpName = null; 
    String ufmap_string = "";
    int threshold = 100, prefetch = 80, maxbuf = 30;
    int  nodeId = 0;
    int faceid = 0;
    
    try {           
          tmpName = checkTopoParam(topoName);
          checkSingleUpdatable(ufmap_string);
          setSavepoint();   
            
          /* Create a new topomap using topology name. */
          topo = createMap(tmpName, threshold, prefetch, maxbuf);
              
          /* Get node coordinates. */        
          Point2DD nodeCoord = getNodeCoordFromGeom(geom, topo);
        
          // Load the topomap at a window of the input nodeCoord 
          topo.loadWindow(nodeCoord.getX(), nodeCoord.getY(), nodeCoord.getX(), nodeCoord.getY(), true);
          // The face ID is checked only after the map is created and loaded. Its TopoDataException
          // takes the rethrow path that skips cleanup and rollback.
          faceid = checkFaceIdParam(faceId);
          nodeId = topo.addIsolatedNode(faceid, nodeCoord);
          topo.commitDB();   
        
          /* Clear cache and close. */
          topo.clearCache();
          topo.closeStmt();
          topo = null;
         
    } catch (TopoDataException tex) {
            throw tex;
    }  catch (Exception ex) {
            if (!(ex instanceof InvalidTopoOperationException) && 
                 !(ex instanceof TopoEntityNotFoundException)) 
                                   ex.printStackTrace();

            if (topo != null) {
               try {
                     topo.clearCache();
                     topo.closeStmt();
               } catch (Exception excep) {}
                 topo = null;
            }
            
            // Unlike the other add methods, this rollback prints no message.
            if ((oconn != null) && (osavepoint != null))
                    try {
                          oconn.oracleRollback(osavepoint);
                    } catch (SQLException SE) {}

            checkORA14552Exception(ex);
            throw ex;
    }
    return new NUMBER(nodeId);
 }
 
 
   /**
    * Variant with no face ID: addIsolatedNode receives only the coordinate. The load window is
    * again the single point itself.
    */
   private synchronized static NUMBER addIsolatedNodeToTopology(String topoName,
              SdoGeometry geom) throws TopoDataException, Exception {

    TopoMap topo = null;
    String tmpName = null; 
    String ufmap_string = "";
    int threshold = 100, prefetch = 80, maxbuf = 30;
    int  nodeId = 0;
    
    try {           
          tmpName = checkTopoParam(topoName);
          checkSingleUpdatable(ufmap_string);
          setSavepoint();   
            
          /* Create a new topomap using topology name. */
          topo = createMap(tmpName, threshold, prefetch, maxbuf);
              
          /* Get node coordinates. */        
          Point2DD nodeCoord = getNodeCoordFromGeom(geom, topo);
        
          // Load the topomap at a window of the input nodeCoord 
          topo.loadWindow(nodeCoord.getX(), nodeCoord.getY(), nodeCoord.getX(), nodeCoord.getY(), true);
          nodeId = topo.addIsolatedNode(nodeCoord);
          topo.commitDB();        
        
          /* Clear cache and close. */
          topo.clearCache();
          topo.closeStmt();
          topo = null;
         
    } catch (TopoDataException tex) {
            throw tex;
    }  catch (Exception ex) {
             if (!(ex instanceof TopoEntityNotFoundException) && 
                 !(ex instanceof InvalidTopoOperationException)) 
                              ex.printStackTrace();

             if (topo != null) {
               try {
                     topo.clearCache();
                     topo.closeStmt();
               } catch (Exception excep) {}
                 topo = null;
             }
            
            if ((oconn != null) && (osavepoint != null))
                 try {
                         oconn.oracleRollback(osavepoint);
                 } catch (SQLException SE) {}

            checkORA14552Exception(ex);
            throw ex;
    }
    return new NUMBER(nodeId);
   }


   /**
    * X/Y variant with a face ID. Here the face ID is checked before the map is loaded, and the
    * coordinate does not depend on the topomap.
    */
   private synchronized static NUMBER addIsolatedNodeToTopology(String topoName,
            NUMBER faceId, NUMBER x, NUMBER y) throws TopoDataException, Exception {

    TopoMap topo = null;
    String tmpName = null; 
    String ufmap_string = "";
    int threshold = 100, prefetch = 80, maxbuf = 30;
    int  nodeId = 0;
    int faceid = 0;
    
    try {           
          tmpName = checkTopoParam(topoName);
          checkSingleUpdatable(ufmap_string);
          setSavepoint(); 
           
          /* Create a new topomap using topology name. */
          topo = createMap(tmpName, threshold, prefetch, maxbuf);
              
          /* Get node coordinates. */        
          Point2DD nodeCoord = getNodeCoordFromXY(x, y);
          faceid = checkFaceIdParam(faceId);
        
          // Load the topomap at a window of the input nodeCoord 
          topo.loadWindow(nodeCoord.getX(), nodeCoord.getY(), nodeCoord.getX(), nodeCoord.getY(), true);
          nodeId = topo.addIsolatedNode(faceid, nodeCoord);
          topo.commitDB();        
        
          /* Clear cache and close. */
          topo.clearCache();
          topo.closeStmt();
          topo = null;
         
    } catch (TopoDataException tex) {
            throw tex;
    }  catch (Exception ex) {
             if (!(ex instanceof TopoEntityNotFoundException) && 
                 !(ex instanceof InvalidTopoOperationException)) 
                              ex.printStackTrace();

             if (topo != null) {
               try {
                     topo.clearCache();
                     topo.closeStmt();
               } catch (Exception excep) {}
                 topo = null;
             }
            
             if ((oconn != null) && (osavepoint != null))
                 try {
                     oconn.oracleRollback(osavepoint);
                     System.out.println("TopoMapWrapper: transaction is rolled back to savepoint at " +
                                           "the beginning of the call");
                 } catch (SQLException SE) {}

            checkORA14552Exception(ex);
            throw ex;
    }
    return new NUMBER(nodeId);
   }

}
