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
 * All state is static and every public entry point is synchronized on the class, so one TopoMap
 * operation runs at a time across all callers of this class.
 */
public class TopoMapWrapper
{
  /**
   * Cached TopoMap objects keyed by the name returned from checkMapParam; every lookup uses that
   * checked name, not the raw argument.
   */
  private static HashMap topomaps = new HashMap<>();
  /**
   * Holds the load window only for maps loaded as updatable; a read-only load stores null under
   * the same name, replacing any earlier window.
   */
  private static HashMap mapwins = new HashMap<>();
  private static OracleConnection oconn = null;
  private static OracleSavepoint osavepoint = null;

  // This method loads a TopoMap of the mapname from the database.
  public static synchronized String loadTopoMap(String mapname,NUMBER xmin,NUMBER ymin, NUMBER xmax, NUMBER ymax,String strUpdatable, String strReadOnly) throws TopoDataException, 
                         InvalidTopoOperationException, Exception
  {
    boolean updatable = checkBoolStringParam(strUpdatable);
    boolean readOnly = checkBoolStringParam(strReadOnly);
    // Cleared first so the rollback in the generic handler only ever uses a savepoint set during
    // this call, never one left over from an earlier load.
    osavepoint = null;
    try
    {
      mapname = checkMapParam(mapname);
      // The single-updatable check runs only when an updatable load is requested; read-only loads
      // skip it.
      if (updatable) 
        checkSingleUpdatable(mapname);
      checkWinParams(xmin,ymin,xmax,ymax);
      TopoMap tmap = (TopoMap)topomaps.get(mapname);
      Point2DD[] mapWin = new Point2DD[2];
      mapWin[0] = new Point2DD(xmin.doubleValue(), ymin.doubleValue());
      mapWin[1] = new Point2DD(xmax.doubleValue(), ymax.doubleValue());
      // The savepoint is taken just before loadWindow, so a rollback undoes the window load but
      // not the parameter checks above it.
      setSavepoint();
      boolean blockcache = tmap.loadWindow(mapWin[0].getX(), mapWin[0].getY(), mapWin[1].getX(), mapWin[1].getY(), updatable, readOnly);
      if (updatable) {
        mapwins.put(mapname, mapWin);
      } else {
        mapwins.put(mapname, null);
      }
      // The loadWindow result is returned as the strings "TRUE" or "FALSE", matching the string
      // form used for boolean parameters.
      return (blockcache)?"TRUE":"FALSE";
    }
    catch (TopoDataException tde1)
    {
      throw tde1;
    }
    catch (InvalidTopoOperationException itoe)
    {
      throw itoe;
    }
    catch (SQLException sqle)
    {
      throw sqle;
    }
    catch (Exception exception)
    {
      // TopoEntityNotFoundException is rethrown without a stack trace; any other exception is
      // printed first.
      if (!(exception instanceof TopoEntityNotFoundException)) 
        exception.printStackTrace();
      // A rollback is attempted only when both a connection and a savepoint from this call exist.
      if ((oconn != null) && (osavepoint != null))
      {
        try
        {
          oconn.oracleRollback(osavepoint);
          osavepoint = null;
          System.out.println("TopoMapWrapper: transaction is rolled back to savepoint at the beginning of the call");
        }
        catch (SQLException sqle)
        {
          // a failed rollback is ignored; the original exception is rethrown below
        }
      }
      throw exception;
    }
  }

  public static synchronized void createEdgeIndex(String mapname) throws TopoDataException, Exception
  {
    try
    {
      mapname = checkMapParam(mapname);
      TopoMap tmap = (TopoMap)topomaps.get(mapname);
      tmap.createEdgeIndex();
    }
    catch (TopoDataException tde1)
    {
      throw tde1;
    }
    catch (Exception exception)
    {
      if (!(exception instanceof TopoEntityNotFoundException)) 
        exception.printStackTrace();
      throw exception;
    }
  }

  public static synchronized void createFaceIndex(String mapname) throws TopoDataException, Exception
  {
    try
    {
      mapname = checkMapParam(mapname);
      TopoMap tmap = (TopoMap)topomaps.get(mapname);
      tmap.createFaceIndex();
    }
    catch (TopoDataException tde1)
    {
      throw tde1;
    }
    catch (Exception exception)
    {
      if (!(exception instanceof TopoEntityNotFoundException)) 
        exception.printStackTrace();
      throw exception;
    }
  }

  /**
   * Works on whichever map getUpdatableMap returns; there is no map name parameter.
   */
  public static synchronized void updateTopoMap() throws TopoDataException, SQLException, Exception
  {
    String mapname = null;
    try
    {
      mapname = getUpdatableMap();
      TopoMap tmap = (TopoMap)topomaps.get(mapname);
      tmap.updateTopology();
    }
    catch(TopoDataException tde1)
    {
      throw tde1;
    }
    catch(SQLException sqle)
    {
      setMapToReadOnly(mapname);
      // The SQLException is passed to checkORA14552Exception after the map is set read-only and
      // before it is rethrown.
      checkORA14552Exception(sqle);
      throw sqle;
    }
    catch(Exception exception)
    {
      // TopoValidationException is also kept out of the printed traces here.
      if (!(exception instanceof TopoEntityNotFoundException) && !((Object) exception instanceof TopoValidationException))
        exception.printStackTrace();
      setMapToReadOnly(mapname);
      throw exception;
    }
  }

  public static synchronized void commitTopoMap() throws TopoDataException, Exception
  {
    String mapname = null;
    try
    {
      mapname = getUpdatableMap();
      TopoMap tmap = (TopoMap)topomaps.get(mapname);
      tmap.commitDB();
      // setMapToReadOnly is called after a successful commit as well as on failure, so the map is
      // switched the same way whichever path runs.
      setMapToReadOnly(mapname);
    }
    catch(TopoDataException tde1)
    {
      throw tde1;
    }
    catch(Exception exception)
    {
      if (!(exception instanceof TopoEntityNotFoundException) && !((Object) exception instanceof TopoValidationException))
        exception.printStackTrace();
      setMapToReadOnly(mapname);
      throw exception;
    }
  }

  public static synchronized void rollbackTopoMap() throws TopoDataException, Exception
  {
    String mapname = null;
    try
    {
      mapname = getUpdatableMap();
      TopoMap tmap = (TopoMap)topomaps.get(mapname);
      tmap.rollbackDB();
      setMapToReadOnly(mapname);
    }
    catch(TopoDataException tde1)
    {
      throw tde1;
    }
    catch(Exception exception)
    {
      setMapToReadOnly(mapname);
      throw exception;
    }
  }

  public static synchronized void clearTopoMap(String name) throws TopoDataException, InvalidTopoOperationException, Exception
  {
    String mapname = null;
    try
    {
      mapname = checkMapParam(name);
      TopoMap tmap = (TopoMap)topomaps.get(mapname);
      tmap.clearCache();
      setMapToReadOnly(mapname);
    }
    catch(TopoDataException tde1)
    {
      throw tde1;
    }
    catch(InvalidTopoOperationException itoe)
    {
      throw itoe;
    }
    catch(Exception exception)
    {
      setMapToReadOnly(mapname);
      throw exception;
    }
  }

  public static synchronized void dropTopoMap(String name) throws TopoDataException, Exception
  {
    String mapname = null;
    try
    {
      mapname = checkMapParam(name);
      TopoMap tmap = (TopoMap)topomaps.get(mapname);
      // Pending changes are rolled back and the statement closed before the cache entries go, so
      // uncommitted edits are discarded with the map. If either call throws, both entries stay in
      // the maps.
      tmap.rollbackDB();
      tmap.closeStmt();
      tmap = null;
      // remove elements from the HashMap
      topomaps.remove(mapname);
      mapwins.remove(mapname);
    }
    catch(TopoDataException tde1)
    {
      throw tde1;
    }
    catch(Exception exception)
    {
      setMapToReadOnly(mapname);
      throw exception;
    }
  }

  public static synchronized NUMBER addEdge(String topology, NUMBER start_node_id, NUMBER end_node_id, SdoGeometry geom) throws TopoDataException, InvalidTopoOperationException, SQLException, Exception
  {
    // A null topology name selects the cached updatable TopoMap; any other value goes to the
    // topology variant.
    if (topology == null)
      return addEdgeToTopoMap(start_node_id, end_node_id, geom);
    else
      return addEdgeToTopology(topology, start_node_id, end_node_id, geom);
  }

  private static synchronized NUMBER addEdgeToTopoMap(NUMBER start_node_id, NUMBER end_node_id, SdoGeometry geom) throws TopoDataException, InvalidTopoOperationException, SQLException, Exception
  {
    String mapname = null;
    int edge_id = 0;
    try
    {
      mapname = getUpdatableMap();
      checkNodeIdParam(start_node_id);
      checkNodeIdParam(end_node_id);
      TopoMap tmap = (TopoMap)topomaps.get(mapname);
      Point2DD coords[] = getEdgeCoordsFromGeom(geom, tmap);
      edge_id = tmap.addEdge(start_node_id.intValue(), end_node_id.intValue(), (Point2DD[]) coords);
    }
    catch(TopoDataException tde1)
    {
      throw tde1;
    }
    catch(InvalidTopoOperationException itoe)
    {
      throw itoe;
    }
    catch(SQLException sqle)
    {
      setMapToReadOnly(mapname);
      checkORA14552Exception(sqle);
      throw sqle;
    }
    catch(Exception exception)
    {
      if (!(exception instanceof TopoEntityNotFoundException)) 
        exception.printStackTrace();
      setMapToReadOnly(mapname);
      throw exception;
    }
    return new NUMBER(edge_id);
  }

  public static synchronized NUMBER addLoop(String topology, NUMBER node_id, SdoGeometry geom) throws TopoDataException, InvalidTopoOperationException, SQLException, Exception
  {
    // A loop is an edge whose start and end node are the same node id.
    if (topology == null)
      return addEdgeToTopoMap(node_id, node_id, geom);
    else
      return addEdgeToTopology(topology, node_id, node_id, geom);
  }

  public static synchronized NUMBER addNode(String topology, NUMBER edge_id,SdoGeometry geom, int next_link_id, String isStartNode) throws TopoDataException, InvalidTopoOperationException, SQLException, Exception
  {
    if (topology == null)
      return addNodeToTopoMap(edge_id, geom, next_link_id, isStartNode);
    else
      return addNodeToTopology(topology, edge_id, geom, next_link_id, isStartNode);
  }

  private static synchronized NUMBER addNodeToTopoMap(NUMBER edge_id,SdoGeometry geom, int next_link_id, String isStartNode) throws TopoDataException, InvalidTopoOperationException, SQLException, Exception
  {
    String mapname = null;
    int node_id = 0;
    try
    {
      mapname = getUpdatableMap();
      checkEdgeIdParam(edge_id);
      TopoMap tmap = (TopoMap)topomaps.get(mapname);
      Point2DD coords = null;
      boolean b_isStartNode = checkBoolStringParam(isStartNode);
      // Coordinates are read only for a start node; otherwise null coordinates go to tmap.addNode
      // and geom is ignored.
      if (b_isStartNode)
        coords = getNodeCoordFromGeom(geom, tmap);
      node_id = tmap.addNode(edge_id.intValue(), coords, next_link_id, b_isStartNode);
    }
    catch(TopoDataException tde1)
    {
      throw tde1;
    }
    catch(InvalidTopoOperationException itoe)
    {
      throw itoe;
    }
    catch(SQLException sqle)
    {
      setMapToReadOnly(mapname);
      checkORA14552Exception(sqle);
      throw sqle;
    }
    catch(Exception exception)
    {
      if (!(exception instanceof TopoEntityNotFoundException)) 
        exception.printStackTrace();
      setMapToReadOnly(mapname);
      throw exception;
    }
    return new NUMBER(node_id);
  }

  public static synchronized NUMBER addNode(String topology, NUMBER edge_id,NUMBER x,NUMBER y, int next_link_id, String isStartNode) throws TopoDataException, InvalidTopoOperationException, SQLException, Exception
  {
    if (topology == null)
      return addNodeToTopoMap(edge_id, x, y, next_link_id, isStartNode);
    else
      return addNodeToTopology(topology, edge_id, x, y, next_link_id, isStartNode);
  }

  private static synchronized NUMBER addNodeToTopoMap(NUMBER edge_id,NUMBER x, NUMBER y, int next_link_id, String isStartNode) throws TopoDataException, InvalidTopoOperationException, SQLException, Exception
  {
    String mapname = null;
    int node_id = 0;
    try
    {
      mapname = getUpdatableMap();
      checkEdgeIdParam(edge_id);
      TopoMap tmap = (TopoMap)topomaps.get(mapname);
      Point2DD coords = null;
      boolean b_isStartNode = checkBoolStringParam(isStartNode);
      // As in the geometry overload, x and y are read only when isStartNode is true.
      if (b_isStartNode)
        coords = getNodeCoordFromXY(x, y);
      node_id = tmap.addNode(edge_id.intValue(), coords, next_link_id, b_isStartNode);
    }
    catch(TopoDataException tde1)
    {
      throw tde1;
    }
    catch(InvalidTopoOperationException itoe)
    {
      throw itoe;
    }
    catch(SQLException sqle)
    {
      setMapToReadOnly(mapname);
      checkORA14552Exception(sqle);
      throw sqle;
    }
    catch(Exception exception)
    {
      if (!(exception instanceof TopoEntityNotFoundException)) 
        exception.printStackTrace();
      setMapToReadOnly(mapname);
      throw exception;
    }
    return new NUMBER(node_id);
  }

  public static synchronized NUMBER addIsolatedNode(String topology, NUMBER fid, SdoGeometry geom) throws TopoDataException, InvalidTopoOperationException, SQLException, Exception
  {
    if (topology == null)
      return addIsolatedNodeToTopoMap(fid, geom);
    else
      return addIsolatedNodeToTopology(topology, fid, geom);
  }

  private static synchronized NUMBER addIsolatedNodeToTopoMap(NUMBER fid, SdoGeometry geom) throws TopoDataException, InvalidTopoOperationException, SQLException, Exception
  {
    String mapname = null;
    int node_id = 0;
    try
    {
      mapname = getUpdatableMap();
      TopoMap tmap = (TopoMap)topomaps.get(mapname);
      Point2DD coords = null;
      // checkFaceIdParam returns the face id as an int, so the check runs before the coordinates
      // are read.
      int face_id = checkFaceIdParam(fid);
      coords = getNodeCoordFromGeom(geom, tmap);
      node_id = tmap.addIsolatedNode(face_id, coords);
    }
    catch(TopoDataException tde1)
    {
      throw tde1;
    }
    catch(SQLException sqle)
    {
      setMapToReadOnly(mapname);
      checkORA14552Exception(sqle);
      throw sqle;
    }
    catch(Exception exception)
    {
      if (!(exception instanceof TopoEntityNotFoundException)) 
        exception.printStackTrace();
      setMapToReadOnly(mapname);
      throw exception;
    }
    return new NUMBER(node_id);
  }

  public static synchronized NUMBER addIsolatedNode(String topology, SdoGeometry geom) throws TopoDataException, InvalidTopoOperationException, SQLException, Exception
  {
    if (topology == null)
      return addIsolatedNodeToTopoMap(geom);
    else
      return addIsolatedNodeToTopology(topology, geom);
  }

  private static synchronized NUMBER addIsolatedNodeToTopoMap(SdoGeometry geom) throws TopoDataException, InvalidTopoOperationException, SQLException, Exception
  {
    String mapname = null;
    int node_id = 0;
    try
    {
      mapname = getUpdatableMap();
      TopoMap tmap = (TopoMap)topomaps.get(mapname);
      Point2DD coords = null;
      coords = getNodeCoordFromGeom(geom, tmap);
      node_id = tmap.addIsolatedNode(coords);
    }
    catch(TopoDataException tde1)
    {
      throw tde1;
    }
    catch(InvalidTopoOperationException itoe)
    {
      throw itoe;
    }
    catch(SQLException sqle)
    {
      setMapToReadOnly(mapname);
      checkORA14552Exception(sqle);
      throw sqle;
    }
    catch(Exception exception)
    {
      if (!(exception instanceof TopoEntityNotFoundException)) 
        exception.printStackTrace();
      setMapToReadOnly(mapname);
      throw exception;
    }
    return new NUMBER(node_id);
  }

  public static synchronized NUMBER addIsolatedNode(String topology, NUMBER fid, NUMBER x, NUMBER y) throws TopoDataException, InvalidTopoOperationException, SQLException, Exception
  {
    if (topology == null)
      return addIsolatedNodeToTopoMap(fid, x, y);
    else
      return addIsolatedNodeToTopology(topology,  fid, x, y);
  }

  public static synchronized NUMBER addIsolatedNode(String topology, NUMBER x, NUMBER y) throws TopoDataException, InvalidTopoOperationException, SQLException, Exception
  {
    if (topology == null)
      return addIsolatedNodeToTopoMap(x, y);
    else
      return addIsolatedNodeToTopology(topology, x, y);
  }

  private static synchronized NUMBER addIsolatedNodeToTopoMap(NUMBER fid, NUMBER x, NUMBER y) throws TopoDataException, InvalidTopoOperationException, SQLException, Exception
  {
    String mapname = null;
    int node_id = 0;
    try
    {
      mapname = getUpdatableMap();
      TopoMap tmap = (TopoMap)topomaps.get(mapname);
      Point2DD coords = null;
      int face_id = checkFaceIdParam(fid);
      coords = getNodeCoordFromXY(x, y);
      node_id = tmap.addIsolatedNode(face_id, coords);
    }
    catch(TopoDataException tde1)
    {
      throw tde1;
    }
    catch(InvalidTopoOperationException itoe)
    {
      throw itoe;
    }
    catch(SQLException sqle)
    {
      setMapToReadOnly(mapname);
      checkORA14552Exception(sqle);
      throw sqle;
    }
    catch(Exception exception)
    {
      if (!(exception instanceof TopoEntityNotFoundException)) 
        exception.printStackTrace();
      setMapToReadOnly(mapname);
      throw exception;
    }
    return new NUMBER(node_id);
  }

  private static synchronized NUMBER addIsolatedNodeToTopoMap(NUMBER x, NUMBER y) throws TopoDataException, InvalidTopoOperationException, SQLException, Exception
  {
    String mapname = null;
    int node_id = 0;
    try
    {
      mapname = getUpdatableMap();
      TopoMap tmap = (TopoMap)topomaps.get(mapname);
      Point2DD coords = null;
      coords = getNodeCoordFromXY(x, y);
      node_id = tmap.addIsolatedNode(coords);
    }
    catch(TopoDataException tde1)
    {
      throw tde1;
    }
    catch(InvalidTopoOperationException itoe)
    {
      throw itoe;
    }
    catch(SQLException sqle)
    {
      setMapToReadOnly(mapname);
      checkORA14552Exception(sqle);
      throw sqle;
    }
    catch(Exception exception)
    {
      if (!(exception instanceof TopoEntityNotFoundException)) 
        exception.printStackTrace();
      setMapToReadOnly(mapname);
      throw exception;
    }
    return new NUMBER(node_id);
  }

  public static synchronized SdoGeometry getNodeCoord(String topology, String mapname, NUMBER node_id) throws TopoDataException, Exception
  {
    // At least one name is required; when both are given the topology name takes precedence and
    // mapname is ignored.
    if ((topology == null) && (mapname == null))
      throw new TopoDataException("either a topology name or a topomap name is required"); 
    if (topology == null)
      return getNodeCoordFromTopoMap(mapname, node_id);
    else
      return getNodeCoordFromTopology(topology, node_id);
  }

  private static synchronized SdoGeometry getNodeCoordFromTopoMap(String name, NUMBER node_id) throws TopoDataException, Exception
  {
    String mapname = null;
    try
    {
      // Reads from a cached map by name and does not require it to be the updatable one.
      mapname = checkMapParam(name);
      checkNodeIdParam(node_id);
      TopoMap tmap = (TopoMap)topomaps.get(mapname);
      Point2DD coord = tmap.getNode(node_id.intValue()).getCoord();
      
      SdoPointType coords = new SdoPointType(new NUMBER(coord.getX()), new NUMBER(coord.getY()), null);
      // 2001 is the SDO_GTYPE of a two-dimensional point; the coordinate goes in SdoPointType with
      // no z, and the SRID comes from the cached map.
      SdoGeometry geom = new SdoGeometry(new NUMBER(2001), new NUMBER(tmap.getSrid()), coords, null, null);
      return geom;
    }
    catch(TopoDataException tde1)
    {
      throw tde1;
    }
    catch(Exception exception)
    {
      if (!(exception instanceof TopoEntityNotFoundException)) 
        exception.printStackTrace();
      // Every non-TopoData exception is passed to checkORA14552Exception, not just SQLException,
      // and the map is not set read-only on this read path.
      checkORA14552Exception(exception);
      throw exception;
    }
  }

  public static synchronized void moveNode(String topology, NUMBER node_id, SdoEdgeArray edge_array) throws TopoDataException, InvalidTopoOperationException, SQLException, Exception
  {
    // Uses fresh one-element holder arrays and "TRUE" for isStartNode, so the edge and start-node
    // id outputs are discarded.
    moveNode(topology, node_id, edge_array, new SdoNumberArray[1],new SdoNumberArray[1], "TRUE");
  }

  /**
   * edge_ids and start_node_ids are out parameters: the result is written to element 0, so each
   * must have length at least 1.
   */
  public static synchronized void moveNode(String topology, NUMBER node_id, SdoEdgeArray edge_array, SdoNumberArray[] edge_ids, SdoNumberArray[] start_node_ids, String isStartNode) throws TopoDataException, InvalidTopoOperationException, SQLException, Exception
  {
    if (topology == null)
      moveNodeInTopoMap(node_id, edge_array, edge_ids, start_node_ids, isStartNode);
    else
      moveNodeInTopology(topology, node_id, edge_array, edge_ids, start_node_ids, isStartNode);
  }

  private static synchronized void moveNodeInTopoMap(NUMBER node_id, SdoEdgeArray edge_array, SdoNumberArray[] edge_ids, SdoNumberArray[] start_node_ids, String isStartNode) throws TopoDataException,  SQLException, InvalidTopoOperationException, Exception
  {
    Point2DD[][] coords = (Point2DD[][])null;
    String mapname = null;
    try
    {
      mapname = getUpdatableMap();
      checkNodeIdParam(node_id);
      boolean b_isStartNode = checkBoolStringParam(isStartNode);
      int len = checkEdgesCoordsParam(edge_array);
      coords = new Point2DD[len][];
      ArrayList edge_list = new ArrayList();
      ArrayList new_start_node_list = new ArrayList();
      TopoMap tmap = (TopoMap)topomaps.get(mapname);
      // each edge is given as a flat x,y ordinate list
      for (int i = 0; i < len; i++)
      {
        SdoNumberArray ca = edge_array.getElement(i);
        // Integer division drops an odd trailing ordinate; for example 7 ordinates give 3 points
        // and the seventh value is ignored.
        int ca_len = ca.length() / 2;
        coords[i] = new Point2DD[ca_len];
        for (int j = 0; j < ca_len; j++)
        {
          coords[i][j] = new Point2DD(((NUMBER)ca.getElement(j * 2)).doubleValue(), ((NUMBER)ca.getElement(j * 2 + 1)).doubleValue());
        }
      }
      // tmap.moveNode fills both lists with Integer ids, which the casts below rely on.
      tmap.moveNode(node_id.intValue(), coords, edge_list, new_start_node_list, b_isStartNode);
      int list_len = edge_list.size();
      NUMBER[] edge_ids_arr = new NUMBER[list_len];
      for (int i = 0; i < list_len; i++)
      {
        // Ids keep the order in which tmap.moveNode added them.
        edge_ids_arr[i] = new NUMBER(((Integer)edge_list.get(i)).intValue());
      }
      edge_ids[0] = new SdoNumberArray(edge_ids_arr);
      list_len = new_start_node_list.size();
      NUMBER[] new_start_node_ids_arr = new NUMBER[list_len];
      for (int i = 0; i < list_len; i++)
      {
        new_start_node_ids_arr[i] = new NUMBER(((Integer)new_start_node_list.get(i)).intValue());
      }
      start_node_ids[0] = new SdoNumberArray(new_start_node_ids_arr);
    }
    catch(TopoDataException tde1)
    {
      throw tde1;
    }
    catch(InvalidTopoOperationException itoe)
    {
      throw itoe;
    }
    catch(SQLException sqle)
    {
      setMapToReadOnly(mapname);
      checkORA14552Exception(sqle);
      throw sqle;
    }
    catch(Exception exception)
    {
      if (!(exception instanceof TopoEntityNotFoundException)) 
        exception.printStackTrace();
      setMapToReadOnly(mapname);
      throw exception;
    }
  }

  public static synchronized void moveIsolatedNode(String topology, NUMBER node_id, NUMBER x, NUMBER y) throws TopoDataException, InvalidTopoOperationException, SQLException, Exception
  {
    if (topology == null)
      moveIsolatedNodeInTopoMap(node_id, x, y);
    else
      moveIsolatedNodeInTopology(topology, node_id, x, y);
  }

  private static synchronized void moveIsolatedNodeInTopoMap(NUMBER node_id, NUMBER x, NUMBER y) throws TopoDataException, InvalidTopoOperationException, SQLException, Exception
  {
    Point2DD coord = null;
    String mapname = null;
    try
    {
      mapname = getUpdatableMap();
      checkNodeIdParam(node_id);
      // Coordinates are built from x and y before the map lookup, so bad coordinates fail before
      // the cached map is touched.
      coord = getNodeCoordFromXY(x,y);
      TopoMap tmap = (TopoMap)topomaps.get(mapname);
      tmap.moveIsolatedNode(node_id.intValue(), coord);
    }
    catch(TopoDataException tde1)
    {
      throw tde1;
    }
    catch(InvalidTopoOperationException itoe)
    {
      throw itoe;
    }
    catch(SQLException sqle)
    {
      setMapToReadOnly(mapname);
      checkORA14552Exception(sqle);
      throw sqle;
    }
    catch(Exception exception)
    {
      if (!(exception instanceof TopoEntityNotFoundException)) 
        exception.printStackTrace();
      setMapToReadOnly(mapname);
      throw exception;
    }
  }

  public static synchronized void moveIsolatedNode(String topology, NUMBER node_id, SdoGeometry geom) throws TopoDataException, InvalidTopoOperationException, SQLException, Exception
  {
    if (topology == null)
      moveIsolatedNodeInTopoMap(node_id, geom);
    else
      moveIsolatedNodeInTopology(topology, node_id, geom);
  }

  private static synchronized void moveIsolatedNodeInTopoMap(NUMBER node_id, SdoGeometry geom) throws TopoDataException, InvalidTopoOperationException, SQLException, Exception
  {
    Point2DD coord = null;
    String mapname = null;
    try
    {
      mapname = getUpdatableMap();
      checkNodeIdParam(node_id);
      
      TopoMap tmap = (TopoMap)topomaps.get(mapname);
      coord = getNodeCoordFromGeom(geom, tmap);
      tmap.moveIsolatedNode(node_id.intValue(), coord);
    }
    catch(TopoDataException tde1)
    {
      throw tde1;
    }
    catch(InvalidTopoOperationException itoe)
    {
      throw itoe;
    }
    catch(SQLException sqle)
    {
      setMapToReadOnly(mapname);
      checkORA14552Exception(sqle);
      throw sqle;
    }
    catch(Exception exception)
    {
      if (!(exception instanceof TopoEntityNotFoundException)) 
        exception.printStackTrace();
      setMapToReadOnly(mapname);
      throw exception;
    }
  }

}
