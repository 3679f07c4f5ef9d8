package oracle.spatial.type;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

import oracle.jdbc.driver.OracleConnection;
import oracle.spatial.geometry.JGeometry;
import oracle.spatial.topo.InvalidTopoOperationException;
import oracle.spatial.topo.Point2DD;
import oracle.spatial.topo.TopoDataException;
import oracle.spatial.topo.TopoEntityNotFoundException;
import oracle.spatial.topo.TopoMap;
import oracle.sql.NUMBER;
import oracle.sql.STRUCT;

/**
 * Entry points over TopoMap. A null map name works on the current updatable topomap. A non-null
 * name works on that named topology instead.
 */
public class TopoMapWrapper {
    /**
     * Maps a topomap name to its TopoMap, with entries cast to TopoMap on lookup. Every method
     * here is static synchronized, so all access to this map is serialized on the class.
     */
    private static HashMap topomaps = new HashMap<>();
    /**
     * This connection is used to turn SdoGeometry values into STRUCTs for JGeometry.load.
     */
    private static OracleConnection oconn;

    /**
     * Removes a node, from the current topomap when no topology name is given,
     * otherwise from the named topology.
     */
    public static synchronized void removeNode(String inMap, NUMBER nodeId) throws TopoDataException, InvalidTopoOperationException, SQLException, Exception {
        if (inMap == null)
            removeNodeFromTopoMap(nodeId);
        else
            removeNodeFromTopology(inMap, nodeId);
    }

    private static synchronized void removeNodeFromTopoMap(NUMBER nodeId) throws TopoDataException, InvalidTopoOperationException, SQLException, Exception {
        String tmap = null;
        try {
            // The map is fetched before any parameter is checked, so tmap is still null in the
            // handlers only when getUpdatableMap itself throws.
            tmap = getUpdatableMap(); // check written permission
            checkNodeIdParam(nodeId);
            ((TopoMap)topomaps.get(tmap)).removeNode(nodeId.intValue());
        }
        catch (TopoDataException dex) {
            throw dex ;
        }
        catch (InvalidTopoOperationException ioex) {
            throw ioex ;  
        }
        catch (SQLException sqlex) {
            // The map is switched to read-only before the ORA-14552 check and the rethrow, so this
            // happens whatever that check does.
            setMapToReadOnly(tmap);
            checkORA14552Exception((Exception)sqlex) ;
            throw sqlex ;
        }
        catch (Exception ex) {
            // TopoEntityNotFoundException still marks the map read-only and is rethrown. Only its
            // stack trace is skipped.
            if (!(ex instanceof TopoEntityNotFoundException))
                    ex.printStackTrace();
            setMapToReadOnly(tmap);
            throw ex;
        }
    }

    public static synchronized void moveEdge(String inMap, NUMBER edgeId, NUMBER startNodeId,
            NUMBER endNodeId, SdoNumberArray coords) throws TopoDataException, InvalidTopoOperationException, SQLException, Exception {
        // Each one-element array is an out-parameter that receives its result in slot 0. Here the
        // results are dropped once the call returns.
        SdoNumberArray[] newEdgeIds = {null};
        SdoNumberArray[] faceIdsToUpdate = {null};
        // Passing "TRUE" asks for the affected face IDs, though this overload never returns them.
        moveEdge(inMap, edgeId, startNodeId, endNodeId, coords, newEdgeIds, faceIdsToUpdate, "TRUE");
    }

   // allow mulitple new edges
    public static synchronized void moveEdge(String inMap, NUMBER edgeId, NUMBER startNodeId, NUMBER endNodeId,
                                       SdoNumberArray points, SdoNumberArray[] newEdgeIds, SdoNumberArray[] faceIdsToUpdate,
                                       String getFaceIds) throws TopoDataException, InvalidTopoOperationException, SQLException, Exception {
           // A null inMap selects the current updatable topomap. Any other value names a topology.
           if (inMap == null)
               moveEdgeInTopoMap(edgeId, startNodeId, endNodeId, points, newEdgeIds, faceIdsToUpdate, getFaceIds);
           else
               moveEdgeInTopology(inMap, edgeId, startNodeId, endNodeId, points, newEdgeIds, faceIdsToUpdate, getFaceIds);
    }

    private static synchronized void moveEdgeInTopoMap(NUMBER edgeId, NUMBER startNodeId, NUMBER endNodeId,
                                                       SdoNumberArray points, SdoNumberArray[] newEdgeIds, 
                                                       SdoNumberArray[] faceIdsToUpdate, String getFaceIds) throws TopoDataException, InvalidTopoOperationException, SQLException, Exception{
        String tmap = null;
        try {
            tmap = getUpdatableMap(); // check written permission

            checkEdgeIdParam(edgeId);
            checkNodeIdParam(startNodeId);
            checkNodeIdParam(endNodeId);
            // The flag is parsed after the ID checks, so an invalid ID is reported before an
            // invalid flag string.
            boolean getFaceIdParam = checkBoolStringParam(getFaceIds);

            // Prepare EdgeCoord parameter
            int numberOfPoints = checkEdgeCoordsParam(points);
            Point2DD[] newEdgeCoord = new Point2DD[numberOfPoints];

            // Prepare list of faceId's to update
            ArrayList faceIdList = new ArrayList();
            ArrayList newEdgeIdList = new ArrayList();

            TopoMap currentInternal = (TopoMap)topomaps.get(tmap);

            // Input preparation
            for (int i = 0; i < numberOfPoints; i++) {
                // Flat x,y input: [1, 2, 3, 4] with numberOfPoints 2 gives the points (1,2) and
                // (3,4).
                newEdgeCoord[i] = new Point2DD(points.getElement(i*2).doubleValue(),
                                               points.getElement(i*2+1).doubleValue());
            }

            // TopoMap fills both lists. Entries are read back as Integer, and any other type
            // raises ClassCastException, which lands in the generic handler.
            currentInternal.moveEdge(edgeId.intValue(),
                                     startNodeId.intValue(), endNodeId.intValue(),
                                     newEdgeCoord, newEdgeIdList, faceIdList, getFaceIdParam);
            // return newEdgeIdList & faceIdList
            int nbEdges = newEdgeIdList.size();
            NUMBER[] aNewEdgeIds = new NUMBER[nbEdges];
            for (int i=0; i < nbEdges; i++ ) {
                aNewEdgeIds[i] = new NUMBER(((Integer)newEdgeIdList.get(i)).intValue());
            }

            // The out slots are written only after moveEdge succeeds. On any exception the
            // caller's slot 0 keeps whatever it held before.
            newEdgeIds[0] = new SdoNumberArray(aNewEdgeIds);

            int nbFaceIds = faceIdList.size();
            NUMBER[] aFaceIdsToUpdate = new NUMBER[nbFaceIds];
            for (int i=0; i < nbFaceIds; i++) {
                aFaceIdsToUpdate[i] = new NUMBER(((Integer)faceIdList.get(i)).intValue());
            }
            // With no affected faces, this holds an empty array rather than null.
            faceIdsToUpdate[0] = new SdoNumberArray(aFaceIdsToUpdate);
        }
        catch (TopoDataException dex) {
           throw dex ;
        }
        catch (InvalidTopoOperationException ioex) {
           throw ioex ;
        }
        catch (SQLException sqlex) {
           setMapToReadOnly(tmap);
           checkORA14552Exception((Exception)sqlex) ;
           throw sqlex ;
        }
        catch (Exception ex) {
	   if (!(ex instanceof TopoEntityNotFoundException))
               ex.printStackTrace();
           setMapToReadOnly(tmap);
           throw ex;
        }
    }

    public static synchronized void removeEdge(String inMap, NUMBER edgeId) throws TopoDataException, InvalidTopoOperationException, SQLException, Exception {
        if (inMap == null)
            removeEdgeFromTopoMap(edgeId);
        else
            removeEdgeFromTopology(inMap, edgeId);
    }

    /**
     * Same handling as removeNodeFromTopoMap, with the edge ID checked instead of a node ID.
     */
    public static synchronized void removeEdgeFromTopoMap(NUMBER edgeId) throws TopoDataException, InvalidTopoOperationException, SQLException, Exception {
        String tmap = null;
        try {
            tmap = getUpdatableMap(); // check written permission
            checkEdgeIdParam(edgeId);
            ((TopoMap)topomaps.get(tmap)).removeEdge(edgeId.intValue());
        }
        catch (TopoDataException dex) {
           throw dex ;
        }
        catch (InvalidTopoOperationException ioex) {
           throw ioex ;  
        }
        catch (SQLException sqlex) {
           setMapToReadOnly(tmap);
           checkORA14552Exception((Exception)sqlex) ;
           throw sqlex ;
        }
        catch (Exception ex) {
	   if (!(ex instanceof TopoEntityNotFoundException))
               ex.printStackTrace();
           setMapToReadOnly(tmap);
           throw ex;
        }
    }


    public static synchronized void changeEdgeCoords(String inMap, NUMBER edgeId, SdoGeometry geom) throws TopoDataException, InvalidTopoOperationException, SQLException, Exception {
        SdoNumberArray[] newEdgeIds = {null};
        SdoNumberArray[] faceIdsToUpdate = {null};
        // As with moveEdge, "TRUE" requests the face IDs, and both output arrays are then
        // discarded.
        changeEdgeCoords(inMap, edgeId, geom, newEdgeIds, faceIdsToUpdate, "TRUE");
    }

    public static synchronized void changeEdgeCoords(String inMap, NUMBER edgeId, SdoGeometry geom, SdoNumberArray[] newEdgeIds, SdoNumberArray[] faceIdsToUpdate, String getFaceIds) throws TopoDataException, InvalidTopoOperationException, SQLException, Exception {
        if (inMap == null)
            changeEdgeCoordsInTopoMap(edgeId, geom, newEdgeIds, faceIdsToUpdate, getFaceIds);
        else
            changeEdgeCoordsInTopology(inMap, edgeId, geom, newEdgeIds, faceIdsToUpdate, getFaceIds);
    }

    private static synchronized void changeEdgeCoordsInTopoMap(NUMBER edgeId, SdoGeometry geom,
                                                               SdoNumberArray[] newEdgeIds, SdoNumberArray[] faceIdsToUpdate,
                                                               String getFaceIds)  throws TopoDataException,
                                                               InvalidTopoOperationException, SQLException, Exception {
        String tmap = null;
        try {
            // The map is obtained first, because the geometry conversion below needs
            // currentInternal.
            tmap = getUpdatableMap(); // check written permission

            checkEdgeIdParam(edgeId);

            TopoMap currentInternal = (TopoMap)topomaps.get(tmap);

            // Prepare edgeCoords
            Point2DD[] edgeCoord = getEdgeCoordsFromGeom(geom, currentInternal);

            // A bad getFaceIds string is reported only after the geometry has been converted.
            boolean getFaceIdParam = checkBoolStringParam(getFaceIds);

            // Prepare list of faceId's to update
            ArrayList faceIdList = new ArrayList();
            ArrayList newEdgeIdList = new ArrayList();

            currentInternal.changeEdgeCoords(edgeId.intValue(),
                                             edgeCoord, newEdgeIdList, faceIdList, getFaceIdParam);
            // return newEdgeIdList & faceIdList
            int nbEdges = newEdgeIdList.size();
            NUMBER[] aNewEdgeIds = new NUMBER[nbEdges];
            for (int i=0; i < nbEdges; i++) {
                aNewEdgeIds[i] = new NUMBER(((Integer)newEdgeIdList.get(i)).intValue());
            }
            // As in moveEdgeInTopoMap, slot 0 is set only when the change completes.
            newEdgeIds[0] = new SdoNumberArray(aNewEdgeIds);

            int nbFaceIds = faceIdList.size();
            NUMBER[] aFaceIdsToUpdate = new NUMBER[nbFaceIds];
            for (int i=0; i < nbFaceIds; i++) {
                aFaceIdsToUpdate[i] = new NUMBER(((Integer)faceIdList.get(i)).intValue());
            }
            faceIdsToUpdate[0] = new SdoNumberArray(aFaceIdsToUpdate);
        }
        catch (TopoDataException dex) {
           throw dex ;
        }
        catch (InvalidTopoOperationException ioex) {
           throw ioex ;
        }
        catch (SQLException sqlex) {
           setMapToReadOnly(tmap);
           checkORA14552Exception((Exception)sqlex) ;
           throw sqlex ;
        }
        catch (Exception ex) {
	   if (!(ex instanceof TopoEntityNotFoundException))
               ex.printStackTrace();
           setMapToReadOnly(tmap);
           throw ex;
        }
    }

    public static synchronized NUMBER addPointGeometry(String inMap, SdoGeometry geom) throws TopoDataException, InvalidTopoOperationException, SQLException, Exception {
        if (inMap == null)
            return addPointGeometryInTopoMap(geom);
        else
            return addPointGeometryInTopology(inMap, geom);
    }

    private static synchronized NUMBER addPointGeometryInTopoMap(SdoGeometry geom) throws TopoDataException, InvalidTopoOperationException, SQLException, Exception {
        String tmap = null;
        try {
            tmap = getUpdatableMap(); // check written permission
            TopoMap tmapData = (TopoMap)topomaps.get(tmap);
            // The SdoGeometry is turned into a STRUCT on oconn and loaded as a JGeometry before
            // the TopoMap call.
            int nodeId = tmapData.addPointGeometry(
                          JGeometry.load((STRUCT)geom.toDatum(oconn)));
            // The ID returned by the TopoMap is wrapped as-is into a NUMBER.
            return new NUMBER(nodeId);
        }
        catch (TopoDataException dex) {
           throw dex ;
        }
        catch (InvalidTopoOperationException ioex) {
           throw ioex ;  
        }
        catch (SQLException sqlex) {
           setMapToReadOnly(tmap);
           checkORA14552Exception((Exception)sqlex) ;
           throw sqlex ;
        }
        catch (Exception ex) {
	   if (!(ex instanceof TopoEntityNotFoundException) && !(ex instanceof InvalidTopoOperationException))
               ex.printStackTrace();
           setMapToReadOnly(tmap);
           throw ex;
        }
    }

    public static synchronized NUMBER addPointGeometry(String inMap, SdoNumberArray geom) throws TopoDataException, InvalidTopoOperationException, SQLException, Exception {
        if (inMap == null)
            return addPointGeometryInTopoMap(geom);
        else
            return addPointGeometryInTopology(inMap, geom);
    }

    private static synchronized NUMBER addPointGeometryInTopoMap(SdoNumberArray geom) throws TopoDataException, InvalidTopoOperationException, SQLException, Exception {
        String tmap = null;
        try {
            tmap = getUpdatableMap(); // check written permission
            TopoMap tmapData = (TopoMap)topomaps.get(tmap);
            // The number array is converted by get2DPointFromCoord before TopoMap is called.
            int nodeId = tmapData.addPointGeometry(get2DPointFromCoord(geom));
            return new NUMBER(nodeId);
        }
        catch (TopoDataException dex) {
           throw dex ;
        }
        catch (InvalidTopoOperationException ioex) {
           throw ioex ;  
        }
        catch (SQLException sqlex) {
           setMapToReadOnly(tmap);
           checkORA14552Exception((Exception)sqlex) ;
           throw sqlex ;
        }
        catch (Exception ex) {
	   if (!(ex instanceof TopoEntityNotFoundException) && !(ex instanceof InvalidTopoOperationException))
               ex.printStackTrace();
           setMapToReadOnly(tmap);
           throw ex;
        }
    }

    public static synchronized SdoNumberArray addLinearGeometry(String inMap, SdoGeometry geom) throws TopoDataException, InvalidTopoOperationException, SQLException, Exception {
        if (inMap == null)
            return addLinearGeometryInTopoMap(geom);
        else
            return addLinearGeometryInTopology(inMap, geom);
    }

    private static synchronized SdoNumberArray addLinearGeometryInTopoMap(SdoGeometry geom) throws TopoDataException, InvalidTopoOperationException, SQLException, Exception {
        String tmap = null;
        // This is set inside the try and returned after it. Every catch rethrows, so it is
        // non-null whenever the return is reached.
        NUMBER[] edgeNIds = null;
        try {
            tmap = getUpdatableMap(); // check written permission
            TopoMap tmapData = (TopoMap)topomaps.get(tmap);
            // The returned edge IDs are copied in order, one NUMBER per int. An empty result gives
            // an empty SdoNumberArray.
            int[] ids = tmapData.addLinearGeometry(
                         JGeometry.load((STRUCT)geom.toDatum(oconn)));
            edgeNIds = new NUMBER[ids.length];
            for (int i=0; i<ids.length; i++) {
                edgeNIds[i] = new NUMBER(ids[i]);
            }
        }
        catch (TopoDataException dex) {
           throw dex ;
        }
        catch (InvalidTopoOperationException ioex) {
           throw ioex ;  
        }
        catch (SQLException sqlex) {
           setMapToReadOnly(tmap);
           checkORA14552Exception((Exception)sqlex) ;
           throw sqlex ;
        }
        catch (Exception ex) {
	   if (!(ex instanceof TopoEntityNotFoundException) && !(ex instanceof InvalidTopoOperationException))
               ex.printStackTrace();
           setMapToReadOnly(tmap);
           throw ex;
        }
        return new SdoNumberArray(edgeNIds);
    }

    public static synchronized SdoNumberArray addLinearGeometry(String inMap, SdoNumberArray geom) throws TopoDataException, InvalidTopoOperationException, SQLException, Exception {
        if (inMap == null)
            return addLinearGeometryInTopoMap(geom);
        else
            return addLinearGeometryInTopology(inMap, geom);
    }

    private static synchronized SdoNumberArray addLinearGeometryInTopoMap(SdoNumberArray geom) throws TopoDataException, InvalidTopoOperationException, SQLException, Exception {
        String tmap = null;
        NUMBER[] edgeNIds = null;
        try {
            tmap = getUpdatableMap(); // check written permission
            TopoMap tmapData = (TopoMap)topomaps.get(tmap);
            // Same as the SdoGeometry overload, but the curve comes from flat coordinates via
            // get2DCurveFromCoords.
            int[] ids = tmapData.addLinearGeometry(get2DCurveFromCoords(geom));
            edgeNIds = new NUMBER[ids.length];
            for (int i=0; i<ids.length; i++) {
                edgeNIds[i] = new NUMBER(ids[i]);
            }
        }
        catch (TopoDataException dex) {
           throw dex ;
        }
        catch (InvalidTopoOperationException ioex) {
           throw ioex ;
        }
        catch (SQLException sqlex) {
           setMapToReadOnly(tmap);
           checkORA14552Exception((Exception)sqlex) ;
           throw sqlex ;
        }
        catch (Exception ex) {
	   if (!(ex instanceof TopoEntityNotFoundException) && !(ex instanceof InvalidTopoOperationException))
               ex.printStackTrace();
           setMapToReadOnly(tmap);
           throw ex;
        }
        return new SdoNumberArray(edgeNIds);
    }

    public static synchronized SdoNumberArray addPolygonGeometry(String inMap, SdoGeometry geom) throws TopoDataException, InvalidTopoOperationException, SQLException, Exception {
        if (inMap == null)
            return addPolygonGeometryInTopoMap(geom);
        else
            return addPolygonGeometryInTopology(inMap, geom);
    }

    private static synchronized SdoNumberArray addPolygonGeometryInTopoMap(SdoGeometry geom) throws TopoDataException, InvalidTopoOperationException, SQLException, Exception {
        String tmap = null;
        NUMBER[] edgeNIds = null;
        try {
            tmap = getUpdatableMap(); // check written permission
            TopoMap tmapData = (TopoMap)topomaps.get(tmap);
            // Returns an array of ints that is wrapped one NUMBER per ID, in the same order.
            int[] ids = tmapData.addPolygonGeometry(
                         JGeometry.load((STRUCT)geom.toDatum(oconn)));
            edgeNIds = new NUMBER[ids.length];
            for (int i=0; i<ids.length; i++) {
                edgeNIds[i] = new NUMBER(ids[i]);
            }
        }
        catch (TopoDataException dex) {
           throw dex ;
        }
        catch (InvalidTopoOperationException ioex) {
           throw ioex ;  
        }
        catch (SQLException sqlex) {
           setMapToReadOnly(tmap);
           checkORA14552Exception((Exception)sqlex) ;
           throw sqlex ;
        }
        catch (Exception ex) {
	   if (!(ex instanceof TopoEntityNotFoundException) && !(ex instanceof InvalidTopoOperationException))
               ex.printStackTrace();
           setMapToReadOnly(tmap);
           throw ex;
        }
        return new SdoNumberArray(edgeNIds);
    }

    public static synchronized SdoNumberArray addPolygonGeometry(String inMap, SdoNumberArray geom) throws TopoDataException, InvalidTopoOperationException, SQLException, Exception {
        if (inMap == null)
            return addPolygonGeometryInTopoMap(geom);
        else
            return addPolygonGeometryInTopology(inMap, geom);
    }

    private static synchronized SdoNumberArray addPolygonGeometryInTopoMap(SdoNumberArray geom) throws TopoDataException, InvalidTopoOperationException, SQLException, Exception {
        String tmap = null;
        NUMBER[] edgeNIds = null;
        try {
            tmap = getUpdatableMap(); // check written permission
            TopoMap tmapData = (TopoMap)topomaps.get(tmap);
            // The flat coordinates are read by get2DCurveFromCoords, the same helper the linear
            // variant uses.
            int[] ids = tmapData.addPolygonGeometry(get2DCurveFromCoords(geom));
            edgeNIds = new NUMBER[ids.length];
            for (int i=0; i<ids.length; i++) {
                edgeNIds[i] = new NUMBER(ids[i]);
            }
        }
        catch (TopoDataException dex) {
           throw dex ;
        }
        catch (InvalidTopoOperationException ioex) {
           throw ioex ;  
        }
        catch (SQLException sqlex) {
           setMapToReadOnly(tmap);
           checkORA14552Exception((Exception)sqlex) ;
           throw sqlex ;
        }
        catch (Exception ex) {
	   if (!(ex instanceof TopoEntityNotFoundException) && !(ex instanceof InvalidTopoOperationException))
               ex.printStackTrace();
           setMapToReadOnly(tmap);
           throw ex;
        }
        return new SdoNumberArray(edgeNIds);
    }



    public static synchronized SdoNumberArray getEdgeCoords(String inTopo, String inTopoMap, NUMBER edgeId)
    throws TopoDataException, Exception {
        // At least one name is required. When both are given, the topology name wins and inTopoMap
        // is ignored.
        if (inTopo == null && inTopoMap == null)
            throw new TopoDataException("either a topology name or a topomap name is required");

        if (inTopo == null)
            return getEdgeCoordsFromTopoMap(inTopoMap, edgeId);
        else
            return getEdgeCoordsFromTopology(inTopo, edgeId);
    }

    private static synchronized SdoNumberArray getEdgeCoordsFromTopoMap(String inTopoMap, NUMBER edgeId)
             throws TopoDataException, Exception {

       Point2DD[] edgeCoord = null;
       NUMBER[] edgeNcoord = null;

       try {
         // Reads go through checkMapParam, not getUpdatableMap. A failure here never calls
         // setMapToReadOnly.
         String tMap = checkMapParam(inTopoMap);
         checkEdgeIdParam(edgeId);
         TopoMap tmapData = (TopoMap)topomaps.get(tMap);

         // get edge coordinates as a flat x,y array
         edgeCoord = tmapData.getEdge(edgeId.intValue()).getCoords() ;
         // The output is flat x,y. Three points give six NUMBERs: x0, y0, x1, y1, x2, y2.
         int ncoordSize = edgeCoord.length;
         edgeNcoord = new NUMBER[ncoordSize*2];
         for (int i=0; i<ncoordSize; i++) {
             edgeNcoord[2*i] = new NUMBER(edgeCoord[i].getX());
             edgeNcoord[2*i+1] = new NUMBER(edgeCoord[i].getY());
         }
         return new SdoNumberArray(edgeNcoord);
       }
       catch(TopoDataException dex) { throw dex ; }
       catch (Exception ex) {
	  // Errors are rethrown without the ORA-14552 check that the other lookups below apply.
	  if (!(ex instanceof TopoEntityNotFoundException))
             ex.printStackTrace();
          throw ex;
       }
    }

    /**
     * Same name rule as getEdgeCoords: a topology name takes precedence over a topomap name.
     */
    public static synchronized NUMBER getContainingFace(String inTopo, String inTopoMap, SdoGeometry geom)
            throws TopoDataException, Exception {
        if (inTopo == null && inTopoMap == null)
            throw new TopoDataException("either a topology name or a topomap name is required");

        if (inTopo == null)
            return getContainingFaceFromTopoMap(inTopoMap, geom);
        else
            return getContainingFaceFromTopology(inTopo, geom);
    }

    private static synchronized NUMBER getContainingFaceFromTopoMap(String inTopoMap, SdoGeometry geom)
            throws TopoDataException, Exception {
        // The initial 0 is never returned. Any failure in the try is rethrown before the return.
        int faceId = 0;
        try {
            String tmap = checkMapParam(inTopoMap);
            TopoMap tmapData = (TopoMap)topomaps.get(tmap);

            // The point is taken from the geometry against this TopoMap, then located in a face.
            Point2DD  nodeCoord = getNodeCoordFromGeom(geom, tmapData);
            faceId = tmapData.getContainingFace(nodeCoord);
        }
        catch(TopoDataException dex) { throw dex ; }
        catch (Exception ex) {
	   if (!(ex instanceof TopoEntityNotFoundException))
                ex.printStackTrace();
          // Unlike the update paths, read failures of any kind go through the ORA-14552 check but
          // leave the map's state untouched.
          checkORA14552Exception((Exception)ex) ;
          throw ex;
        }
        return new NUMBER(faceId);
    }

    /**
     * Same as the geometry overload, with the point given as separate x and y NUMBERs.
     */
    public static synchronized NUMBER getContainingFace(String inTopo, String inTopoMap, NUMBER xCoord, NUMBER yCoord)
            throws TopoDataException, Exception {
        if (inTopo == null && inTopoMap == null)
            throw new TopoDataException("either a topology name or a topomap name is required");

        if (inTopo == null)
            return getContainingFaceFromTopoMap(inTopoMap, xCoord, yCoord);
        else
            return getContainingFaceFromTopology(inTopo, xCoord, yCoord);
    }

    private static synchronized NUMBER getContainingFaceFromTopoMap(String inTopoMap, NUMBER xCoord, NUMBER yCoord)
            throws TopoDataException, Exception {
        int faceId = 0;
        try {
            String tmap = checkMapParam(inTopoMap);
            TopoMap tmapData = (TopoMap)topomaps.get(tmap);

            // The point is built from x and y alone, so it does not depend on the TopoMap.
            Point2DD nodeCoord = getNodeCoordFromXY(xCoord, yCoord);
            faceId = tmapData.getContainingFace(nodeCoord);
        }
        catch(TopoDataException dex) { throw dex ; }
        catch (Exception ex) {
	  if (!(ex instanceof TopoEntityNotFoundException))
              ex.printStackTrace();
          checkORA14552Exception((Exception)ex) ;
          throw ex;
        }
        return new NUMBER(faceId);
    }

    /**
     * Same name rule as the other lookups: a topology name takes precedence.
     */
    public static synchronized SdoNumberArray getNodeStar(String inTopo, String inTopoMap, NUMBER nodeId)
            throws TopoDataException, Exception {
        if (inTopo == null && inTopoMap == null)
            throw new TopoDataException("either a topology name or a topomap name is required");

        if (inTopo == null)
            return getNodeStarFromTopoMap(inTopoMap,nodeId);
        else
            return getNodeStarFromTopology(inTopo,nodeId);

    }

    private static synchronized SdoNumberArray getNodeStarFromTopoMap(String inTopoMap, NUMBER nodeId)
            throws TopoDataException, Exception {
        NUMBER[] nodeStar = null;
        try {
            String tName = checkMapParam(inTopoMap);
            checkNodeIdParam(nodeId);
            TopoMap tmapData = (TopoMap)topomaps.get(tName);
            // The IDs from the TopoMap are wrapped in order, one NUMBER each.
            int[] tmp = tmapData.getNodeStar(nodeId.intValue());
            nodeStar = new NUMBER[tmp.length];
            for (int i=0; i<tmp.length; i++) {
                nodeStar[i] = new NUMBER(tmp[i]);
            }
        }
        catch(TopoDataException dex) { throw dex ; }
        catch (Exception ex) {
	   if (!(ex instanceof TopoEntityNotFoundException))
               ex.printStackTrace();
          checkORA14552Exception((Exception)ex) ;
          throw ex;
       }
       return new SdoNumberArray(nodeStar);
    }

    /**
     * Same name rule as getNodeStar, but returns face IDs instead of the node star.
     */
    public static synchronized SdoNumberArray getNodeFaceStar(String inTopo, String inTopoMap, NUMBER nodeId)
            throws TopoDataException, Exception {
        if (inTopo == null && inTopoMap == null)
            throw new TopoDataException("either a topology name or a topomap name is required");

        if (inTopo == null)
            return getNodeFaceStarFromTopoMap(inTopoMap,nodeId);
        else
            return getNodeFaceStarFromTopology(inTopo,nodeId);
    }

    private static synchronized SdoNumberArray getNodeFaceStarFromTopoMap(String inTopoMap, NUMBER nodeId)
            throws TopoDataException, Exception {
        NUMBER[] nodeFaceStar = null;
        try {
            String tmap = checkMapParam(inTopoMap);
            checkNodeIdParam(nodeId);
            TopoMap tmapData = (TopoMap)topomaps.get(tmap);
            // The face IDs around the node are copied in TopoMap order. An empty result gives an
            // empty array.
            int[] tmp = tmapData.getNodeFaceStar(nodeId.intValue());
            nodeFaceStar = new NUMBER[tmp.length];
            for (int i=0; i<tmp.length; i++) {
                nodeFaceStar[i] = new NUMBER(tmp[i]);
            }
        }
        catch(TopoDataException dex) { throw dex ; }
        catch (Exception ex) {
	   if (!(ex instanceof TopoEntityNotFoundException))
               ex.printStackTrace();
          checkORA14552Exception((Exception)ex) ;
          throw ex;
       }
       return new SdoNumberArray(nodeFaceStar);
    }

}
