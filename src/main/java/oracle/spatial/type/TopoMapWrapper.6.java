package oracle.spatial.type;
import java.sql.SQLException;
import java.util.ArrayList;

import oracle.jdbc.driver.OracleConnection;
import oracle.jdbc.driver.OracleSavepoint;
import oracle.spatial.topo.Edge;
import oracle.spatial.topo.InvalidTopoOperationException;
import oracle.spatial.topo.Point2DD;
import oracle.spatial.topo.TopoDataException;
import oracle.spatial.topo.TopoEntityNotFoundException;
import oracle.spatial.topo.TopoMap;
import oracle.spatial.topo.TopoValidationException;
import oracle.sql.NUMBER;

/**
 * All methods here are static synchronized on this class, so only one call at a time uses the
 * shared connection and savepoint below.
 */
public class TopoMapWrapper {
    ///
    /// database connection instance
    /// savepoint at the beginning of the call
    ///
    static private OracleConnection oconn =      null;
    /**
     * Set by setSavepoint() at the start of each updating call. The catch blocks roll back to it,
     * which undoes only the current call's edits because calls never overlap.
     */
    static private OracleSavepoint osavepoint  = null;    

    ///
    /// add a point geometry into topology 
    ///
    private static synchronized NUMBER addPointGeometryInTopology(String topo, SdoNumberArray coords)
        throws TopoDataException, Exception {
        TopoMap tm = null;
        int pointId;
        try {
            topo = checkTopoParam(topo);
            // The parameter checks run before the savepoint is set, so a bad argument fails before
            // any map is created or window is loaded.
            checkSingleUpdatable("");
            Point2DD c =
                new Point2DD(coords.getElement(0L).doubleValue(), coords.getElement(1L).doubleValue());

            setSavepoint();
            tm = createMap( topo, 100, 80, 30);
            // A zero-size window at the point (xmin equals xmax, ymin equals ymax), loaded
            // updatable because the call writes.
            tm.loadWindow(c.x, c.y, c.x, c.y, true);
            pointId = tm.addPointGeometry(c);
            // Changes are committed before the cache is cleared and the statement is closed;
            // clearing first would drop the pending edits.
            tm.commitDB();
            tm.clearCache();
            tm.closeStmt();
            tm = null;
        } catch (TopoDataException ex) {
            
            // TopoDataException is rethrown at once, with no cache cleanup, no statement close and
            // no rollback to the savepoint.
            throw ex;
        } catch (Exception ex) {
            // Entity-not-found and invalid-operation errors are expected outcomes reported to the
            // caller, so only other exceptions print a stack trace.
            if (!((ex instanceof TopoEntityNotFoundException)||(ex instanceof InvalidTopoOperationException))) {
                ex.printStackTrace();
            }

            if (tm != null) {
                try {
                    tm.clearCache();
                    tm.closeStmt();
                } catch (Exception e2) {}
                tm = null;
            }
            // Undoes this call's edits up to the savepoint; if the rollback itself fails, the
            // original exception still propagates.
            if (oconn != null && osavepoint != null) {
                try {
                    oconn.oracleRollback(osavepoint);
                    System.out.println("TopoMapWrapper: transaction is rolled back to " +
                                           "savepoint at the beginning of the call");
                } catch (SQLException ex2) {}
            }
            throw ex;
        }

        return new NUMBER(pointId);
    }

    ///
    /// add a linear geometry into topology
    ///
    private static synchronized SdoNumberArray addLinearGeometryInTopology(String topo, SdoNumberArray coords)
        throws TopoDataException, Exception {
        TopoMap tm = null;
        NUMBER[] edgeId = null;
        int[] eid = null;

        try {
            topo = checkTopoParam(topo);
            checkSingleUpdatable("");
            Point2DD[] c =  get2DCurveFromCoords(coords);

            // get MBR
            double[] mbr = computeMBRFromCoords(c);

            setSavepoint();
            tm = createMap( topo, 100, 80, 30);
            tm.loadWindow(mbr[0], mbr[1], mbr[2], mbr[3], true);
            eid = tm.addLinearGeometry(c);
            edgeId = new NUMBER[eid.length];
            for (int i = 0; i < eid.length; i++) {
                edgeId[i] = new NUMBER(eid[i]);
            }
            tm.commitDB();
            tm.clearCache();
            tm.closeStmt();
            tm = null;
        } catch (TopoDataException ex) {
            throw ex;
        } catch (Exception ex) {
            if (!((ex instanceof TopoEntityNotFoundException)||(ex instanceof InvalidTopoOperationException))) {
                ex.printStackTrace();
            }
            
            if (tm != null) {
                try {
                    tm.clearCache();
                    tm.closeStmt();
                } catch (Exception e2) {}
                tm = null;
            }
           if (oconn != null && osavepoint != null) {
                try {
                    oconn.oracleRollback(osavepoint);
                    System.out.println("TopoMapWrapper: transaction is rolled back to " +
                                           "savepoint at the beginning of the call");
                } catch (SQLException ex2) {}
            }
            throw ex;
        }
        
        return new SdoNumberArray(edgeId);
    }

    ///
    /// add a polygon geometry into topology 
    ///
    private static synchronized SdoNumberArray addPolygonGeometryInTopology(String topo, SdoNumberArray coords)
        throws TopoDataException, Exception {
        TopoMap tm = null;
        NUMBER[] faceId = null;
        int[] fids = null;

        try {
            topo = checkTopoParam(topo);
            checkSingleUpdatable("");
            Point2DD[] c = get2DCurveFromCoords(coords);

            // get MBR
            double[] mbr = computeMBRFromCoords(c);

            setSavepoint();      
            tm = createMap( topo, 100, 80, 30);
            tm.loadWindow(mbr[0], mbr[1], mbr[2], mbr[3], true);
            fids = tm.addPolygonGeometry(c);
            faceId = new NUMBER[fids.length];
            for (int i = 0; i < fids.length; i++) {
                faceId[i] = new NUMBER(fids[i]);
            }

            tm.commitDB();
            tm.clearCache();
            tm.closeStmt();
            tm = null;
        } catch (TopoDataException ex) {
            throw ex;
        } catch (Exception ex) {
            if (!((ex instanceof TopoEntityNotFoundException)||(ex instanceof InvalidTopoOperationException))) {
                ex.printStackTrace();
            }
            
            if (tm != null) {
                try {
                    tm.clearCache();
                    tm.closeStmt();
                } catch (Exception e2) {}
                tm = null;
            }
            if (oconn != null && osavepoint != null) {
                try {
                    oconn.oracleRollback(osavepoint);
                    System.out.println("TopoMapWrapper: transaction is rolled back to " +
                                          "savepoint at the beginning of the call");
                } catch (SQLException ex2) {}
            }
            throw ex;
        }

        return new SdoNumberArray(faceId);
    }

    ///
    /// get a edge's coordinates from topology
    ///
    private static synchronized SdoNumberArray getEdgeCoordsFromTopology(String topo, NUMBER eid) 
                                          throws TopoDataException, Exception {
        TopoMap tm = null;
        SdoNumberArray result = null;
        Point2DD[] coords = null;
        try {
            topo = checkTopoParam(topo);
            checkEdgeIdParam(eid);

            tm = createMap( topo, 100, 80, 30);
            
            // load the requested edge
            coords = tm.loadEdge(eid.intValue()).getCoords();
          
            // Coordinates are flattened as x,y pairs: three points (1,2),(3,4),(5,6) become the
            // six numbers 1,2,3,4,5,6.
            NUMBER[] temp = new NUMBER[coords.length * 2];
            for (int i = 0; i < coords.length; i++) {
                temp[i*2] = new NUMBER(coords[i].getX());
                temp[i*2+1] = new NUMBER(coords[i].getY());
            }
            result = new SdoNumberArray(temp);

            // No window was loaded here, so on success only the statement is closed.
            tm.closeStmt();
            tm = null;
        } catch (TopoDataException ex) {
            
            throw ex;
        } catch (Exception ex) {
            if (!(ex instanceof TopoEntityNotFoundException)) {
                ex.printStackTrace();
            }
            
            if (tm != null) {
                try {
                    tm.closeStmt();
                } catch (Exception e1) {}
                tm = null;
            }
            // Read-only paths call this instead of rolling back, then rethrow the original
            // exception.
            checkORA14552Exception(ex);
            throw ex;
        }
        return result;
    }

    ///
    /// change a edge's coordinates in topology
    ///
    private static synchronized void changeEdgeCoordsInTopology(String topo, 
                                      NUMBER eid, SdoGeometry geometry, 
                                      SdoNumberArray[] faceIDs,
                                      SdoNumberArray[] edgeIDs,
                                      String removeNode)  
                                    throws TopoDataException, Exception {
        TopoMap tm = null;
        
        try {
            topo = checkTopoParam(topo);
            checkSingleUpdatable("");
            checkEdgeIdParam(eid);
            // The flag is parsed before the savepoint, so a bad string fails with nothing to roll
            // back.
            boolean removenode = checkBoolStringParam(removeNode);

	        // savepoint
            setSavepoint();

            // The map is created before the geometry is read, because getEdgeCoordsFromGeom takes
            // the map.
            tm = createMap( topo, 100, 80, 30);
            // get coords of the changed edge
            Point2DD[] changedCoords = 
                getEdgeCoordsFromGeom(geometry, tm);
            // get MBR
            double[] mbr = computeMBRFromCoords(changedCoords);

            // get original edge coords of edge with {eid}
            Point2DD[] originCoords = 
                tm.loadEdge(eid.intValue()).getCoords();
            // The old edge is loaded by id before any window, because its extent is needed to size
            // the window.
            double[] oldMBR = computeMBRFromCoords(originCoords);

            // make sure the MBR of load-data-window covers both old MBR & new MBR
            if (mbr[0] > oldMBR[0])
                mbr[0] = oldMBR[0];
            // Index order is xmin, ymin, xmax, ymax. For example, new [0,0,10,10] and old
            // [-5,2,8,12] give [-5,0,10,12], the union of both.
            if (mbr[1] > oldMBR[1])
                mbr[1] = oldMBR[1];
            if (mbr[2] < oldMBR[2])
                mbr[2] = oldMBR[2];
            if (mbr[3] < oldMBR[3])
                mbr[3] = oldMBR[3];

            // load the window, updatable
            tm.loadWindow(mbr[0], mbr[1], mbr[2], mbr[3], true);

            
            // change the edge's coords
            ArrayList componentFaces = new ArrayList();
            ArrayList componentEdges = new ArrayList();
            // Fills the two lists with Integer ids; the casts below depend on that element type.
            tm.changeEdgeCoords(eid.intValue(), changedCoords, 
                                       componentFaces,
                                       componentEdges,
                                       removenode);

            int tempL = componentFaces.size();
            NUMBER[] tempN = new NUMBER[tempL];
            for (int i = 0; i < tempL; i++)
            {
                tempN[i] = new NUMBER(((Integer)componentFaces.get(i)).intValue());
            }
            faceIDs[0] = new SdoNumberArray(tempN);

            tempL = componentEdges.size();
            tempN = new NUMBER[tempL];
            for (int i = 0; i < tempL; i++)
            {
                tempN[i] = new NUMBER(((Integer)componentEdges.get(i)).intValue());
            }
            edgeIDs[0] = new SdoNumberArray(tempN);

            // Commits only after both out parameters are filled, so an error during conversion
            // rolls the edit back.
            tm.commitDB();
            tm.clearCache();
            tm.closeStmt();
            tm = null;
        } catch (TopoDataException ex) {
            throw ex;
        } catch (Exception ex) {
            if (!((ex instanceof TopoEntityNotFoundException)||(ex instanceof InvalidTopoOperationException))) {
                ex.printStackTrace();
            }

            if (tm != null) {
                try {
                    tm.clearCache();
                    tm.closeStmt();
                } catch (Exception e2) {}
                tm = null;
            }
            if (oconn != null && osavepoint != null) {
                try {
                    oconn.oracleRollback(osavepoint);
                    System.out.println("TopoMapWrapper: transaction is rolled back to " +
                                          "savepoint at the beginning of the call");
                } catch (SQLException ex2) {}
            }
            throw ex;
        }
        return;
    }


    ///
    /// get the containing face of a node given by its geometry pointer from topology
    ///
    private static synchronized NUMBER getContainingFaceFromTopology(String topo, 
                                                                 SdoGeometry nodeg)
        throws TopoDataException, Exception {
        TopoMap tm = null;
        int faceID = 0;
        try {
            tm = createMap( checkTopoParam(topo), 100, 80, 30);
            
            // get coordinates of the node g
            Point2DD nodep = getNodeCoordFromGeom(nodeg, tm);

            // load window with [xy xy false]
            tm.loadWindow(nodep.x, nodep.y, nodep.x, nodep.y, false);

            // get the containing face
            faceID = tm.getContainingFace(nodep);
            
            tm.clearCache();
            tm.closeStmt();
            tm = null;
        } catch (TopoDataException ex) {
            throw ex;
        } catch (Exception ex) {
            if (!((ex instanceof TopoEntityNotFoundException)||(ex instanceof InvalidTopoOperationException))) {
                ex.printStackTrace();
            }
            
            if (tm != null) {
                try {
                    tm.clearCache();
                    tm.closeStmt();
                } catch (Exception e2) {}
                tm = null;
            } 
            checkORA14552Exception(ex);
            throw ex;
        }

        return new NUMBER(faceID);
    }


    ///
    /// get the containing face of a node given by coords from topology
    ///
    private static synchronized NUMBER getContainingFaceFromTopology(String topo, 
                                                                 NUMBER x, NUMBER y)
        throws TopoDataException, Exception {
        TopoMap tm = null;
        int faceID = 0;
        try {
            tm = createMap( checkTopoParam(topo), 100, 80, 30);
            
            // get coordinates of the node
            Point2DD nodep = getNodeCoordFromXY(x, y);

            // load window with [xy xy false]
            tm.loadWindow(nodep.x, nodep.y, nodep.x, nodep.y, false);

            // get the containing face
            faceID = tm.getContainingFace(nodep);
            
            tm.clearCache();
            tm.closeStmt();
            tm = null;
        } catch (TopoDataException ex) {
            throw ex;
        } catch (Exception ex) {
            if (!((ex instanceof TopoEntityNotFoundException)||(ex instanceof InvalidTopoOperationException))) {
                ex.printStackTrace();
            }
            
            if (tm != null) {
                try {
                    tm.clearCache();
                    tm.closeStmt();
                } catch (Exception e2) {}
                tm = null;
            } 
            checkORA14552Exception(ex);
            throw ex;
        }

        return new NUMBER(faceID);
    }

   
    ///
    /// get the node star for given node from topology
    ///
    private static synchronized SdoNumberArray getNodeStarFromTopology(String topo, 
                                                                           NUMBER nodeID)
        throws TopoDataException, Exception {
        TopoMap tm = null;
        int[] starEdges = null;
        SdoNumberArray result = null;
        try {
            topo = checkTopoParam(topo);
            checkNodeIdParam(nodeID);

            tm = createMap( topo, 100, 80, 30);
            
            // get node coords
            Point2DD nodeCoord = 
                tm.loadNode(nodeID.intValue()).getCoord();
            // window query around the node
            tm.loadWindow(nodeCoord.x, nodeCoord.y,
                                 nodeCoord.x, nodeCoord.y, false);

            // get the edges from the node star
            starEdges = tm.getNodeStar(nodeID.intValue());
          
            NUMBER[] temp = new NUMBER[starEdges.length];
            for (int i = 0; i < starEdges.length; i++) {
                temp[i] = new NUMBER(starEdges[i]);
            }
            result = new SdoNumberArray(temp);
            
            tm.clearCache();
            tm.closeStmt();
            tm = null;
        } catch (TopoDataException ex) {
            throw ex;
        } catch (Exception ex) {
            if (!((ex instanceof InvalidTopoOperationException)||(ex instanceof TopoEntityNotFoundException))) {
                ex.printStackTrace();
            }
            
            if (tm != null) {
                try {
                    tm.clearCache();
                    tm.closeStmt();
                } catch (Exception e2) {}
                tm = null;
            }
            
            checkORA14552Exception(ex);
            throw ex;
        }

        return result;
    }

    ///
    /// get the face star for given node from topology
    ///
    private static synchronized SdoNumberArray getNodeFaceStarFromTopology(String topo, 
                                                                           NUMBER nodeID)
        throws TopoDataException, Exception {
        TopoMap tm = null;
        int[] starFaces = null;
        SdoNumberArray result = null;
        try {
            topo = checkTopoParam(topo);
            checkNodeIdParam(nodeID);

            tm = createMap( topo, 100, 80, 30);
            
            // get node coords
            Point2DD nodeCoord = 
                tm.loadNode(nodeID.intValue()).getCoord();
            // window query around the node
            tm.loadWindow(nodeCoord.x, nodeCoord.y, nodeCoord.x, nodeCoord.y, false);

            // get the faces from the node star
            starFaces = tm.getNodeFaceStar(nodeID.intValue());
          
            NUMBER[] temp = new NUMBER[starFaces.length];
            for (int i = 0; i < starFaces.length; i++) {
                temp[i] = new NUMBER(starFaces[i]);
            }
            result = new SdoNumberArray(temp);
            
            tm.clearCache();
            tm.closeStmt();
            tm = null;
        } catch (TopoDataException ex) {
            throw ex;
        } catch (Exception ex) {
            if (!((ex instanceof InvalidTopoOperationException)||(ex instanceof TopoEntityNotFoundException))) {
                ex.printStackTrace();
            }
            
            if (tm != null) {
                try {
                    tm.clearCache();
                    tm.closeStmt();
                } catch (Exception e2) {}
                tm = null;
            }
            
            checkORA14552Exception(ex);
            throw ex;
        }

        return result;
    }

    ///
    /// get the {start node, end node} array for a edge {eid} from topology
    ///
    private static synchronized SdoNumberArray getEdgeNodesFromTopology(String topo, 
                                                                            NUMBER eid)
        throws TopoDataException, Exception {
        TopoMap tm = null;
        int[] edgeNodes = null;
        SdoNumberArray result = null;
        try {
            topo = checkTopoParam(topo);
            checkEdgeIdParam(eid);

            tm = createMap( topo, 100, 80, 30);
            Edge targetedge = 
                tm.loadEdge(eid.intValue());
            // The window covers the edge's bounding box and is loaded updatable, although nothing
            // is written or committed.
            double[] mbr = computeMBRFromCoords(targetedge.getCoords());
            tm.loadWindow(mbr[0], mbr[1], mbr[2], mbr[3], true);
            
            edgeNodes = new int[2];
            edgeNodes[0] = targetedge.getOriginNode();
            edgeNodes[1] = targetedge.getEndNode();

           
            NUMBER[] temp = new NUMBER[2];
            temp[0] = new NUMBER(edgeNodes[0]);
            temp[1] = new NUMBER(edgeNodes[1]);
            result = new SdoNumberArray(temp);

            tm.clearCache();
            tm.closeStmt();
            tm = null;
        } catch (TopoDataException ex) {
            throw ex;
        } catch (Exception ex) {
            if (!((ex instanceof InvalidTopoOperationException)||(ex instanceof TopoEntityNotFoundException))) {
                ex.printStackTrace();
            }
            
            if (tm != null) {
                try {
                    tm.clearCache();
                    tm.closeStmt();
                } catch (Exception e2) {}
                tm = null;
            }
            
            checkORA14552Exception(ex);
            throw ex;
        }

        return result;
    }

    ///
    /// find the nearest node of a specific point geometry from topology
    ///
    private static synchronized NUMBER getNearestNodeFromTopology(String topo, 
                                                               SdoGeometry pointg)
        throws TopoDataException, Exception {
        TopoMap tm = null;
        int nodeID = 0;
        try {
            tm = createMap( checkTopoParam(topo), 100, 80, 30);
            
            // the points coords
            Point2DD pnt = getNodeCoordFromGeom(pointg, tm);
            tm.loadWindow(pnt.x, pnt.y, pnt.x, pnt.y, false);
            nodeID = tm.getNearestNode(pnt);
            
            tm.clearCache();
            tm.closeStmt();
            tm = null;
        } catch (TopoDataException ex) {
            throw ex;
        } catch (Exception ex) {
            if (!((ex instanceof InvalidTopoOperationException)||(ex instanceof TopoEntityNotFoundException))) {
                ex.printStackTrace();
            }
            
            if (tm != null) {
                try {
                    tm.clearCache();
                    tm.closeStmt();
                } catch (Exception e2) {}
                tm = null;
            }
            
            checkORA14552Exception(ex);
            throw ex;
        }

        return new NUMBER(nodeID);
    }

    ///
    /// find the nearest node of a specific given coords from topology
    ///
    private static synchronized NUMBER getNearestNodeFromTopology(String topo, 
                                                               NUMBER x, NUMBER y)
        throws TopoDataException, Exception {
        TopoMap tm = null;
        int nodeID = 0;
        try {
            tm = createMap( checkTopoParam(topo), 100, 80, 30);
            
            // the points coords
            Point2DD pnt = getNodeCoordFromXY(x, y);
            tm.loadWindow(pnt.x, pnt.y, pnt.x, pnt.y, false);
            nodeID = tm.getNearestNode(pnt);
            
            tm.clearCache();
            tm.closeStmt();
            tm = null;
        } catch (TopoDataException ex) {
            throw ex;
        } catch (Exception ex) {
            if (!((ex instanceof InvalidTopoOperationException)||(ex instanceof TopoEntityNotFoundException))) {
                ex.printStackTrace();
            }
            
            if (tm != null) {
                try {
                    tm.clearCache();
                    tm.closeStmt();
                } catch (Exception e2) {}
                tm = null;
            }
            
            checkORA14552Exception(ex);
            throw ex;
        }

        return new NUMBER(nodeID);
    }

    ///
    /// find the nearest edge of a specific point geometry from topology
    ///
    private static synchronized NUMBER getNearestEdgeFromTopology(String topo, 
                                                               SdoGeometry pointg)
        throws TopoDataException, Exception {
        TopoMap tm = null;
        int edgeID = 0;
        try {
            tm = createMap( checkTopoParam(topo), 100, 80, 30);
            
            // the points coords
            Point2DD pnt = getNodeCoordFromGeom(pointg, tm);
            tm.loadWindow(pnt.x, pnt.y, pnt.x, pnt.y, false);
            edgeID = tm.getNearestEdge(pnt);
            
            tm.clearCache();
            tm.closeStmt();
            tm = null;
        } catch (TopoDataException ex) {
            throw ex;
        } catch (Exception ex) {
            if (!((ex instanceof InvalidTopoOperationException)||(ex instanceof TopoEntityNotFoundException))) {
                ex.printStackTrace();
            }
            
            if (tm != null) {
                try {
                    tm.clearCache();
                    tm.closeStmt();
                } catch (Exception e2) {}
                tm = null;
            }
            
            checkORA14552Exception(ex);
            throw ex;
        }

        return new NUMBER(edgeID);
    }

    ///
    /// find the nearest edge of a specific given coord from topology
    ///
    private static synchronized NUMBER getNearestEdgeFromTopology(String topo, 
                                                               NUMBER x, NUMBER y)
        throws TopoDataException, Exception {
        TopoMap tm = null;
        int edgeID = 0;
        try {
            tm = createMap( checkTopoParam(topo), 100, 80, 30);
            
            // the points coords
            Point2DD pnt = getNodeCoordFromXY(x, y);
            tm.loadWindow(pnt.x, pnt.y, pnt.x, pnt.y, false);
            edgeID = tm.getNearestEdge(pnt);
            
            tm.clearCache();
            tm.closeStmt();
            tm = null;
        } catch (TopoDataException ex) {
            throw ex;
        } catch (Exception ex) {
            if (!((ex instanceof InvalidTopoOperationException)||(ex instanceof TopoEntityNotFoundException))) {
                ex.printStackTrace();
            }
            if (tm != null) {
                try {
                    tm.clearCache();
                    tm.closeStmt();
                } catch (Exception e2) {}
                tm = null;
            }
            checkORA14552Exception(ex);
            throw ex;
        }

        return new NUMBER(edgeID);
    }

    ///
    /// create and validate a topology from a table default level is 1
    ///
    public static synchronized String validateTopology(String topo) throws TopoDataException, Exception {
      // Defaults: updatable "TRUE", level 1.
      return validateTopology(topo, "TRUE", new NUMBER(1));
    }

    ///
    /// create and validate a topology from a table default level is 1
    ///
    public static synchronized String validateTopology(String topo, String updatable) throws TopoDataException, Exception {
      // Default level 1.
      return validateTopology(topo, updatable, new NUMBER(1)); 
    }

    ///
    /// create and validate a topology from a table
    ///
    public static synchronized String validateTopology(String topo, String updatable, NUMBER level) throws TopoDataException, Exception {
        TopoMap tm = null;
        boolean valid = false;
        boolean updatableB = false;
        int lvl = -1;
        try {
            // Created with larger sizes than the single-edit calls, since the whole topology is
            // loaded.
            tm = createMap( checkTopoParam(topo),
                            1000, 800, 300);
            updatableB = checkBoolStringParam(updatable);
            // Only an updatable load needs the single-updatable check.
            if (updatableB)
                checkSingleUpdatable(""); 

            lvl = TopoMapWrapper.checkLevelParam(level);

            // The second argument is true only for level 1.
            tm.loadTopology(updatableB, (lvl==1?true:false));

            valid = tm.validateCache(lvl);

            if (updatableB) {
                // An updatable load is always rolled back, never committed, so validation leaves
                // no changes behind.
                tm.rollbackDB();
            } else {
                tm.clearCache();
            }
            
            tm.closeStmt();
            tm = null;
        } catch (TopoDataException ex) {
            throw ex;
        } catch (Exception ex) {
            // Validation failures and not-found errors are expected, so only other exceptions
            // print a stack trace.
            if (!((ex instanceof TopoEntityNotFoundException)||((Object) ex instanceof TopoValidationException))) {
                ex.printStackTrace();
            }
            if (tm != null) {
                try {
                    // Cleanup mirrors the success path: roll back if updatable, otherwise clear
                    // the cache.
                    if (updatableB) {
                        tm.rollbackDB();
                    } else {
                        tm.clearCache();
                    }
                    
                    tm.closeStmt();
                } catch (Exception e2) {}
                tm = null;
            }
            checkORA14552Exception(ex);
            throw ex;
        }
        if (valid)
            return "TRUE";
        else
            return "FALSE";
    }

    ///
    /// create and initialize a topology around the given coordinate window only
    /// the returned String are either "TRUE" or "FALSE" 
    /// default: level 1, updatable true
    ///
    public static synchronized String validateTopology(String topo, 
                                                           NUMBER xmin, 
                                                           NUMBER ymin,
                                                           NUMBER xmax,
                                                           NUMBER ymax) throws TopoDataException, Exception {
      // Defaults: updatable "TRUE", level 1.
      return validateTopology(topo, xmin, ymin, xmax, ymax, "TRUE", new NUMBER(1));
    }

    ///
    /// create and initialize a topology around the given point window only
    /// the returned String are either "TRUE" or "FALSE" 
    /// default: level 1
    ///
    public static synchronized String validateTopology(String topo, 
                                                           NUMBER xmin, 
                                                           NUMBER ymin,
                                                           NUMBER xmax,
                                                           NUMBER ymax,
                                                           String updatable) throws TopoDataException, Exception {
      // Default level 1.
      return validateTopology(topo, xmin, ymin, xmax, ymax, updatable, new NUMBER(1));
    }

}
