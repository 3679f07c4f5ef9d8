package oracle.spatial.type;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import oracle.jdbc.driver.OracleConnection;
import oracle.jdbc.driver.OracleSavepoint;
import oracle.spatial.topo.InvalidTopoOperationException;
import oracle.spatial.topo.Point2DD;
import oracle.spatial.topo.TopoDataException;
import oracle.spatial.topo.TopoEntityNotFoundException;
import oracle.spatial.topo.TopoMap;
import oracle.sql.NUMBER;

public class TopoMapWrapper
{
  /**
   * Maps registered by createTopoMap, keyed by the trimmed, upper-cased name. Every public method
   * is static synchronized, so this shared state is only touched while holding the class lock.
   */
  private static HashMap topomaps = new HashMap();
  /**
   * Keyed like topomaps. The value is the {min, max} window of a map loaded for update, or null
   * for a read-only load. Only non-null entries take part in the single-updatable and overlap
   * checks.
   */
  private static HashMap mapwins = new HashMap();
  private static OracleConnection oconn = null;
  private static OracleSavepoint osavepoint = null;
  private static final int NODE_CHANGES = 1;
  private static final int EDGE_CHANGES = 2;
  private static final int FACE_CHANGES = 3;
  private static final int NODE_ADDITIONS = 4;
  private static final int EDGE_ADDITIONS = 5;
  private static final int FACE_ADDITIONS = 6;
  private static final int NODE_DELETIONS = 7;
  private static final int EDGE_DELETIONS = 8;
  private static final int FACE_DELETIONS = 9;
 
  // initial hash sizes
  private static final int HASH_EDGES_WHOLE = 1000;
  private static final int HASH_NODES_WHOLE = 800;
  private static final int HASH_FACES_WHOLE = 300;
  private static final int HASH_EDGES_WIN   = 100;
  private static final int HASH_NODES_WIN   = 80;
  private static final int HASH_FACES_WIN   = 30;

  // error messages
  private static final String MSG_INVALID_SDO_ORDINATES = "invalid SDO_ORDINATE_ARRAY value";
  private static final String MSG_INVALID_HASH_NUMBER   = "an estimated number of elements cannot be negative";
  private static final String MSG_INVALID_MAP_NAME      = "invalid TopoMap name";
  private static final String MSG_UPDATABLE_MAP_EXIST   = "an updatable TopoMap object already exists: ";
  private static final String MSG_INVALID_WIN_VALUES    = "invalid window specification";
  private static final String MSG_MAP_IS_NULL           = "the specified TopoMap does not exist";
  private static final String MSG_MAP_EXIST             = "a TopoMap by the same name already exists";
  private static final String MSG_INVALID_TOPO_NAME     = "invalid topology name";
  private static final String MSG_NULL_TOPO_MAP_NAMES   = "either a topology name or a topomap name is required";
  private static final String MSG_INVALID_NODEID        = "invalid node id value";
  private static final String MSG_INVALID_EDGEID        = "invalid edge id value";
  private static final String MSG_INVALID_FACEID        = "invalid face id value";
  private static final String MSG_INVALID_LEVEL         = "invalid validation level";
  private static final String MSG_INVALID_BOOL_VALUE    = "a boolean string value is null or empty";
  private static final String MSG_XY_IS_NULL            = "null coordinate value";
  private static final String MSG_INVALID_2DNODE_GEOM   = "node geometry is not well formed";
  private static final String MSG_INVALID_2D_GEOM   = "geometry is not well formed";
  private static final String MSG_INVALID_2DCURVE_COORDS= "curve coordinates are not well formed";
  private static final String MSG_INVALID_2DPOINT_COORD = "node coordinate is not well formed";
  private static final String MSG_INVALID_2DNODE_GTYPE  = "gtype value of a node geometry is not valid";
  private static final String MSG_MIX_SRID              = "mixed SRID";
  private static final String MSG_INVALID_2DEDGE_GEOM   = "edge geometry is not well formed";
  private static final String MSG_INVALID_2DEDGE_GTYPE  = "gtype value of an edge geometry is not valid";
  private static final String MSG_INVALID_EDGES_COORDS  = "edge array is null or empty or an edge elment is null or empty";
  private static final String MSG_WIN_OVERLAP_WITH      = "cannot load for editing: window overlapped with TopoMap ";
  private static final String MSG_RB_SAVEPOINT  = "TopoMapWrapper: transaction is rolled back to savepoint at the beginning of the call";
  private static final String MSG_MAP_CLEARED  = "TopoMapWrapper: TopoMap is cleared and reset to default values";
  private static final String MSG_FUN_CANT_PERF_DDL_DML_IN_QRY   =
"; use a call statement or a PL/SQL program to executed the function";
  private static final String MSG_NO_UPDATABLE_MAP_EXIST= "no updatable TopoMap object has been created";

  // Establish a default jdbc connection
  // BEGIN FOR STATIC INITIALIZATION
  static
  {
    try
    {
      Class.forName("oracle.jdbc.driver.OracleDriver");
      // This is the server-side default connection. If opening it fails, the error is only printed
      // and oconn stays null, and that null is later passed to every TopoMap constructor.
      oconn = (OracleConnection) DriverManager.getConnection("jdbc:default:connection:");

      // Disable auto commit to allow use of savepoint before and after each operation
      oconn.setAutoCommit(false);
    }
    catch (NoClassDefFoundError ncdfe)
    {
      System.err.println(ncdfe.toString());
    }
    catch (Exception e)
    {
      System.err.println(e.toString());
    }
  }
  // END FOR STATIC INITIALIZATION

  private static String checkNewMapParam(String mapname) throws TopoDataException
  {
    String inName = null;

    if ((mapname == null) || (mapname.trim().length() == 0))
      throw new TopoDataException(MSG_INVALID_MAP_NAME);

    inName = mapname.trim().toUpperCase();

    if (topomaps.get(inName) != null)
      throw new TopoDataException(MSG_MAP_EXIST);

    return inName;
  }

  /**
   * Returns the normalized key. That key, not the raw argument, must be used to look up topomaps
   * and mapwins.
   */
  private static String checkMapParam(String mapname) throws TopoDataException
  {
    String inName = null;

    if ((mapname == null) || (mapname.trim().length() == 0))
      throw new TopoDataException(MSG_INVALID_MAP_NAME);

    inName = mapname.trim().toUpperCase();
    if (topomaps.get(inName) == null)
      throw new TopoDataException(MSG_MAP_IS_NULL);

    return inName;
  }

  // get an updatable map name; if not exist, throw an exception
  private static String getUpdatableMap() throws TopoDataException
  {
    String mapname = null;

    TopoMap tm = null;
    Set set = topomaps.entrySet();
    Iterator iter = set.iterator();

    Map.Entry me = null;
    while (iter.hasNext())
    {
      me = (Map.Entry) iter.next();

      if (me == null)
        continue;

      tm = (TopoMap) me.getValue();

      if (tm.getIsEditable())
      {
        mapname = (String) me.getKey();
        break;
      }
    }

    if (mapname == null)
      throw new TopoDataException(MSG_NO_UPDATABLE_MAP_EXIST);

    return mapname;
  }

  private static String checkTopoParam(String toponame) throws TopoDataException
  {
    String inName = null;

    if ((toponame == null) || (toponame.trim().length() == 0))
      throw new TopoDataException(MSG_INVALID_TOPO_NAME);

    inName = toponame.trim().toUpperCase();

    return inName;
  }

  /**
   * Accepts only 0 or 1. A negative sign is rejected before intValue is consulted. Conversion
   * errors are reported as an invalid level.
   */
  private static int checkLevelParam(NUMBER invalidate) throws TopoDataException
  {
    try
    {
      if ((invalidate == null) ||
         (invalidate.sign() < 0) ||
         ((invalidate.intValue() != 0) && (invalidate.intValue() != 1)))
        throw new TopoDataException(MSG_INVALID_LEVEL);

      return invalidate.intValue();
    }
    catch (SQLException e)
    {
      throw new TopoDataException(MSG_INVALID_LEVEL);
    }
  }

  /**
   * Valid ids are -1 or any positive value. 0 and anything below -1 are rejected.
   */
  private static int checkFaceIdParam(NUMBER faceid) throws TopoDataException
  {
    int retFaceId = 0;
    try
    {
      if (faceid == null)
        throw new TopoDataException(MSG_INVALID_FACEID);

      
      retFaceId = faceid.intValue();

      if ((retFaceId == 0) || (retFaceId < -1))
        throw new TopoDataException(MSG_INVALID_FACEID);
    }
    catch (SQLException e)
    {
      throw new TopoDataException(MSG_INVALID_FACEID);
    }

    return retFaceId;
  }

  /**
   * Only the first character counts. "TRUE", "t" and "Tx" give true; "FALSE", "yes" and "1" give
   * false. Null or empty input throws.
   */
  private static boolean checkBoolStringParam(String boolstr) throws TopoDataException
  {
    boolean update = false;

    if ((boolstr == null) || 
        (boolstr.length() == 0)) 
      throw new TopoDataException(MSG_INVALID_BOOL_VALUE);

    if ((boolstr.charAt(0) == 'T') || (boolstr.charAt(0) == 't'))
      update = true;

    return update;
  }

  /**
   * Ids must be strictly positive, so zero and negatives are rejected. The same rule holds for
   * node ids below.
   */
  private static void checkEdgeIdParam(NUMBER edgeid) throws TopoDataException
  {
    if ((edgeid == null) ||
        (edgeid.sign() <= 0))
      throw new TopoDataException(MSG_INVALID_EDGEID);
  }

  private static void checkNodeIdParam(NUMBER nodeid) throws TopoDataException
  {
    if ((nodeid == null) ||
        (nodeid.sign() <= 0))
      throw new TopoDataException(MSG_INVALID_NODEID);
  }

  /**
   * A window with min equal to max on an axis is accepted. Only a reversed range on either axis,
   * or a missing bound, is rejected.
   */
  private static void checkWinParams(NUMBER minx, NUMBER miny, NUMBER maxx, NUMBER maxy) throws TopoDataException
  {
    if ((minx == null) ||
        (miny == null) ||
        (maxx == null) ||
        (maxy == null) ||
        (minx.doubleValue() > maxx.doubleValue()) ||
        (miny.doubleValue() > maxy.doubleValue()))
      throw new TopoDataException(MSG_INVALID_WIN_VALUES);
  }

  private static void checkTopoMapParams (int nEstEdges, int nEstNodes, int nEstFaces) throws TopoDataException
  {
    if ((nEstEdges < 0) || (nEstNodes < 0) || (nEstFaces < 0))
      throw new TopoDataException(MSG_INVALID_HASH_NUMBER);
  }

  /**
   * Windows are {lower-left, upper-right} pairs. The map being checked and read-only maps (null
   * window) are skipped. Bounds are inclusive, so a window that only touches another one's edge
   * still counts as overlapping.
   */
  private static void checkWinOverlap (String toCheckMap, Point2DD[] toCheckWin) throws TopoDataException
  {
    double x1, y1, x2, y2;
    double x3, y3, x4, y4;

    String mapname = null;
    Set set = null;
    Iterator iter = null;
    Map.Entry me = null;
    Point2DD[] mwin = null;

    if ((toCheckMap == null) || (toCheckMap.trim().length() == 0))
      throw new TopoDataException(MSG_INVALID_MAP_NAME);

    set = mapwins.entrySet();
    iter = set.iterator();

    x1 = toCheckWin[0].x;
    y1 = toCheckWin[0].y;
    x2 = toCheckWin[1].x;
    y2 = toCheckWin[1].y;
    while (iter.hasNext())
    {
      me = (Map.Entry) iter.next();

      mapname = (String) me.getKey();
      mwin = (Point2DD[]) me.getValue();

      if ((mwin == null) || (mapname.equals(toCheckMap)))
        continue;

      x3 = mwin[0].x;
      y3 = mwin[0].y;
      x4 = mwin[1].x;
      y4 = mwin[1].y;

      // a corner of the window to check lies inside an updatable window
      if (((x1 <= x4) && (x1 >= x3) && (y1 <= y4) && (y1 >= y3)) ||
          ((x1 <= x4) && (x1 >= x3) && (y2 <= y4) && (y2 >= y3)) ||
          ((x2 <= x4) && (x2 >= x3) && (y2 <= y4) && (y2 >= y3)) ||
          ((x2 <= x4) && (x2 >= x3) && (y1 <= y4) && (y1 >= y3)))
        throw new TopoDataException(MSG_WIN_OVERLAP_WITH + mapname);
    }
  }

  /**
   * At most one map may hold an updatable window. This throws on the first non-null window that
   * belongs to a different map. For example, with A loaded for update, loading B for update fails
   * naming A, while reloading A passes.
   */
  private static void checkSingleUpdatable(String toCheckMap) throws TopoDataException
  {
    String mapname = null;
    Set set = null;
    Iterator iter = null;
    Map.Entry me = null;
    Point2DD[] mwin = null;

    if (toCheckMap == null) 
      throw new TopoDataException(MSG_INVALID_MAP_NAME);

    set = mapwins.entrySet();
    iter = set.iterator();

    while (iter.hasNext())
    {
      me = (Map.Entry) iter.next();
      mapname = (String) me.getKey();
      mwin = (Point2DD[]) me.getValue();

      if (mwin == null)
        continue; 

      if (mapname.equals(toCheckMap))
        return;

      throw new TopoDataException(MSG_UPDATABLE_MAP_EXIST + mapname);
    }
  }

  /**
   * Returns the number of points, not ordinates. For example, 6 ordinates give 3 points. An odd or
   * zero count, or any null ordinate, is rejected.
   */
  private static int checkEdgeCoordsParam(SdoNumberArray edge_coords) throws TopoDataException
  {
    int npnts = 0;

    try
    {
      if ((edge_coords == null) ||
          ((npnts = (int) edge_coords.length()) == 0) ||
          ((npnts % 2) != 0))
        throw new TopoDataException(MSG_INVALID_EDGES_COORDS);

      for (int i = 0; i < npnts; i++)
      {
        if (edge_coords.getElement(i) == null)
          throw new TopoDataException(MSG_INVALID_EDGES_COORDS);
      }
    }
    catch (SQLException e)
    {
      throw new TopoDataException(e.getMessage());
    }

    return npnts/2;
  }

  /**
   * Every edge must hold an even, non-zero number of non-null ordinates. Returns the edge count.
   */
  private static int checkEdgesCoordsParam(SdoEdgeArray edges_coords) throws TopoDataException
  {
    SdoNumberArray curEdge = null;
    int nedges = 0;
    int ncoords = 0;

    try
    {
      if ((edges_coords == null) ||
          ((nedges = (int) edges_coords.length()) == 0))
        throw new TopoDataException(MSG_INVALID_EDGES_COORDS);

      edges_coords.getArray();

      for (int i = 0; i < nedges; i++)
      {
        curEdge = edges_coords.getElement(i);
        if ((curEdge == null) || 
            ((ncoords = (int) curEdge.length()) == 0) || 
            ((ncoords % 2) != 0))
          throw new TopoDataException(MSG_INVALID_EDGES_COORDS);

        for (int j = 0; j < ncoords; j++)
        {
          if (curEdge.getElement(j) == null) 
            throw new TopoDataException(MSG_INVALID_EDGES_COORDS);
        }
      }
    }
    catch (SQLException e)
    {
      throw new TopoDataException(e.getMessage());
    }

    return nedges;
  }

  /**
   * Exactly two ordinates are required, read as x then y.
   */
  private static Point2DD get2DPointFromCoord(SdoNumberArray coord) throws TopoDataException
  {
    Point2DD p2d = null;
    int npnts = 0;

    try
    {
      if ((coord == null) ||
          ((npnts = (int) coord.length()) == 0) ||
          (npnts != 2))
       throw new TopoDataException(MSG_INVALID_2DPOINT_COORD);

      p2d = new Point2DD(coord.getElement(0L).doubleValue(),
                         coord.getElement(1L).doubleValue()); 
    }
    catch (SQLException e)
    {
      throw new TopoDataException(e.getMessage());
    }

    return p2d;
  }

  /**
   * Ordinates are paired in order. For example, [1,2,3,4] gives (1,2) and (3,4).
   */
  private static Point2DD[] get2DCurveFromCoords(SdoNumberArray coords) throws TopoDataException
  {
    Point2DD[] p2d = null;
    int npnts = 0;

    try
    {
      if ((coords == null) ||
          ((npnts = (int) coords.length()) == 0) ||
          ((npnts % 2) != 0))
       throw new TopoDataException(MSG_INVALID_2DCURVE_COORDS);

      p2d = new Point2DD[npnts/2];

      for (int i = 0; i < npnts/2; i++)
        p2d[i] = new Point2DD(coords.getElement(i*2L).doubleValue(),
                              coords.getElement(i*2L+1L).doubleValue());
    }
    catch (SQLException e)
    {
      throw new TopoDataException(e.getMessage());
    }

    return p2d;
  }

  /**
   * For ORA-14552 or ORA-14551 this rethrows with a hint to call the function outside a query. For
   * any other message it returns normally and the caller handles the exception.
   */
  private static void checkORA14552Exception (Exception e) throws SQLException
  {
    String msg = e.getMessage();

    if ((msg.indexOf("ORA-14552") != -1) || (msg.indexOf("ORA-14551") != -1))
      throw new SQLException(e.getMessage() + MSG_FUN_CANT_PERF_DDL_DML_IN_QRY);
  }

  /**
   * The entry is kept, but its window is set to null. That takes the map out of the overlap and
   * single-updatable checks. The name must match the key exactly, so pass it already normalized.
   */
  private static void setMapToReadOnly (String mapname) throws TopoDataException
  {
    if ((mapname == null) || (mapname.trim().length() == 0))
      throw new TopoDataException(MSG_INVALID_MAP_NAME);

    String key = null;
    Point2DD[] value = null;
    Set set = mapwins.entrySet();
    Iterator iter = set.iterator();
    Map.Entry me = null;

    while (iter.hasNext()) 
    {
      me = (Map.Entry) iter.next();
      key = (String) me.getKey();
      value = (Point2DD[]) me.getValue();

      if (!key.equals(mapname))
        continue;

      me.setValue(null);

      break;
    }
  }

  // a node geom has to be a GTYPE POINT, given either as a single
  // point element or as an SDO_POINT; otherwise, an exception is thrown
  private static Point2DD getNodeCoordFromGeom(SdoGeometry geom, TopoMap curMap) throws SQLException, TopoDataException
  {
    NUMBER gtype;
    NUMBER geomSrid;
    SdoPointType geomPnt;
    SdoElemInfoArray eia = null;
    SdoOrdinateArray coords = null;
    Point2DD retp2d = null;
    try
    {
      if (geom == null)
        throw new TopoDataException(MSG_INVALID_2DNODE_GEOM);

      if (((gtype = geom.getSdoGtype()) == null) ||
          ((gtype.intValue() != 2001) && (gtype.intValue() != 1)))
        throw new TopoDataException(MSG_INVALID_2DNODE_GTYPE);

      geomSrid = geom.getSdoSrid();
      // A map SRID of 0 requires a geometry with no SRID. Any other map SRID must be matched
      // exactly by the geometry.
      if (((curMap.getSrid() == 0) && (geomSrid != null)) ||
          ((curMap.getSrid() != 0) && ((geomSrid == null) ||
                                      ((geomSrid != null) && (geomSrid.intValue() != curMap.getSrid())))))
      throw new TopoDataException(MSG_MIX_SRID);

      eia = geom.getSdoElemInfo();
      coords = geom.getSdoOrdinates();

      // An element-info triple of (1,1,1) with exactly two ordinates is used when both arrays are
      // present. Otherwise the SDO_POINT x and y are required.
      if ((eia != null) && (coords != null))
      {
        if ((eia.length() != 3)                          ||
            (eia.getElement(0L).intValue() != 1)    ||
            (eia.getElement(1L).intValue() != 1)    ||
            (eia.getElement(2L).intValue() != 1))
          throw new TopoDataException(MSG_INVALID_2DNODE_GEOM);

        NUMBER x = coords.getElement(0L);
        NUMBER y = coords.getElement(1L);

        if ((coords.length() != 2) || 
            (x == null)       || 
            (y == null))
          throw new TopoDataException(MSG_INVALID_2DNODE_GEOM);

        retp2d = new Point2DD(x.doubleValue(), y.doubleValue());
      }
      else 
      {
        if (((geomPnt = geom.getSdoPoint()) == null) ||
            ((geomPnt.getX() == null) || (geomPnt.getY() == null)))
          throw new TopoDataException(MSG_INVALID_2DNODE_GEOM);
          
        retp2d = new Point2DD(geomPnt.getX().doubleValue(), geomPnt.getY().doubleValue());
      }
    }
    catch (SQLException e)
    {
      throw new TopoDataException(MSG_INVALID_2DNODE_GEOM);
    }

    return retp2d;
  }

  private static Point2DD getNodeCoordFromXY(NUMBER x, NUMBER y) throws TopoDataException
  {
    Point2DD retp2d = null;

    // both coordinates are required
    if ((x == null) || (y == null))
      throw new TopoDataException(MSG_XY_IS_NULL);

    retp2d = new Point2DD(x.doubleValue(), y.doubleValue());

    return retp2d;
  }

  // an edge geom has to be a GTYPE CURVE with a single line string
  // of at least two points; otherwise, an exception is thrown
  private static Point2DD[] getEdgeCoordsFromGeom(SdoGeometry geom, TopoMap curMap) throws SQLException, TopoDataException
  {
    NUMBER gtype;
    NUMBER geomSrid;
    SdoElemInfoArray eia = null;
    SdoOrdinateArray coords = null;
    Point2DD p2d[] = null;
    int npnts = 0;

    if (geom == null)
      throw new TopoDataException(MSG_INVALID_2DEDGE_GEOM);

    if (((gtype = geom.getSdoGtype()) == null) ||
        ((gtype.intValue() != 2002) && (gtype.intValue() != 2)))
      throw new TopoDataException(MSG_INVALID_2DEDGE_GTYPE);

    geomSrid = geom.getSdoSrid();
    if (((curMap.getSrid() == 0) && (geomSrid != null)) ||
        ((curMap.getSrid() != 0) && ((geomSrid == null) ||
                                    ((geomSrid != null) && (geomSrid.intValue() != curMap.getSrid())))))
    throw new TopoDataException(MSG_MIX_SRID);

    eia = geom.getSdoElemInfo();
    coords = geom.getSdoOrdinates();
    // Element info must be exactly (1,2,1), and there must be an even number of ordinates, at
    // least 4 (two points). For example, 6 ordinates give 3 points. SQL errors here propagate
    // unchanged.
    if ((eia == null) || (coords == null) || 
        (eia.length() != 3)                          ||
        (eia.getElement(0L).intValue() != 1)    ||
        (eia.getElement(1L).intValue() != 2)    ||
        (eia.getElement(2L).intValue() != 1) ||
        (((npnts = (int) coords.length()) % 2) != 0) ||
        (npnts < 4))
      throw new TopoDataException(MSG_INVALID_2DEDGE_GEOM);

    {
      p2d = new Point2DD[npnts/2];
      NUMBER x = null, y = null;

      for (int i = 0; i < npnts/2; i++)
      {
        x = coords.getElement(2*i);
        y = coords.getElement(2*i+1);

        if ((x == null) || (y == null))
          throw new TopoDataException(MSG_INVALID_2DEDGE_GEOM);

        p2d[i] = new Point2DD(x.doubleValue(), y.doubleValue());
      }
    }

    return p2d;
  }

  private static TopoMap createMap(String toponame, 
                                   int nest_edges, 
                                   int nest_nodes, 
                                   int nest_faces) throws SQLException,
                                                          TopoEntityNotFoundException
  {
    TopoMap curMap = null;

    // Every map shares the single static connection.
    curMap = new TopoMap(oconn, toponame, nest_edges, nest_nodes, nest_faces);

    return curMap;
  }

  /**
   * Replaces the single shared savepoint. Autocommit was turned off at startup, so the savepoint
   * stays within the current transaction.
   */
  private static void setSavepoint() throws SQLException
  {
    osavepoint = (OracleSavepoint) oconn.oracleSetSavepoint();
  }

  public static synchronized void createTopoMap(String toponame, String mapname, int nEstEdges, int nEstNodes, int nEstFaces) throws TopoDataException, Exception
  {
    String mapnameToWrite = null;
    String topoToWrite = null;
    TopoMap curMap = null;

    try 
    {
      mapnameToWrite = checkNewMapParam(mapname);
      topoToWrite = checkTopoParam(toponame);
      checkTopoMapParams(nEstEdges, nEstNodes, nEstFaces);

      curMap = createMap(topoToWrite, nEstEdges, nEstNodes, nEstFaces);

      // The map is registered only after construction succeeds, so a failed create leaves no
      // entry.
      topomaps.put(mapnameToWrite, curMap);
    }
    catch (TopoDataException tde)
    {
      throw tde;
    }
    catch (Exception e)
    {
      // A missing topology is rethrown without a stack trace; other unexpected errors are also
      // printed.
      if (!(e instanceof TopoEntityNotFoundException))
        e.printStackTrace();

      throw e;
    }
  }

  public static synchronized void createTopoMap(String toponame, String mapname) throws TopoDataException, Exception
  {
    // Defaults to the window-sized hash estimates (100, 80, 30).
    createTopoMap(toponame, mapname, HASH_EDGES_WIN, HASH_NODES_WIN, HASH_FACES_WIN);
  }

  /**
   * The output looks like "(NAME, TOPO, updatable), (NAME2, TOPO, read-only)", in HashMap order.
   * It is empty when no map exists.
   */
  public static synchronized String listTopoMaps()
  {
    StringBuffer listOfTopoMaps = new StringBuffer(100);

    TopoMap dummy = null;
    Set set = topomaps.entrySet();
    Iterator iter = set.iterator();
    Map.Entry me = null;

    int nEntries = 0;
    while (iter.hasNext()) 
    {
      me = (Map.Entry) iter.next();

      if (me == null)
        continue;

      listOfTopoMaps.append((nEntries != 0)? ", (":"(");
      listOfTopoMaps.append((String) me.getKey() + ", ");

      dummy = (TopoMap) me.getValue();
      listOfTopoMaps.append(dummy.getTopoName() + ", ");
      listOfTopoMaps.append((dummy.getIsEditable() ? "updatable)" : "read-only)"));

      nEntries++;
    }

    return listOfTopoMaps.toString();
  }

  public static synchronized String getTopoName(String mapname) throws TopoDataException
  {
    String inName = null;
    TopoMap dummy = null;
    Set set = null;
    Iterator iter = null;
    Map.Entry me = null;

    inName = checkMapParam(mapname);

    set = topomaps.entrySet();
    iter = set.iterator();

    while (iter.hasNext()) 
    {
      me = (Map.Entry) iter.next();

      if ((me == null) || (!inName.equals((String) me.getKey())))
        continue;

      dummy = (TopoMap) me.getValue();

      return dummy.getTopoName();
    }

    return "";
  }

  public static synchronized String loadTopoMap(String mapname, String updatable) throws TopoDataException, Exception
  {
    // Invalidation defaults to "TRUE".
    return loadTopoMap(mapname, updatable, "TRUE");
  }
  
  public static synchronized String loadTopoMap(String mapname, String toupdate, String toinvalidate) throws TopoDataException, 
                                                                                                       InvalidTopoOperationException,
                                                                                                       Exception
  {
    String mapnameToWrite = null;
    TopoMap curMap = null;
    boolean bQueryOnly = true;
    // Both flags are parsed before the try block. A null or empty flag throws without any
    // savepoint being set.
    boolean toUpdate = checkBoolStringParam(toupdate);
    boolean toInvalidate = checkBoolStringParam(toinvalidate);
    Point2DD[] xyBound = null;

    try
    {
      mapnameToWrite = checkMapParam(mapname);

      if (toUpdate) 
        checkSingleUpdatable(mapnameToWrite);

      curMap = (TopoMap) topomaps.get(mapnameToWrite);
      if (toUpdate)
      {
        try 
        {
          // Bounds are read before the load and only for updatable loads. They become the window
          // recorded in mapwins.
          xyBound = curMap.getTopologyBounds();
        }
        catch (InvalidTopoOperationException itoe1)
        {
          // no bounds available: use a default window
          xyBound = new Point2DD[]{new Point2DD(1.0, 1.0), new Point2DD(2.0, 2.0)};
        }
      }

      // Set savepoint before loading the topology
      setSavepoint();

      bQueryOnly = curMap.loadTopology(toUpdate, toInvalidate);

      // A read-only load stores null, which also drops any updatable window this map held before.
      // That frees the single-updatable slot for other maps.
      mapwins.put(mapnameToWrite, (toUpdate ? xyBound : null));

      // loadTopology's result is returned as the string "TRUE" or "FALSE".
      return (bQueryOnly ? "TRUE":"FALSE");
    }
    catch (TopoDataException tde)
    {
      throw tde;
    }
    catch (InvalidTopoOperationException itoe)
    {
      throw itoe;
    }
    catch (SQLException sqle)
    {
      throw sqle;
    }
    catch (Exception e)
    {
      if (!(e instanceof TopoEntityNotFoundException))
        e.printStackTrace();

      // rollback if problem occurs
      if (oconn != null && osavepoint != null)
      {
        try 
        {
          // The savepoint is cleared after rolling back so it is not reused. If the rollback
          // itself fails, that is ignored and the original exception is still rethrown.
          oconn.oracleRollback(osavepoint);
          osavepoint = null;
          System.out.println(MSG_RB_SAVEPOINT);
        }
        catch (SQLException sqle)
        {
        }
      }

      throw e;
    }
  }

  public static synchronized String loadTopoMap(String mapname, NUMBER minx, NUMBER miny, NUMBER maxx, NUMBER maxy, String updatable) throws TopoDataException, 
                                                                                                                                            InvalidTopoOperationException,
                                                                                                                                            Exception
  {
    // Invalidation defaults to "TRUE".
    return loadTopoMap(mapname, minx, miny, maxx, maxy, updatable, "TRUE");
  }
}
