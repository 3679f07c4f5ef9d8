/*
 * Exposes topology editing as static, synchronized methods built on TopoMap caches, so that SQL or
 * PL/SQL callers can create, load, edit, validate and commit topologies through one shared JDBC
 * connection. Named TopoMap objects live in topomaps under trimmed, upper-cased names. mapwins
 * marks which of them is loaded for update by holding a non-null window for it. Each public edit
 * either works on the single editable cached TopoMap when no topology name is passed, or, when a
 * name is passed, builds a temporary TopoMap, loads a window around the change, edits, commits and
 * discards it. Failures in cached edits release the update slot in mapwins, while direct topology
 * edits roll back to the savepoint set at their start.
 */
package oracle.spatial.type;
import java.sql.CallableStatement;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import oracle.jdbc.driver.OracleConnection;
import oracle.jdbc.driver.OracleSavepoint;
import oracle.spatial.geometry.JGeometry;
import oracle.spatial.topo.Edge;
import oracle.spatial.topo.InvalidTopoOperationException;
import oracle.spatial.topo.Point2DD;
import oracle.spatial.topo.TopoDataException;
import oracle.spatial.topo.TopoEntityNotFoundException;
import oracle.spatial.topo.TopoMap;
import oracle.spatial.topo.TopoValidationException;
import oracle.sql.NUMBER;
import oracle.sql.STRUCT;

/**
 * Has no instance state: every member is static, so all callers in the JVM share the registry, the
 * connection and the savepoint below, and the synchronized methods serialize all access to them.
 */
public class TopoMapWrapper
{
  /**
   * Registry of named TopoMap objects, keyed by the trimmed, upper-cased name that
   * checkNewMapParam returns, so "m1" and "M1" refer to the same entry. Entries are added by
   * createTopoMap and removed only by dropTopoMap.
   */
  private static HashMap topomaps = new HashMap();
  /**
   * Maps a TopoMap name to the window it was loaded with for update, a two-point array of
   * lower-left and upper-right corners. The value is null when the map was loaded read-only or its
   * slot was later released. checkSingleUpdatable treats a non-null value as holding the single
   * update slot.
   */
  private static HashMap mapwins = new HashMap();
  /**
   * The connection every TopoMap built here is given, and the one savepoints and rollbacks run on.
   * The static initializer sets it, getConnection replaces it, and it stays null if the
   * initializer fails.
   */
  private static OracleConnection oconn = null;
  /**
   * Holds only the most recent savepoint. Each setSavepoint call overwrites it, and the failure
   * handlers roll back to whatever it holds when they run.
   */
  private static OracleSavepoint osavepoint = null;
  /**
   * Codes that tell getModificationList which list to fetch from the updatable TopoMap; each
   * public getter near the end passes exactly one of these nine values.
   */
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
  /**
   * The WHOLE estimates size the temporary map that validateTopology builds when it loads an
   * entire topology. The WIN estimates below size every temporary map built for a windowed edit,
   * and the two-argument createTopoMap.
   */
  private static final int HASH_NODES_WHOLE = 800;
  private static final int HASH_FACES_WHOLE = 300;
  private static final int HASH_EDGES_WIN   = 100;
  private static final int HASH_NODES_WIN   = 80;
  private static final int HASH_FACES_WIN   = 30;

  // error messages
  private static final String MSG_INVALID_SDO_ORDINATES = "invalid SDO_ORDINATE_ARRAY value";
  /**
   * Messages used by the parameter checks and geometry readers; each becomes the text of a
   * TopoDataException, or part of one in the case of the overlap and single-update messages, which
   * append the name of the conflicting map.
   */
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
  /**
   * Printed to standard output after a failure handler has rolled back to osavepoint, so the
   * caller's console shows that the partial work was undone.
   */
  private static final String MSG_RB_SAVEPOINT  = "TopoMapWrapper: transaction is rolled back to savepoint at the beginning of the call";
  private static final String MSG_MAP_CLEARED  = "TopoMapWrapper: TopoMap is cleared and reset to default values";
  /**
   * checkORA14552Exception appends this to the message of a matching database error, so the caller
   * sees the original text followed by the hint.
   */
  private static final String MSG_FUN_CANT_PERF_DDL_DML_IN_QRY   =
"; use a call statement or a PL/SQL program to executed the function";
  /**
   * Raised by getUpdatableMap when no registered TopoMap reports itself editable; every
   * TopoMap-side edit, update, commit, rollback and modification-list query depends on that
   * lookup.
   */
  private static final String MSG_NO_UPDATABLE_MAP_EXIST= "no updatable TopoMap object has been created";

  // Establish a default jdbc connection
  // BEGIN FOR STATIC INITIALIZATION
  static
  {
    // Runs once when the class loads. The default connection URL reaches the session the Java code
    // runs in when it executes inside the database. Autocommit is switched off so savepoints and
    // explicit commits control the transaction. Any failure is only printed, leaving oconn null.
    try
    {
      // Loading the driver class registers it with DriverManager before the connection is
      // requested.
      Class.forName("oracle.jdbc.driver.OracleDriver");
      oconn = (OracleConnection) DriverManager.getConnection("jdbc:default:connection:");

      // Disable auto commit to allow use of savepoint before and after each operation
      oconn.setAutoCommit(false);
    }
    catch (NoClassDefFoundError ncdfe)
    {
      // NoClassDefFoundError extends Error rather than Exception, so it needs its own handler.
      // Like other failures it is printed, and the class still finishes loading with oconn left
      // null.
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
    // Validates a name for a new TopoMap and returns its registry key. A null or blank name is
    // rejected, the rest is trimmed and upper-cased, and a key already in topomaps is refused, so
    // creating "m1" fails when "M1" exists.
    String inName = null;

    if ((mapname == null) || (mapname.trim().length() == 0))
      throw new TopoDataException(MSG_INVALID_MAP_NAME);

    inName = mapname.trim().toUpperCase();

    // The duplicate check uses the normalized key, which is what makes map names case-insensitive
    // and blind to surrounding spaces.
    if (topomaps.get(inName) != null)
      throw new TopoDataException(MSG_MAP_EXIST);

    return inName;
  }

  /**
   * Counterpart of checkNewMapParam for existing maps: it returns the normalized key only when
   * topomaps already holds a TopoMap under it, so callers can fetch the map with topomaps.get and
   * use it without a null check.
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
    // Scans topomaps for the first TopoMap whose getIsEditable() is true and returns its key.
    // HashMap order is unspecified, so the answer is stable only while at most one map is
    // editable. This asks the TopoMap itself, whereas checkSingleUpdatable and setMapToReadOnly
    // work on mapwins.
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

      // Editability is read from the TopoMap object on each call, not cached here, so it reflects
      // the map's own state after its last load.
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

  /**
   * Normalizes a topology name the same way map names are normalized, but does not look it up
   * anywhere; whether the topology exists is left to the TopoMap constructor in createMap.
   */
  private static String checkTopoParam(String toponame) throws TopoDataException
  {
    String inName = null;

    if ((toponame == null) || (toponame.trim().length() == 0))
      throw new TopoDataException(MSG_INVALID_TOPO_NAME);

    inName = toponame.trim().toUpperCase();

    return inName;
  }

  /**
   * Accepts only validation levels 0 and 1 and returns them as an int. Null, a negative value, any
   * other integer value, and any SQLException from the conversion all produce the same
   * MSG_INVALID_LEVEL error.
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
   * Face ids must be -1 or positive: -1 passes, 0 and -2 fail, and 7 passes. The int is returned
   * so callers need not convert the NUMBER again.
   */
  private static int checkFaceIdParam(NUMBER faceid) throws TopoDataException
  {
    int retFaceId = 0;
    try
    {
      if (faceid == null)
        throw new TopoDataException(MSG_INVALID_FACEID);

      
      retFaceId = faceid.intValue();

      // Only 0 and values below -1 are rejected, so -1 passes here even though it is not positive.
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
   * Reads only the first character: a leading 'T' or 't' means true, so "TRUE", "true" and "Tx"
   * give true, while "FALSE", "yes" and "1" give false. A null or empty string throws instead of
   * defaulting.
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
   * Edge ids must be strictly positive. NUMBER.sign() gives a negative, zero or positive int, so 0
   * and every negative id are rejected.
   */
  private static void checkEdgeIdParam(NUMBER edgeid) throws TopoDataException
  {
    if ((edgeid == null) ||
        (edgeid.sign() <= 0))
      throw new TopoDataException(MSG_INVALID_EDGEID);
  }

  /**
   * Node ids follow the same rule as edge ids: null, zero and negative values raise
   * MSG_INVALID_NODEID.
   */
  private static void checkNodeIdParam(NUMBER nodeid) throws TopoDataException
  {
    if ((nodeid == null) ||
        (nodeid.sign() <= 0))
      throw new TopoDataException(MSG_INVALID_NODEID);
  }

  /**
   * A window needs all four bounds, with min not above max on each axis. Equal bounds are allowed,
   * so (5,5)-(5,5) is a valid point window, while xmin 6 with xmax 5 fails.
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

  /**
   * Hash-size estimates may be zero but not negative; createTopoMap passes them unchanged to the
   * TopoMap constructor through createMap.
   */
  private static void checkTopoMapParams (int nEstEdges, int nEstNodes, int nEstFaces) throws TopoDataException
  {
    if ((nEstEdges < 0) || (nEstNodes < 0) || (nEstFaces < 0))
      throw new TopoDataException(MSG_INVALID_HASH_NUMBER);
  }

  /**
   * Throws when the candidate window touches or crosses the stored update window of any other map.
   * Maps loaded read-only have null windows and are skipped, as is the candidate's own entry, so
   * reloading a map over its previous window does not conflict with itself.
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

    // The candidate window is read as [lower-left, upper-right], the same layout the windowed
    // loadTopoMap stores in mapwins.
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

      // Stored windows use the same layout. The closed test below counts touching windows as
      // overlapping: (0,0)-(10,10) against (10,5)-(20,20) gives 0<=20, 10>=10, 0<=20 and 10>=5, so
      // the two windows conflict.
      x3 = mwin[0].x;
      y3 = mwin[0].y;
      x4 = mwin[1].x;
      y4 = mwin[1].y;

      // the window to check and an updatable window share a point
      if ((x1 <= x4) && (x2 >= x3) && (y1 <= y4) && (y2 >= y3))
        throw new TopoDataException(MSG_WIN_OVERLAP_WITH + mapname);
    }
  }

  /**
   * Enforces one update window at a time. It finds the first mapwins entry with a non-null window
   * and returns if that entry belongs to toCheckMap; otherwise it throws and names the map that
   * holds the window. With no non-null window it returns quietly. Callers passing "" fail whenever
   * any map holds a window, because no registered name is empty.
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

      // Read-only loads and released maps have null windows and so never count as holding the
      // slot.
      if (mwin == null)
        continue; 

      if (mapname.equals(toCheckMap))
        return;

      // Reached at the first non-null window that belongs to another map, so the loop never goes
      // on to inspect a second holder.
      throw new TopoDataException(MSG_UPDATABLE_MAP_EXIST + mapname);
    }
  }

  /**
   * Validates a flat x,y ordinate list and returns its point count: six non-null numbers give 3,
   * while an empty list, an odd count such as five, or any null element throws. Database errors
   * while reading become a TopoDataException that carries the driver's message.
   */
  private static int checkEdgeCoordsParam(SdoNumberArray edge_coords) throws TopoDataException
  {
    int npnts = 0;

    try
    {
      if ((edge_coords == null) ||
          ((npnts = edge_coords.length()) == 0) ||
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

    // Each point uses two ordinates, so the even length checked above divides exactly.
    return npnts/2;
  }

  /**
   * Applies the flat-list rule to every edge in the array and returns the number of edges, so
   * [[0,0,1,1],[1,1,2,2,3,3]] yields 2. One bad edge rejects the whole array before any
   * coordinates are converted.
   */
  private static int checkEdgesCoordsParam(SdoEdgeArray edges_coords) throws TopoDataException
  {
    SdoNumberArray curEdge = null;
    int nedges = 0;
    int ncoords = 0;

    try
    {
      if ((edges_coords == null) ||
          ((nedges = edges_coords.length()) == 0))
        throw new TopoDataException(MSG_INVALID_EDGES_COORDS);

      edges_coords.getArray();

      for (int i = 0; i < nedges; i++)
      {
        // Each element is one edge's own ordinate list; an edge with an odd count, no ordinates or
        // a null entry fails the whole call with the same message.
        curEdge = edges_coords.getElement(i);
        if ((curEdge == null) || 
            ((ncoords = curEdge.length()) == 0) || 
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
   * Builds a point from a list of exactly two numbers, x then y. Any other length, including zero,
   * throws MSG_INVALID_2DPOINT_COORD. Read errors keep the driver's message.
   */
  private static Point2DD get2DPointFromCoord(SdoNumberArray coord) throws TopoDataException
  {
    Point2DD p2d = null;
    int npnts = 0;

    try
    {
      if ((coord == null) ||
          ((npnts = coord.length()) == 0) ||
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
   * Pairs a flat, even-length list into points in order, so [0,0,5,0,5,5] becomes (0,0), (5,0),
   * (5,5). Unlike getEdgeCoordsFromGeom, a single point of two numbers is accepted here.
   */
  private static Point2DD[] get2DCurveFromCoords(SdoNumberArray coords) throws TopoDataException
  {
    Point2DD[] p2d = null;
    int npnts = 0;

    try
    {
      if ((coords == null) ||
          ((npnts = coords.length()) == 0) ||
          ((npnts % 2) != 0))
       throw new TopoDataException(MSG_INVALID_2DCURVE_COORDS);

      p2d = new Point2DD[npnts/2];

      // Point i takes ordinates 2i and 2i+1; for i = 2 these are indexes 4 and 5.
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
   * Leaves the caller's exception alone unless its message contains one of the two error codes
   * tested here. In that case it throws a new SQLException whose message adds the hint to run the
   * function from a call statement or a PL/SQL program. Callers throw their original exception
   * right after, so that rethrow runs only when neither code matched.
   */
  private static void checkORA14552Exception (Exception e) throws SQLException
  {
    String msg = e.getMessage();

    if ((msg.indexOf("ORA-14552") != -1) || (msg.indexOf("ORA-14551") != -1))
      throw new SQLException(e.getMessage() + MSG_FUN_CANT_PERF_DDL_DML_IN_QRY);
  }

  /**
   * Releases a map's update slot by setting its mapwins value to null. The key stays, the TopoMap
   * object is not touched, and a name with no entry is ignored. The comparison is exact, so
   * callers pass the already normalized key they got from checkMapParam or getUpdatableMap.
   */
  private static void setMapToReadOnly (String mapname) throws TopoDataException
  {
    if ((mapname == null) || (mapname.trim().length() == 0))
      throw new TopoDataException(MSG_INVALID_MAP_NAME);

    String key = null;
    Set set = mapwins.entrySet();
    Iterator iter = set.iterator();
    Map.Entry me = null;

    while (iter.hasNext()) 
    {
      me = (Map.Entry) iter.next();
      key = (String) me.getKey();

      if (!key.equals(mapname))
        continue;

      // Entry.setValue changes the value without adding or removing keys, so it is allowed during
      // this iteration; the loop stops right after because keys are unique.
      me.setValue(null);

      break;
    }
  }

  // a node geom has to be a GTYPE POINT, given either as a single
  // point element or as an SDO_POINT; otherwise, an exception is thrown
  private static Point2DD getNodeCoordFromGeom(SdoGeometry geom, TopoMap curMap) throws SQLException, TopoDataException
  {
    // Besides the gtype, the SRID must agree with the map: a map with SRID 0 needs a null geometry
    // SRID, and any other map SRID needs an equal, non-null geometry SRID. Every SQLException
    // raised while reading the object is turned into MSG_INVALID_2DNODE_GEOM.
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

      // Only gtype values 2001 and 1 pass; a missing gtype gets the gtype message, not the
      // geometry message.
      if (((gtype = geom.getSdoGtype()) == null) ||
          ((gtype.intValue() != 2001) && (gtype.intValue() != 1)))
        throw new TopoDataException(MSG_INVALID_2DNODE_GTYPE);

      geomSrid = geom.getSdoSrid();
      // Example: with map SRID 0, a geometry SRID of null passes and any number fails. With map
      // SRID s, only a geometry SRID equal to s passes, and null fails.
      if (((curMap.getSrid() == 0) && (geomSrid != null)) ||
          ((curMap.getSrid() != 0) && ((geomSrid == null) ||
                                      ((geomSrid != null) && (geomSrid.intValue() != curMap.getSrid())))))
      throw new TopoDataException(MSG_MIX_SRID);

      eia = geom.getSdoElemInfo();
      coords = geom.getSdoOrdinates();

      // Ordinates take precedence. When both element info and ordinates are present, the point
      // must be a single element described by (1,1,1) with exactly two non-null ordinates.
      // Otherwise the SDO_POINT attribute supplies x and y.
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
        // Reached when element info or ordinates is missing; a missing SDO_POINT, or one with a
        // null x or y, rejects the geometry.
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

  /**
   * Both coordinates are required. No SRID or range check applies on this path, so callers using x
   * and y bypass the map's SRID rule.
   */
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
    // Unlike the node reader, this method does not convert SQLExceptions raised while reading the
    // object; they reach the caller's handler, which on the TopoMap path releases the update slot.
    NUMBER gtype;
    NUMBER geomSrid;
    SdoElemInfoArray eia = null;
    SdoOrdinateArray coords = null;
    Point2DD p2d[] = null;
    int npnts = 0;

    if (geom == null)
      throw new TopoDataException(MSG_INVALID_2DEDGE_GEOM);

    // Only gtype values 2002 and 2 pass, and the SRID must match the map by the same rule as for
    // nodes.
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
    // A single line-string element (1,2,1) with an even number of ordinates, at least four, is
    // required. Four ordinates give two points and six give three, while two or five are rejected.
    if ((eia == null) || (coords == null) || 
        (eia.length() != 3)                          ||
        (eia.getElement(0L).intValue() != 1)    ||
        (eia.getElement(1L).intValue() != 2)    ||
        (eia.getElement(2L).intValue() != 1) ||
        (((npnts = coords.length()) % 2) != 0) ||
        (npnts < 4))
      throw new TopoDataException(MSG_INVALID_2DEDGE_GEOM);

    {
      p2d = new Point2DD[npnts/2];
      NUMBER x = null, y = null;

      for (int i = 0; i < npnts/2; i++)
      {
        x = coords.getElement(2*i);
        y = coords.getElement(2*i+1);

        // A null ordinate anywhere rejects the whole edge; no point is skipped.
        if ((x == null) || (y == null))
          throw new TopoDataException(MSG_INVALID_2DEDGE_GEOM);

        p2d[i] = new Point2DD(x.doubleValue(), y.doubleValue());
      }
    }

    return p2d;
  }

  /**
   * Every TopoMap built here shares oconn, so the commits, rollbacks and savepoints of one map act
   * on the same transaction as all the others. The estimates are the initial hash sizes named by
   * the constants above.
   */
  private static TopoMap createMap(String toponame, 
                                   int nest_edges, 
                                   int nest_nodes, 
                                   int nest_faces) throws SQLException,
                                                          TopoEntityNotFoundException
  {
    TopoMap curMap = null;

    curMap = new TopoMap(oconn, toponame, nest_edges, nest_nodes, nest_faces);

    return curMap;
  }

  /**
   * Marks the current point of the shared transaction. With autocommit off, work done after it can
   * be undone with oracleRollback(osavepoint) until the next commit.
   */
  private static void setSavepoint() throws SQLException
  {
    osavepoint = oconn.oracleSetSavepoint();
  }

  /**
   * Registers a new, unloaded TopoMap for a topology under a case-insensitive name. All checks run
   * before the TopoMap is built, and put runs last, so a duplicate name, a negative estimate or a
   * failure while constructing the map leaves the registry unchanged.
   */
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

      topomaps.put(mapnameToWrite, curMap);
    }
    catch (TopoDataException tde)
    {
      throw tde;
    }
    catch (Exception e)
    {
      // A TopoEntityNotFoundException is rethrown without a stack trace; every other unexpected
      // failure is printed first. The same split recurs in most handlers below.
      if (!(e instanceof TopoEntityNotFoundException))
        e.printStackTrace();

      throw e;
    }
  }

  /**
   * Uses the windowed hash estimates of 100 edges, 80 nodes and 30 faces rather than the
   * whole-topology sizes.
   */
  public static synchronized void createTopoMap(String toponame, String mapname) throws TopoDataException, Exception
  {
    createTopoMap(toponame, mapname, HASH_EDGES_WIN, HASH_NODES_WIN, HASH_FACES_WIN);
  }

  /**
   * Lists each map as a parenthesized group, comma-separated, for example "(M1, TOPO1, updatable),
   * (M2, TOPO2, read-only)". With no maps the result is empty. The updatable flag comes from
   * TopoMap.getIsEditable, not from mapwins.
   */
  public static synchronized String listTopoMaps()
  {
    StringBuffer listOfTopoMaps = new StringBuffer(100);

    TopoMap curMap = null;
    Set set = topomaps.entrySet();
    Iterator iter = set.iterator();
    Map.Entry me = null;

    int nEntries = 0;
    while (iter.hasNext()) 
    {
      me = (Map.Entry) iter.next();

      if (me == null)
        continue;

      // Only groups after the first get a leading ", ", so no separator appears at either end.
      listOfTopoMaps.append((nEntries != 0)? ", (":"(");
      listOfTopoMaps.append(me.getKey() + ", ");

      curMap = (TopoMap) me.getValue();
      listOfTopoMaps.append(curMap.getTopoName() + ", ");
      listOfTopoMaps.append((curMap.getIsEditable() ? "updatable)" : "read-only)"));

      nEntries++;
    }

    return listOfTopoMaps.toString();
  }

  /**
   * Returns the topology name the map was created for. checkMapParam has already confirmed the key
   * exists, so the scan finds it; the empty string is returned only if the scan ends without a
   * match.
   */
  public static synchronized String getTopoName(String mapname) throws TopoDataException
  {
    String inName = null;
    TopoMap curMap = null;
    Set set = null;
    Iterator iter = null;
    Map.Entry me = null;

    inName = checkMapParam(mapname);

    set = topomaps.entrySet();
    iter = set.iterator();

    while (iter.hasNext()) 
    {
      me = (Map.Entry) iter.next();

      if ((me == null) || (!inName.equals(me.getKey())))
        continue;

      curMap = (TopoMap) me.getValue();

      return curMap.getTopoName();
    }

    return "";
  }

  /**
   * Loads the whole topology into a map, passing "TRUE" as the second flag of the three-argument
   * form.
   */
  public static synchronized String loadTopoMap(String mapname, String updatable) throws TopoDataException, Exception
  {
    return loadTopoMap(mapname, updatable, "TRUE");
  }
  
  /**
   * Loads the entire topology into the named map. For an updatable load the map must be able to
   * take the single update slot, and its window is the topology bounds, or (1,1)-(2,2) when
   * TopoMap cannot report them. A read-only load records a null window. The result is
   * loadTopology's return value as "TRUE" or "FALSE".
   */
  public static synchronized String loadTopoMap(String mapname, String toupdate, String toinvalidate) throws TopoDataException, 
                                                                                                       InvalidTopoOperationException,
                                                                                                       Exception
  {
    String mapnameToWrite = null;
    TopoMap curMap = null;
    boolean bQueryOnly = true;
    // Both flags are parsed before the try, so a null or empty flag string throws before any map
    // lookup.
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
          // The bounds are fetched before the load because they become the stored update window
          // that checkSingleUpdatable and checkWinOverlap read.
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

      // Recording the window is what claims or releases the update slot. It happens only after
      // loadTopology succeeds, so a failed load leaves mapwins unchanged.
      mapwins.put(mapnameToWrite, (toUpdate ? xyBound : null));

      return (bQueryOnly ? "TRUE":"FALSE");
    }
    catch (TopoDataException tde)
    {
      // TopoDataException, InvalidTopoOperationException and SQLException are rethrown unchanged
      // without rolling back; only other exceptions reach the savepoint rollback below.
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
          // Rolls back the shared transaction to osavepoint, then clears osavepoint so no later
          // handler rolls back to it again. A failing rollback is ignored, and the original
          // exception still propagates.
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

  /**
   * Windowed load with "TRUE" as the last flag.
   */
  public static synchronized String loadTopoMap(String mapname, NUMBER minx, NUMBER miny, NUMBER maxx, NUMBER maxy, String updatable) throws TopoDataException, 
                                                                                                                                            InvalidTopoOperationException,
                                                                                                                                            Exception
  {
    return loadTopoMap(mapname, minx, miny, maxx, maxy, updatable, "TRUE");
  }

  // This method loads a TopoMap of the mapname from the database.
  public static synchronized String loadTopoMap(String mapname,NUMBER xmin,NUMBER ymin, NUMBER xmax, NUMBER ymax,String strUpdatable, String strReadOnly) throws TopoDataException, 
                         InvalidTopoOperationException, Exception
  {
    // Both flag strings are read by their first character only; strUpdatable decides whether the
    // update slot is claimed, and strReadOnly goes unchanged into the last loadWindow argument.
    boolean updatable = checkBoolStringParam(strUpdatable);
    boolean readOnly = checkBoolStringParam(strReadOnly);
    // Clearing the savepoint first means that a failure before setSavepoint finds osavepoint null
    // and skips the rollback, instead of rolling back to a savepoint left by an earlier call.
    osavepoint = null;
    try
    {
      mapname = checkMapParam(mapname);
      if (updatable) 
        checkSingleUpdatable(mapname);
      // The window is checked after the update-slot check, so an invalid window on a map that
      // cannot take the slot reports the slot conflict first.
      checkWinParams(xmin,ymin,xmax,ymax);
      TopoMap tmap = (TopoMap)topomaps.get(mapname);
      // Stored as [lower-left, upper-right]; bounds 0,0,100,100 give (0,0) and (100,100), the
      // layout checkWinOverlap reads.
      Point2DD[] mapWin = new Point2DD[2];
      mapWin[0] = new Point2DD(xmin.doubleValue(), ymin.doubleValue());
      mapWin[1] = new Point2DD(xmax.doubleValue(), ymax.doubleValue());
      setSavepoint();
      boolean blockcache = tmap.loadWindow(mapWin[0].getX(), mapWin[0].getY(), mapWin[1].getX(), mapWin[1].getY(), updatable, readOnly);
      // Only an updatable load claims the slot; a read-only reload stores null, which also
      // releases a slot this map held before.
      if (updatable) {
        mapwins.put(mapname, mapWin);
      } else {
        mapwins.put(mapname, null);
      }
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
      if (!(exception instanceof TopoEntityNotFoundException)) 
        exception.printStackTrace();
      // Same rollback as the whole-topology load, reached only for exceptions outside the three
      // types rethrown above.
      if ((oconn != null) && (osavepoint != null))
      {
        try
        {
          oconn.oracleRollback(osavepoint);
          osavepoint = null;
          System.out.println(MSG_RB_SAVEPOINT);
        }
        catch (SQLException sqle)
        {
          // a failed rollback is ignored; the original exception is rethrown below
        }
      }
      throw exception;
    }
  }

  /**
   * Delegates to the named map's createEdgeIndex. The map is found through checkMapParam, so the
   * name is case-insensitive and must already be registered. No update slot is needed.
   */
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

  /**
   * Face-index counterpart of createEdgeIndex, with the same lookup and error handling.
   */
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
   * Writes the cached changes of the editable map through TopoMap.updateTopology. There is no name
   * argument, because getUpdatableMap picks the one editable map. Any failure other than a
   * parameter error releases the update slot before the exception propagates.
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
      // A database error frees the update slot in mapwins, and the hint check may replace the
      // error with one that carries the call-statement advice.
      setMapToReadOnly(mapname);
      checkORA14552Exception(sqle);
      throw sqle;
    }
    catch(Exception exception)
    {
      // TopoValidationException is also an expected outcome here and is rethrown without a stack
      // trace.
      if (!(exception instanceof TopoEntityNotFoundException) && !(exception instanceof TopoValidationException))
        exception.printStackTrace();
      setMapToReadOnly(mapname);
      throw exception;
    }
  }

  /**
   * Commits the editable map's work through commitDB and then releases its update slot. After
   * that, neither the next updatable load nor a direct topology edit is blocked by this map.
   */
  public static synchronized void commitTopoMap() throws TopoDataException, Exception
  {
    String mapname = null;
    try
    {
      mapname = getUpdatableMap();
      TopoMap tmap = (TopoMap)topomaps.get(mapname);
      tmap.commitDB();
      // Releasing after the commit means the slot stays held if commitDB throws until the handler
      // below frees it.
      setMapToReadOnly(mapname);
    }
    catch(TopoDataException tde1)
    {
      throw tde1;
    }
    catch(Exception exception)
    {
      if (!(exception instanceof TopoEntityNotFoundException) && !(exception instanceof TopoValidationException))
        exception.printStackTrace();
      setMapToReadOnly(mapname);
      throw exception;
    }
  }

  /**
   * Discards the editable map's work through rollbackDB and releases its update slot. Failures
   * release the slot too and are rethrown without printing.
   */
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

  /**
   * Empties the named map's cache and releases its update slot, leaving the map registered so it
   * can be loaded again. In the test below a clear follows each commit before the next load.
   */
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

  /**
   * Removes a map completely: its uncommitted work is rolled back, its statements are closed, and
   * both registry entries are deleted, after which createTopoMap can use the name again.
   */
  public static synchronized void dropTopoMap(String name) throws TopoDataException, Exception
  {
    String mapname = null;
    try
    {
      mapname = checkMapParam(name);
      TopoMap tmap = (TopoMap)topomaps.get(mapname);
      // rollbackDB runs before the entries are removed, so nothing still cached in this map is
      // committed by a later commit on the shared connection.
      tmap.rollbackDB();
      tmap.closeStmt();
      tmap = null;
      // remove elements from the HashMap
      topomaps.remove(mapname);
      // Removing the mapwins entry also frees the update slot, since checkSingleUpdatable only
      // sees keys that remain.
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

  /**
   * Shared dispatch rule for the public edit methods: a null topology name edits the cached
   * editable TopoMap, and a non-null name edits the database topology directly and commits at
   * once. The new edge id comes back as a NUMBER.
   */
  public static synchronized NUMBER addEdge(String topology, NUMBER start_node_id, NUMBER end_node_id, SdoGeometry geom) throws TopoDataException, InvalidTopoOperationException, SQLException, Exception
  {
    if (topology == null)
      return addEdgeToTopoMap(start_node_id, end_node_id, geom);
    else
      return addEdgeToTopology(topology, start_node_id, end_node_id, geom);
  }

  /**
   * Both node ids must be positive, and the geometry must be a line string of two or more points
   * in the map's SRID. TopoMap.addEdge then supplies the new edge id.
   */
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
      // The map is fetched before the geometry is read, because the SRID check compares against
      // it.
      Point2DD coords[] = getEdgeCoordsFromGeom(geom, tmap);
      edge_id = tmap.addEdge(start_node_id.intValue(), end_node_id.intValue(), coords);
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
      // A database error releases the map's update slot in mapwins; the TopoMap itself is not
      // changed. The hint check may replace the error with one that carries the call-statement
      // advice.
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

  /**
   * Passes the one node id for both ends, so the edge starts and ends at the same node. The rings
   * in the test below start and end at one coordinate.
   */
  public static synchronized NUMBER addLoop(String topology, NUMBER node_id, SdoGeometry geom) throws TopoDataException, InvalidTopoOperationException, SQLException, Exception
  {
    if (topology == null)
      return addEdgeToTopoMap(node_id, node_id, geom);
    else
      return addEdgeToTopology(topology, node_id, node_id, geom);
  }

  /**
   * Adds a node on an existing edge. next_link_id is passed through unchanged, and the flag string
   * is parsed before it reaches TopoMap.addNode.
   */
  public static synchronized NUMBER addNode(String topology, NUMBER edge_id,SdoGeometry geom, int next_link_id, String isStartNode) throws TopoDataException, InvalidTopoOperationException, SQLException, Exception
  {
    if (topology == null)
      return addNodeToTopoMap(edge_id, geom, next_link_id, isStartNode);
    else
      return addNodeToTopology(topology, edge_id, geom, next_link_id, isStartNode);
  }

  /**
   * The geometry is read only when the flag string starts with T. Otherwise a null coordinate goes
   * to TopoMap.addNode together with false, and geom is never inspected, so it may be null.
   */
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
      if (b_isStartNode)
        coords = getNodeCoordFromGeom(geom, tmap);
      // The edge id must be positive; the returned node id is wrapped in a NUMBER after the try.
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

  /**
   * Same as the geometry form, but the node position is given as separate x and y numbers.
   */
  public static synchronized NUMBER addNode(String topology, NUMBER edge_id,NUMBER x,NUMBER y, int next_link_id, String isStartNode) throws TopoDataException, InvalidTopoOperationException, SQLException, Exception
  {
    if (topology == null)
      return addNodeToTopoMap(edge_id, x, y, next_link_id, isStartNode);
    else
      return addNodeToTopology(topology, edge_id, x, y, next_link_id, isStartNode);
  }

  /**
   * x and y are required only when the flag is true; with a false flag both may be null.
   */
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

  /**
   * Adds a node that is not on any edge, inside the face given by fid. The face id must be -1 or
   * positive, as checkFaceIdParam enforces.
   */
  public static synchronized NUMBER addIsolatedNode(String topology, NUMBER fid, SdoGeometry geom) throws TopoDataException, InvalidTopoOperationException, SQLException, Exception
  {
    if (topology == null)
      return addIsolatedNodeToTopoMap(fid, geom);
    else
      return addIsolatedNodeToTopology(topology, fid, geom);
  }

  /**
   * The face id is checked before the geometry, so a bad face id is reported even when the
   * geometry is also invalid.
   */
  private static synchronized NUMBER addIsolatedNodeToTopoMap(NUMBER fid, SdoGeometry geom) throws TopoDataException, InvalidTopoOperationException, SQLException, Exception
  {
    String mapname = null;
    int node_id = 0;
    try
    {
      mapname = getUpdatableMap();
      TopoMap tmap = (TopoMap)topomaps.get(mapname);
      Point2DD coords = null;
      int face_id = checkFaceIdParam(fid);
      coords = getNodeCoordFromGeom(geom, tmap);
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

  /**
   * Isolated-node form without a face id; only the position is passed.
   */
  public static synchronized NUMBER addIsolatedNode(String topology, SdoGeometry geom) throws TopoDataException, InvalidTopoOperationException, SQLException, Exception
  {
    if (topology == null)
      return addIsolatedNodeToTopoMap(geom);
    else
      return addIsolatedNodeToTopology(topology, geom);
  }

  /**
   * TopoMap.addIsolatedNode receives only the point.
   */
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

  /**
   * Coordinate form with a face id.
   */
  public static synchronized NUMBER addIsolatedNode(String topology, NUMBER fid, NUMBER x, NUMBER y) throws TopoDataException, InvalidTopoOperationException, SQLException, Exception
  {
    if (topology == null)
      return addIsolatedNodeToTopoMap(fid, x, y);
    else
      return addIsolatedNodeToTopology(topology,  fid, x, y);
  }

  /**
   * Coordinate form without a face id.
   */
  public static synchronized NUMBER addIsolatedNode(String topology, NUMBER x, NUMBER y) throws TopoDataException, InvalidTopoOperationException, SQLException, Exception
  {
    if (topology == null)
      return addIsolatedNodeToTopoMap(x, y);
    else
      return addIsolatedNodeToTopology(topology, x, y);
  }

  /**
   * Face id first, then x and y; neither step needs the map, so both run before any TopoMap call.
   */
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

  /**
   * Only the coordinate is checked here; no SRID rule applies on the x and y path.
   */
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

  /**
   * Queries take both a topology name and a map name. The topology name wins when both are given,
   * and at least one is required.
   */
  public static synchronized SdoGeometry getNodeCoord(String topology, String mapname, NUMBER node_id) throws TopoDataException, Exception
  {
    if ((topology == null) && (mapname == null))
      throw new TopoDataException(MSG_NULL_TOPO_MAP_NAMES); 
    if (topology == null)
      return getNodeCoordFromTopoMap(mapname, node_id);
    else
      return getNodeCoordFromTopology(topology, node_id);
  }

  /**
   * Returns the node as a point geometry with gtype 2001, the map's SRID written as-is and the
   * coordinate in SDO_POINT, so a node at (25,35) becomes SDO_POINT(25,35). No update slot is
   * needed, so read-only maps work too.
   */
  private static synchronized SdoGeometry getNodeCoordFromTopoMap(String name, NUMBER node_id) throws TopoDataException, Exception
  {
    String mapname = null;
    try
    {
      mapname = checkMapParam(name);
      checkNodeIdParam(node_id);
      TopoMap tmap = (TopoMap)topomaps.get(mapname);
      Point2DD coord = tmap.getNode(node_id.intValue()).getCoord();
      
      SdoPointType coords = new SdoPointType(new NUMBER(coord.getX()), new NUMBER(coord.getY()), null);
      // A map with SRID 0 yields a geometry whose SRID is the number 0, not null.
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
      // Query failures leave mapwins alone; the hint check is the only extra step before the
      // rethrow.
      checkORA14552Exception(exception);
      throw exception;
    }
  }

  /**
   * Passes one-element output arrays that the caller never sees, and "TRUE" as the flag.
   */
  public static synchronized void moveNode(String topology, NUMBER node_id, SdoEdgeArray edge_array) throws TopoDataException, InvalidTopoOperationException, SQLException, Exception
  {
    moveNode(topology, node_id, edge_array, new SdoNumberArray[1],new SdoNumberArray[1], "TRUE");
  }

  /**
   * edge_ids and start_node_ids are output parameters: only slot 0 is written, so callers pass
   * arrays of length one or more.
   */
  public static synchronized void moveNode(String topology, NUMBER node_id, SdoEdgeArray edge_array, SdoNumberArray[] edge_ids, SdoNumberArray[] start_node_ids, String isStartNode) throws TopoDataException, InvalidTopoOperationException, SQLException, Exception
  {
    if (topology == null)
      moveNodeInTopoMap(node_id, edge_array, edge_ids, start_node_ids, isStartNode);
    else
      moveNodeInTopology(topology, node_id, edge_array, edge_ids, start_node_ids, isStartNode);
  }

  /**
   * Converts every edge in edge_array to points, lets TopoMap.moveNode fill two lists of Integer
   * ids, and copies them into slot 0 of the output arrays as NUMBER arrays. The output slots are
   * written only after moveNode returns, so on failure they keep what the caller put there.
   */
  private static synchronized void moveNodeInTopoMap(NUMBER node_id, SdoEdgeArray edge_array, SdoNumberArray[] edge_ids, SdoNumberArray[] start_node_ids, String isStartNode) throws TopoDataException,  SQLException, InvalidTopoOperationException, Exception
  {
    Point2DD[][] coords = null;
    String mapname = null;
    try
    {
      mapname = getUpdatableMap();
      checkNodeIdParam(node_id);
      boolean b_isStartNode = checkBoolStringParam(isStartNode);
      // The edge count comes from the full check of every edge, so the conversion loop can read
      // each edge without null checks.
      int len = checkEdgesCoordsParam(edge_array);
      coords = new Point2DD[len][];
      ArrayList edge_list = new ArrayList();
      ArrayList new_start_node_list = new ArrayList();
      TopoMap tmap = (TopoMap)topomaps.get(mapname);
      // each edge is given as a flat x,y ordinate list
      for (int i = 0; i < len; i++)
      {
        SdoNumberArray ca = edge_array.getElement(i);
        // ca_len is the point count: an edge of six ordinates gives three points built from
        // indexes (0,1), (2,3) and (4,5).
        int ca_len = ca.length() / 2;
        coords[i] = new Point2DD[ca_len];
        for (int j = 0; j < ca_len; j++)
        {
          coords[i][j] = new Point2DD(ca.getElement(j * 2).doubleValue(), ca.getElement(j * 2 + 1).doubleValue());
        }
      }
      // moveNode adds Integer values to both lists; the loops below unbox them in list order.
      tmap.moveNode(node_id.intValue(), coords, edge_list, new_start_node_list, b_isStartNode);
      int list_len = edge_list.size();
      NUMBER[] edge_ids_arr = new NUMBER[list_len];
      for (int i = 0; i < list_len; i++)
      {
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

  /**
   * Moves a node that has no edges to a position given as x and y.
   */
  public static synchronized void moveIsolatedNode(String topology, NUMBER node_id, NUMBER x, NUMBER y) throws TopoDataException, InvalidTopoOperationException, SQLException, Exception
  {
    if (topology == null)
      moveIsolatedNodeInTopoMap(node_id, x, y);
    else
      moveIsolatedNodeInTopology(topology, node_id, x, y);
  }

  /**
   * Node id and coordinate are checked before the map is fetched; the map only receives the move.
   */
  private static synchronized void moveIsolatedNodeInTopoMap(NUMBER node_id, NUMBER x, NUMBER y) throws TopoDataException, InvalidTopoOperationException, SQLException, Exception
  {
    Point2DD coord = null;
    String mapname = null;
    try
    {
      mapname = getUpdatableMap();
      checkNodeIdParam(node_id);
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

  /**
   * Geometry form of the isolated-node move.
   */
  public static synchronized void moveIsolatedNode(String topology, NUMBER node_id, SdoGeometry geom) throws TopoDataException, InvalidTopoOperationException, SQLException, Exception
  {
    if (topology == null)
      moveIsolatedNodeInTopoMap(node_id, geom);
    else
      moveIsolatedNodeInTopology(topology, node_id, geom);
  }

  /**
   * The geometry is checked against the map's SRID, which is why the map is fetched before the
   * coordinate is read.
   */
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


    /**
     * Removes a node, from the current topomap when no topology name is given,
     * otherwise from the named topology.
     */
    public static synchronized void removeNode(String inMap, NUMBER nodeId) throws TopoDataException, InvalidTopoOperationException, SQLException, Exception {
        // The first argument is a topology name despite being called inMap; null selects the
        // cached editable map.
        if (inMap == null)
            removeNodeFromTopoMap(nodeId);
        else
            removeNodeFromTopology(inMap, nodeId);
    }

    /**
     * The node id must be positive; TopoMap.removeNode does the topological work, and the handlers
     * follow the same slot-release pattern as the other cached edits.
     */
    private static synchronized void removeNodeFromTopoMap(NUMBER nodeId) throws TopoDataException, InvalidTopoOperationException, SQLException, Exception {
        String tmap = null;
        try {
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
            setMapToReadOnly(tmap);
            checkORA14552Exception(sqlex) ;
            throw sqlex ;
        }
        catch (Exception ex) {
            if (!(ex instanceof TopoEntityNotFoundException))
                    ex.printStackTrace();
            setMapToReadOnly(tmap);
            throw ex;
        }
    }

    /**
     * Default form: both outputs are discarded, and face ids are requested with "TRUE".
     */
    public static synchronized void moveEdge(String inMap, NUMBER edgeId, NUMBER startNodeId,
            NUMBER endNodeId, SdoNumberArray coords) throws TopoDataException, InvalidTopoOperationException, SQLException, Exception {
        SdoNumberArray[] newEdgeIds = {null};
        SdoNumberArray[] faceIdsToUpdate = {null};
        moveEdge(inMap, edgeId, startNodeId, endNodeId, coords, newEdgeIds, faceIdsToUpdate, "TRUE");
    }

   // allow mulitple new edges
    public static synchronized void moveEdge(String inMap, NUMBER edgeId, NUMBER startNodeId, NUMBER endNodeId,
                                       SdoNumberArray points, SdoNumberArray[] newEdgeIds, SdoNumberArray[] faceIdsToUpdate,
                                       String getFaceIds) throws TopoDataException, InvalidTopoOperationException, SQLException, Exception {
           // points is a flat x,y list here, unlike changeEdgeCoords, which takes a line-string
           // geometry.
           if (inMap == null)
               moveEdgeInTopoMap(edgeId, startNodeId, endNodeId, points, newEdgeIds, faceIdsToUpdate, getFaceIds);
           else
               moveEdgeInTopology(inMap, edgeId, startNodeId, endNodeId, points, newEdgeIds, faceIdsToUpdate, getFaceIds);
    }

    /**
     * Takes the new edge path as flat ordinates, so [0,0,5,5] becomes (0,0), (5,5). It hands the
     * path with the start and end node ids to TopoMap.moveEdge and returns the ids that method
     * collects through newEdgeIds[0] and faceIdsToUpdate[0].
     */
    private static synchronized void moveEdgeInTopoMap(NUMBER edgeId, NUMBER startNodeId, NUMBER endNodeId,
                                                       SdoNumberArray points, SdoNumberArray[] newEdgeIds, 
                                                       SdoNumberArray[] faceIdsToUpdate, String getFaceIds) throws TopoDataException, InvalidTopoOperationException, SQLException, Exception{
        String tmap = null;
        try {
            tmap = getUpdatableMap(); // check written permission

            checkEdgeIdParam(edgeId);
            checkNodeIdParam(startNodeId);
            checkNodeIdParam(endNodeId);
            boolean getFaceIdParam = checkBoolStringParam(getFaceIds);

            // Prepare EdgeCoord parameter
            int numberOfPoints = checkEdgeCoordsParam(points);
            // numberOfPoints is already halved by checkEdgeCoordsParam, so the loop below reads
            // ordinates 2i and 2i+1.
            Point2DD[] newEdgeCoord = new Point2DD[numberOfPoints];

            // Prepare list of faceId's to update
            ArrayList faceIdList = new ArrayList();
            ArrayList newEdgeIdList = new ArrayList();

            TopoMap currentInternal = (TopoMap)topomaps.get(tmap);

            // Input preparation
            for (int i = 0; i < numberOfPoints; i++) {
                newEdgeCoord[i] = new Point2DD(points.getElement(i*2).doubleValue(),
                                               points.getElement(i*2+1).doubleValue());
            }

            // The flag parsed from getFaceIds goes to moveEdge unchanged; both lists start empty,
            // and their contents become the two outputs.
            currentInternal.moveEdge(edgeId.intValue(),
                                     startNodeId.intValue(), endNodeId.intValue(),
                                     newEdgeCoord, newEdgeIdList, faceIdList, getFaceIdParam);
            // return newEdgeIdList & faceIdList
            int nbEdges = newEdgeIdList.size();
            NUMBER[] aNewEdgeIds = new NUMBER[nbEdges];
            for (int i=0; i < nbEdges; i++ ) {
                aNewEdgeIds[i] = new NUMBER(((Integer)newEdgeIdList.get(i)).intValue());
            }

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
           checkORA14552Exception(sqlex) ;
           throw sqlex ;
        }
        catch (Exception ex) {
	   if (!(ex instanceof TopoEntityNotFoundException))
               ex.printStackTrace();
           setMapToReadOnly(tmap);
           throw ex;
        }
    }

    /**
     * Edge removal, dispatched on whether a topology name is given.
     */
    public static synchronized void removeEdge(String inMap, NUMBER edgeId) throws TopoDataException, InvalidTopoOperationException, SQLException, Exception {
        if (inMap == null)
            removeEdgeFromTopoMap(edgeId);
        else
            removeEdgeFromTopology(inMap, edgeId);
    }

    /**
     * The edge id must be positive; failures follow the same slot-release and hint pattern as the
     * other cached edits.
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
           checkORA14552Exception(sqlex) ;
           throw sqlex ;
        }
        catch (Exception ex) {
	   if (!(ex instanceof TopoEntityNotFoundException))
               ex.printStackTrace();
           setMapToReadOnly(tmap);
           throw ex;
        }
    }


    /**
     * Default form: outputs are discarded, and face ids are requested with "TRUE".
     */
    public static synchronized void changeEdgeCoords(String inMap, NUMBER edgeId, SdoGeometry geom) throws TopoDataException, InvalidTopoOperationException, SQLException, Exception {
        SdoNumberArray[] newEdgeIds = {null};
        SdoNumberArray[] faceIdsToUpdate = {null};
        changeEdgeCoords(inMap, edgeId, geom, newEdgeIds, faceIdsToUpdate, "TRUE");
    }

    /**
     * New coordinates come as a geometry; outputs are returned through slot 0 of each array.
     */
    public static synchronized void changeEdgeCoords(String inMap, NUMBER edgeId, SdoGeometry geom, SdoNumberArray[] newEdgeIds, SdoNumberArray[] faceIdsToUpdate, String getFaceIds) throws TopoDataException, InvalidTopoOperationException, SQLException, Exception {
        if (inMap == null)
            changeEdgeCoordsInTopoMap(edgeId, geom, newEdgeIds, faceIdsToUpdate, getFaceIds);
        else
            changeEdgeCoordsInTopology(inMap, edgeId, geom, newEdgeIds, faceIdsToUpdate, getFaceIds);
    }

    /**
     * The new path must pass getEdgeCoordsFromGeom, so it needs at least two points and the map's
     * SRID. The ids TopoMap.changeEdgeCoords collects come back through slot 0, as in moveEdge.
     */
    private static synchronized void changeEdgeCoordsInTopoMap(NUMBER edgeId, SdoGeometry geom,
                                                               SdoNumberArray[] newEdgeIds, SdoNumberArray[] faceIdsToUpdate,
                                                               String getFaceIds)  throws TopoDataException,
                                                               InvalidTopoOperationException, SQLException, Exception {
        String tmap = null;
        try {
            tmap = getUpdatableMap(); // check written permission

            checkEdgeIdParam(edgeId);

            TopoMap currentInternal = (TopoMap)topomaps.get(tmap);

            // Prepare edgeCoords
            Point2DD[] edgeCoord = getEdgeCoordsFromGeom(geom, currentInternal);

            // The flag is parsed after the geometry checks, so a bad geometry is reported before a
            // bad flag string.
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
           checkORA14552Exception(sqlex) ;
           throw sqlex ;
        }
        catch (Exception ex) {
	   if (!(ex instanceof TopoEntityNotFoundException))
               ex.printStackTrace();
           setMapToReadOnly(tmap);
           throw ex;
        }
    }

    /**
     * Adds a point feature and returns the node id that TopoMap.addPointGeometry gives back.
     */
    public static synchronized NUMBER addPointGeometry(String inMap, SdoGeometry geom) throws TopoDataException, InvalidTopoOperationException, SQLException, Exception {
        if (inMap == null)
            return addPointGeometryInTopoMap(geom);
        else
            return addPointGeometryInTopology(inMap, geom);
    }

    /**
     * The SdoGeometry is converted to a database STRUCT on oconn and loaded as a JGeometry, so
     * this class applies no gtype or SRID check on this path.
     */
    private static synchronized NUMBER addPointGeometryInTopoMap(SdoGeometry geom) throws TopoDataException, InvalidTopoOperationException, SQLException, Exception {
        String tmap = null;
        try {
            tmap = getUpdatableMap(); // check written permission
            TopoMap tmapData = (TopoMap)topomaps.get(tmap);
            int nodeId = tmapData.addPointGeometry(
                          JGeometry.load((STRUCT)geom.toDatum(oconn)));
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
           checkORA14552Exception(sqlex) ;
           throw sqlex ;
        }
        catch (Exception ex) {
	   if (!(ex instanceof TopoEntityNotFoundException) && !(ex instanceof InvalidTopoOperationException))
               ex.printStackTrace();
           setMapToReadOnly(tmap);
           throw ex;
        }
    }

    /**
     * Coordinate form of addPointGeometry.
     */
    public static synchronized NUMBER addPointGeometry(String inMap, SdoNumberArray geom) throws TopoDataException, InvalidTopoOperationException, SQLException, Exception {
        if (inMap == null)
            return addPointGeometryInTopoMap(geom);
        else
            return addPointGeometryInTopology(inMap, geom);
    }

    /**
     * The array must hold exactly two numbers, x then y, as get2DPointFromCoord requires.
     */
    private static synchronized NUMBER addPointGeometryInTopoMap(SdoNumberArray geom) throws TopoDataException, InvalidTopoOperationException, SQLException, Exception {
        String tmap = null;
        try {
            tmap = getUpdatableMap(); // check written permission
            TopoMap tmapData = (TopoMap)topomaps.get(tmap);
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
           checkORA14552Exception(sqlex) ;
           throw sqlex ;
        }
        catch (Exception ex) {
	   if (!(ex instanceof TopoEntityNotFoundException) && !(ex instanceof InvalidTopoOperationException))
               ex.printStackTrace();
           setMapToReadOnly(tmap);
           throw ex;
        }
    }

    /**
     * Returns the edge ids TopoMap.addLinearGeometry reports, as an SdoNumberArray in the order
     * received.
     */
    public static synchronized SdoNumberArray addLinearGeometry(String inMap, SdoGeometry geom) throws TopoDataException, InvalidTopoOperationException, SQLException, Exception {
        if (inMap == null)
            return addLinearGeometryInTopoMap(geom);
        else
            return addLinearGeometryInTopology(inMap, geom);
    }

    /**
     * As with points, the geometry reaches TopoMap as a JGeometry built from its STRUCT form on
     * oconn.
     */
    private static synchronized SdoNumberArray addLinearGeometryInTopoMap(SdoGeometry geom) throws TopoDataException, InvalidTopoOperationException, SQLException, Exception {
        String tmap = null;
        NUMBER[] edgeNIds = null;
        try {
            tmap = getUpdatableMap(); // check written permission
            TopoMap tmapData = (TopoMap)topomaps.get(tmap);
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
           checkORA14552Exception(sqlex) ;
           throw sqlex ;
        }
        catch (Exception ex) {
	   if (!(ex instanceof TopoEntityNotFoundException) && !(ex instanceof InvalidTopoOperationException))
               ex.printStackTrace();
           setMapToReadOnly(tmap);
           throw ex;
        }
        // Reached only when no handler threw, so edgeNIds holds one NUMBER per id returned.
        return new SdoNumberArray(edgeNIds);
    }

    public static synchronized SdoNumberArray addLinearGeometry(String inMap, SdoNumberArray geom) throws TopoDataException, InvalidTopoOperationException, SQLException, Exception {
        if (inMap == null)
            return addLinearGeometryInTopoMap(geom);
        else
            return addLinearGeometryInTopology(inMap, geom);
    }

    /**
     * Coordinates are paired by get2DCurveFromCoords, so [0,0,4,0,4,3] gives three points.
     */
    private static synchronized SdoNumberArray addLinearGeometryInTopoMap(SdoNumberArray geom) throws TopoDataException, InvalidTopoOperationException, SQLException, Exception {
        String tmap = null;
        NUMBER[] edgeNIds = null;
        try {
            tmap = getUpdatableMap(); // check written permission
            TopoMap tmapData = (TopoMap)topomaps.get(tmap);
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
           checkORA14552Exception(sqlex) ;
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

    /**
     * Returns the ids that TopoMap.addPolygonGeometry reports, in the order received.
     */
    public static synchronized SdoNumberArray addPolygonGeometry(String inMap, SdoGeometry geom) throws TopoDataException, InvalidTopoOperationException, SQLException, Exception {
        if (inMap == null)
            return addPolygonGeometryInTopoMap(geom);
        else
            return addPolygonGeometryInTopology(inMap, geom);
    }

    /**
     * Geometry form: the polygon reaches TopoMap as a JGeometry.
     */
    private static synchronized SdoNumberArray addPolygonGeometryInTopoMap(SdoGeometry geom) throws TopoDataException, InvalidTopoOperationException, SQLException, Exception {
        String tmap = null;
        NUMBER[] edgeNIds = null;
        try {
            tmap = getUpdatableMap(); // check written permission
            TopoMap tmapData = (TopoMap)topomaps.get(tmap);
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
           checkORA14552Exception(sqlex) ;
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

    /**
     * Coordinate form of addPolygonGeometry.
     */
    public static synchronized SdoNumberArray addPolygonGeometry(String inMap, SdoNumberArray geom) throws TopoDataException, InvalidTopoOperationException, SQLException, Exception {
        if (inMap == null)
            return addPolygonGeometryInTopoMap(geom);
        else
            return addPolygonGeometryInTopology(inMap, geom);
    }

    /**
     * The ring is a flat x,y list paired into points by get2DCurveFromCoords before TopoMap sees
     * it.
     */
    private static synchronized SdoNumberArray addPolygonGeometryInTopoMap(SdoNumberArray geom) throws TopoDataException, InvalidTopoOperationException, SQLException, Exception {
        String tmap = null;
        NUMBER[] edgeNIds = null;
        try {
            tmap = getUpdatableMap(); // check written permission
            TopoMap tmapData = (TopoMap)topomaps.get(tmap);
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
           checkORA14552Exception(sqlex) ;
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



    /**
     * Returns an edge's coordinates as a flat list; a topology name takes priority over a map
     * name.
     */
    public static synchronized SdoNumberArray getEdgeCoords(String inTopo, String inTopoMap, NUMBER edgeId)
    throws TopoDataException, Exception {
        if (inTopo == null && inTopoMap == null)
            throw new TopoDataException(MSG_NULL_TOPO_MAP_NAMES);

        if (inTopo == null)
            return getEdgeCoordsFromTopoMap(inTopoMap, edgeId);
        else
            return getEdgeCoordsFromTopology(inTopo, edgeId);
    }

    /**
     * An edge through (0,0), (3,4) and (6,0) comes back as [0,0,3,4,6,0], the flat layout that
     * moveEdge accepts.
     */
    private static synchronized SdoNumberArray getEdgeCoordsFromTopoMap(String inTopoMap, NUMBER edgeId)
             throws TopoDataException, Exception {

       Point2DD[] edgeCoord = null;
       NUMBER[] edgeNcoord = null;

       try {
         String tMap = checkMapParam(inTopoMap);
         checkEdgeIdParam(edgeId);
         TopoMap tmapData = (TopoMap)topomaps.get(tMap);

         // get edge coordinates as a flat x,y array
         edgeCoord = tmapData.getEdge(edgeId.intValue()).getCoords() ;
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
	  if (!(ex instanceof TopoEntityNotFoundException))
             ex.printStackTrace();
          throw ex;
       }
    }

    /**
     * Finds the face that contains a point given as a geometry.
     */
    public static synchronized NUMBER getContainingFace(String inTopo, String inTopoMap, SdoGeometry geom)
            throws TopoDataException, Exception {
        if (inTopo == null && inTopoMap == null)
            throw new TopoDataException(MSG_NULL_TOPO_MAP_NAMES);

        if (inTopo == null)
            return getContainingFaceFromTopoMap(inTopoMap, geom);
        else
            return getContainingFaceFromTopology(inTopo, geom);
    }

    /**
     * The point must pass the node-geometry checks, including the map's SRID; the face id comes
     * from TopoMap.getContainingFace.
     */
    private static synchronized NUMBER getContainingFaceFromTopoMap(String inTopoMap, SdoGeometry geom)
            throws TopoDataException, Exception {
        int faceId = 0;
        try {
            String tmap = checkMapParam(inTopoMap);
            TopoMap tmapData = (TopoMap)topomaps.get(tmap);

            Point2DD  nodeCoord = getNodeCoordFromGeom(geom, tmapData);
            faceId = tmapData.getContainingFace(nodeCoord);
        }
        catch(TopoDataException dex) { throw dex ; }
        catch (Exception ex) {
	   if (!(ex instanceof TopoEntityNotFoundException))
                ex.printStackTrace();
          checkORA14552Exception(ex) ;
          throw ex;
        }
        return new NUMBER(faceId);
    }

    /**
     * Coordinate form of the containing-face query.
     */
    public static synchronized NUMBER getContainingFace(String inTopo, String inTopoMap, NUMBER xCoord, NUMBER yCoord)
            throws TopoDataException, Exception {
        if (inTopo == null && inTopoMap == null)
            throw new TopoDataException(MSG_NULL_TOPO_MAP_NAMES);

        if (inTopo == null)
            return getContainingFaceFromTopoMap(inTopoMap, xCoord, yCoord);
        else
            return getContainingFaceFromTopology(inTopo, xCoord, yCoord);
    }

    /**
     * x and y are both required; no SRID check applies here.
     */
    private static synchronized NUMBER getContainingFaceFromTopoMap(String inTopoMap, NUMBER xCoord, NUMBER yCoord)
            throws TopoDataException, Exception {
        int faceId = 0;
        try {
            String tmap = checkMapParam(inTopoMap);
            TopoMap tmapData = (TopoMap)topomaps.get(tmap);

            Point2DD nodeCoord = getNodeCoordFromXY(xCoord, yCoord);
            faceId = tmapData.getContainingFace(nodeCoord);
        }
        catch(TopoDataException dex) { throw dex ; }
        catch (Exception ex) {
	  if (!(ex instanceof TopoEntityNotFoundException))
              ex.printStackTrace();
          checkORA14552Exception(ex) ;
          throw ex;
        }
        return new NUMBER(faceId);
    }

    /**
     * Returns the edge ids around a node.
     */
    public static synchronized SdoNumberArray getNodeStar(String inTopo, String inTopoMap, NUMBER nodeId)
            throws TopoDataException, Exception {
        if (inTopo == null && inTopoMap == null)
            throw new TopoDataException(MSG_NULL_TOPO_MAP_NAMES);

        if (inTopo == null)
            return getNodeStarFromTopoMap(inTopoMap,nodeId);
        else
            return getNodeStarFromTopology(inTopo,nodeId);

    }

    /**
     * The ids are copied in the order TopoMap.getNodeStar returns them; the test below prints them
     * for node 3.
     */
    private static synchronized SdoNumberArray getNodeStarFromTopoMap(String inTopoMap, NUMBER nodeId)
            throws TopoDataException, Exception {
        NUMBER[] nodeStar = null;
        try {
            String tName = checkMapParam(inTopoMap);
            checkNodeIdParam(nodeId);
            TopoMap tmapData = (TopoMap)topomaps.get(tName);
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
          checkORA14552Exception(ex) ;
          throw ex;
       }
       return new SdoNumberArray(nodeStar);
    }

    /**
     * Returns the face ids around a node.
     */
    public static synchronized SdoNumberArray getNodeFaceStar(String inTopo, String inTopoMap, NUMBER nodeId)
            throws TopoDataException, Exception {
        if (inTopo == null && inTopoMap == null)
            throw new TopoDataException(MSG_NULL_TOPO_MAP_NAMES);

        if (inTopo == null)
            return getNodeFaceStarFromTopoMap(inTopoMap,nodeId);
        else
            return getNodeFaceStarFromTopology(inTopo,nodeId);
    }

    /**
     * Same conversion as the node star, using TopoMap.getNodeFaceStar.
     */
    private static synchronized SdoNumberArray getNodeFaceStarFromTopoMap(String inTopoMap, NUMBER nodeId)
            throws TopoDataException, Exception {
        NUMBER[] nodeFaceStar = null;
        try {
            String tmap = checkMapParam(inTopoMap);
            checkNodeIdParam(nodeId);
            TopoMap tmapData = (TopoMap)topomaps.get(tmap);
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
          checkORA14552Exception(ex) ;
          throw ex;
       }
       return new SdoNumberArray(nodeFaceStar);
    }


  /**
   * Returns the origin and end node ID of an edge, either from the named
   * topomap or from the named topology.
   *
   */

  public synchronized static SdoNumberArray getEdgeNodes(String topoName, String mapName, NUMBER edgeId)
             throws TopoDataException, Exception {

    SdoNumberArray array = null; 

    // Unlike the TopoMap-side lookups, this check lets a null map name through when a topology
    // name is given.
    if ((topoName == null && mapName == null)) {  
        throw new 
           TopoDataException(MSG_NULL_TOPO_MAP_NAMES);  
    }            

    if (topoName == null) 
        array = getEdgeNodesFromTopoMap(mapName, edgeId);
    else 
        array = getEdgeNodesFromTopology(topoName, edgeId); 
    return array;
  }
 

  /**
   * The result holds the origin node first and the end node second.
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
          // The edge is fetched from the map once for each end node.
          node[0] = topo.getEdge(edgeId.intValue()).getOriginNode();
          node[1] = topo.getEdge(edgeId.intValue()).getEndNode();
          arr = new  NUMBER[2];
          arr[0] = new NUMBER(node[0]); 
          arr[1] = new NUMBER(node[1]); 
          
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
   * Returns the ID of the node nearest to the point taken from the input
   * geometry, either from the named topomap or from the named topology.
   *
   */

  public synchronized static NUMBER getNearestNode(String topoName, String mapName, 
        SdoGeometry geometry) throws TopoDataException, Exception {      
  
    // Nearest-node query with the point given as a geometry.
    NUMBER number = null;

    if ((topoName == null && mapName == null)) {  
        throw new 
           TopoDataException(MSG_NULL_TOPO_MAP_NAMES);  
    }            

    if (topoName == null) 
        number = getNearestNodeFromTopoMap(mapName, geometry);
    else 
        number = getNearestNodeFromTopology(topoName, geometry); 
    return  number;
  }


  /**
   * The point is checked as a node geometry, so one in another SRID fails before any search.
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
   * Coordinate form of the nearest-node query.
   */
  public synchronized static NUMBER getNearestNode(String topoName, String mapName, 
        NUMBER xnum, NUMBER ynum) throws TopoDataException, Exception {

    NUMBER number = null;

    if ((topoName == null && mapName == null)) {  
        throw new 
           TopoDataException(MSG_NULL_TOPO_MAP_NAMES);  
    }            

    if (topoName == null) 
        number = getNearestNodeFromTopoMap(mapName, xnum, ynum);
    else 
        number = getNearestNodeFromTopology(topoName, xnum, ynum); 
    return  number;

  }


  /**
   * x and y are both required; the map must exist but need not be updatable.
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
  
    // Nearest-edge query with the point given as a geometry.
    NUMBER number = null;

    if ((topoName == null && mapName == null)) {  
        throw new 
           TopoDataException(MSG_NULL_TOPO_MAP_NAMES);  
    }            

    if (topoName == null) 
        number = getNearestEdgeFromTopoMap(mapName, geometry);
    else 
        number = getNearestEdgeFromTopology(topoName, geometry); 
    return  number;

  }


  /**
   * The geometry is validated exactly as for a node position.
   */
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
   * Coordinate form of the nearest-edge query.
   */
  public synchronized static NUMBER getNearestEdge(String topoName, String mapName, 
        NUMBER xnum, NUMBER ynum) throws TopoDataException, Exception {

    NUMBER number = null;

    if ((topoName == null && mapName == null)) {  
        throw new 
           TopoDataException(MSG_NULL_TOPO_MAP_NAMES);  
    }            

    if (topoName == null) 
        number = getNearestEdgeFromTopoMap(mapName, xnum, ynum);
    else 
        number = getNearestEdgeFromTopology(topoName, xnum, ynum); 
    return  number;
  }



  /**
   * Both coordinates are required; the edge id comes from TopoMap.getNearestEdge.
   */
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
          
        // Validation level 1 is the default.
        return validateTopoMap(mapName, new NUMBER(1));

  }
  
  
  /**
   * Validates the cached data at level 0 or 1 and reports "TRUE" or "FALSE". The map need not be
   * updatable, and a TopoValidationException is rethrown without a stack trace.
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

       // Each modification getter reads from the map getUpdatableMap picks, so it fails when no
       // map is editable; lists are returned before updateTopoMap or commitTopoMap.
       return getModificationList(NODE_CHANGES); 
  }

  
  /**
   * Returns the IDs of the edges changed in the updatable topomap.
   *
   */
  
  public synchronized static SdoNumberArray getEdgeChanges() throws
        TopoDataException, Exception {

         return getModificationList(EDGE_CHANGES);
  }
  

  /**
   * Returns the IDs of the faces changed in the updatable topomap.
   *
   */

  public synchronized static SdoNumberArray getFaceChanges() throws
        TopoDataException, Exception {

          return getModificationList(FACE_CHANGES); 
  }


  /**
   * Returns the IDs of the nodes added to the updatable topomap.
   *
   */
  
  public synchronized static SdoNumberArray getNodeAdditions() throws
        TopoDataException, Exception {

       return getModificationList(NODE_ADDITIONS);
  }


  /**
   * Returns the IDs of the edges added to the updatable topomap.
   *
   */
  
  public synchronized static SdoNumberArray getEdgeAdditions() throws
        TopoDataException, Exception {

           return getModificationList(EDGE_ADDITIONS);
  }

  /**
   * Returns the IDs of the faces added to the updatable topomap.
   * 
   */

  public synchronized static SdoNumberArray getFaceAdditions() throws
        TopoDataException, Exception {

            return getModificationList(FACE_ADDITIONS); 
  }


  /**
   * Returns the IDs of the nodes deleted from the updatable topomap.
   *
   */
 
  public synchronized static SdoNumberArray getNodeDeletions() throws
        TopoDataException, Exception {

          return getModificationList(NODE_DELETIONS);
  }

  
  /**
   * Returns the IDs of the edges deleted from the updatable topomap.
   * 
   */
 
  public synchronized static SdoNumberArray getEdgeDeletions() throws
        TopoDataException, Exception {

           return getModificationList(EDGE_DELETIONS);
  }


  /**
   * Returns the IDs of the faces deleted from the updatable topomap.
   *
   */

  public synchronized static SdoNumberArray getFaceDeletions() throws
        TopoDataException, Exception {

           return getModificationList(FACE_DELETIONS);
  }

  
  
  /**
   * Selects one of the nine TopoMap lists by code and converts each element to a NUMBER, keeping
   * the order; an empty list yields an empty SdoNumberArray.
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
        
          case NODE_CHANGES:  modifications = topo.getNodeChanges();
                   break;
          case EDGE_CHANGES:  modifications = topo.getEdgeChanges();
                   break;    
          case FACE_CHANGES:  modifications = topo.getFaceChanges();
                   break;    
          case NODE_ADDITIONS:  modifications = topo.getNodeAdditions();
                   break;    
          case EDGE_ADDITIONS:  modifications = topo.getEdgeAdditions();
                   break;    
          case FACE_ADDITIONS:  modifications = topo.getFaceAdditions();    
                   break;
          case NODE_DELETIONS:  modifications = topo.getNodeDeletions();    
                   break; 
          case EDGE_DELETIONS:  modifications = topo.getEdgeDeletions();    
                   break; 
          case FACE_DELETIONS:  modifications = topo.getFaceDeletions();    
                   break; 
          // Reached only for a code that is not one of the nine list codes; the public getters pass only those.
          default: throw new TopoDataException("Internal error: Invalid code get element modification");
             }   
           
            // The array is sized from the list just fetched, so its length always matches the
            // number of modifications.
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
   * Returns {xmin, ymin, xmax, ymax}, seeded from the first point: (0,0), (3,4) and (-1,2) give
   * {-1,0,3,4}. At least one point is needed, since coords[0] is read before the loop.
   */
  private  static double[] computeMBRFromCoords(Point2DD[] coords) {
     
            double x1 = 0.0D;
            double y1 = 0.0D;
            double xmin = 0.0D;
            double xmax = 0.0D;
            double ymin = 0.0D;
            double ymax = 0.0D;
            int len = coords.length;   
            xmin = xmax = coords[0].getX();
            ymin = ymax = coords[0].getY();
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
   * Same box from a geometry's flat ordinates taken as x,y pairs, so [2,5,7,1] gives {2,1,7,5}. A
   * geometry without ordinates throws MSG_INVALID_2D_GEOM, so a point held only in SDO_POINT
   * cannot be bounded this way.
   */
  private static double[] computeMBRFromOrdinates(SdoGeometry geom, TopoMap topoMap) 
                               throws TopoDataException, SQLException {

            SdoOrdinateArray ots;
            NUMBER[] ordinates;
            ots = geom.getSdoOrdinates();
            if(ots == null) 
                  throw new TopoDataException(MSG_INVALID_2D_GEOM);  
             
            ordinates = ots.getArray(); 
            double x1 = 0.0D;
            double y1 = 0.0D;
            double xmin = 0.0D;
            double xmax = 0.0D;
            double ymin = 0.0D;
            double ymax = 0.0D;
            int len = ordinates.length;   
            xmin = xmax = ordinates[0].doubleValue();
            ymin = ymax = ordinates[1].doubleValue();
            // The loop starts at pair 1 because pair 0 seeded the box; len / 2 drops any trailing
            // odd ordinate.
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

    // Pattern shared by the direct topology writers: validate, refuse while any cached map holds
    // an update window, set a savepoint, build a temporary map, load an updatable window around
    // the change, edit, commitDB, then clear and close the map.
    TopoMap topo = null;
    String tmpName = null; 
    int edgeId = 0;
    
    try {           
          tmpName = checkTopoParam(topoName);
          // Passing "" never matches a map name, so this succeeds only when no TopoMap holds an
          // update window.
          checkSingleUpdatable("");
          checkNodeIdParam(startNode);
          checkNodeIdParam(endNode);
          
          setSavepoint(); 
               
          /* Create a new topomap using topology name. */
          topo = createMap(tmpName, HASH_EDGES_WIN, HASH_NODES_WIN, HASH_FACES_WIN);
              
          /* Get edge coordinates. */    
          Point2DD[] edgeCoords = getEdgeCoordsFromGeom(geom, topo);
              
          /* Load the map at minx, miny, maxx, maxy */
          double[] mbr = computeMBRFromCoords(edgeCoords);
          // The window is the new edge's bounding box: the first ring in the test below, through
          // (8,30), (16,30), (16,38) and (3,38), gives (3,30)-(16,38).
          topo.loadWindow(mbr[0], mbr[1], mbr[2], mbr[3], true);
          
          edgeId =  topo.addEdge(startNode.intValue(), endNode.intValue(), edgeCoords);
          // After commitDB the edit is committed on the shared connection, and the savepoint set
          // above no longer marks undoable work.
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

            // Cleanup errors are swallowed so they cannot hide the exception being handled.
            if (topo != null) {
               try {
                     topo.clearCache();
                     topo.closeStmt();
               } catch (Exception excep) {}
               topo = null;
            }
            
            // Rolls back to osavepoint, which this call set before creating the map; the savepoint
            // is not cleared afterwards.
            if ((oconn != null) && (osavepoint != null))
                    try {
                          oconn.oracleRollback(osavepoint);
                          System.out.println(MSG_RB_SAVEPOINT);
                    } catch (SQLException SE) {}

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
 
    // The window is the parent edge's bounding box, stretched to include the new node's coordinate
    // when one is given, so both the edge and the point are in the updatable cache.
    TopoMap topo = null;

    String tmpName = null; 
    Point2DD nodeCoord = null;
    int nodeId = 0;

    
    try {              
         
          tmpName = checkTopoParam(topoName);          
          checkSingleUpdatable("");          
          checkEdgeIdParam(edgeId);         
          setSavepoint();
          
          // Create a new topomap
          topo = createMap(tmpName, HASH_EDGES_WIN, HASH_NODES_WIN, HASH_FACES_WIN);

          // Get input node coordinate
          boolean generateGeometry = checkBoolStringParam(genGeom);   
          // Coordinates are read only when the flag is true; otherwise nodeCoord stays null and
          // the window is just the edge's box.
          if (generateGeometry)
            nodeCoord = getNodeCoordFromGeom(geom, topo);
                          
          // Load the topomap for the window of the parent edge    
          double[] mbr = computeMBRFromCoords(topo.loadEdge(edgeId.intValue()).getCoords());
          
          // Example: a parent edge from (0,0) to (10,0) gives {0,0,10,0}, and a node at (5,2)
          // raises ymax to give {0,0,10,2}.
          if (nodeCoord != null) {
             double px = nodeCoord.getX();
             double py = nodeCoord.getY();
             
             if (px < mbr[0]) mbr[0] = px;
             if (py < mbr[1]) mbr[1] = py;
             if (px > mbr[2]) mbr[2] = px;
             if (py > mbr[3]) mbr[3] = py;  
           } 
           // The edge was fetched with loadEdge before any window existed, which is how its extent
           // is known before the updatable load.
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
                          System.out.println(MSG_RB_SAVEPOINT);
                    } catch (SQLException SE) {}

            checkORA14552Exception(ex);
            throw ex;
    }
    return new NUMBER(nodeId);
  }
    
   /**
    * Same flow as the geometry form, with the optional node position given as x and y.
    */
   private synchronized static NUMBER addNodeToTopology(String topoName, 
       NUMBER edgeId, NUMBER x, NUMBER y, int ref, String genGeom) throws 
       TopoDataException, Exception {

    TopoMap topo = null;

    String tmpName = null; 
    Point2DD nodeCoord = null;
    int nodeId = 0;
    
    try {              
    
          tmpName = checkTopoParam(topoName);
          checkSingleUpdatable("");          
          checkEdgeIdParam(edgeId);
          setSavepoint(); 
          
          // Create a new topomap
          topo = createMap(tmpName, HASH_EDGES_WIN, HASH_NODES_WIN, HASH_FACES_WIN);

          // Get input node coordinate
          boolean generateGeometry = checkBoolStringParam(genGeom);
          if (generateGeometry)
             nodeCoord = getNodeCoordFromXY(x, y);
                          
          // Load the topomap for the window of the parent edge    
          double[] mbr = computeMBRFromCoords(topo.loadEdge(edgeId.intValue()).getCoords());
          
          // Widening works as in the geometry form; a coordinate already inside the edge's box
          // leaves it unchanged.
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
                          System.out.println(MSG_RB_SAVEPOINT);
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
    
    // Adds an isolated node inside the given face and commits. The loaded window is the single
    // point (x,y)-(x,y).
    TopoMap topo = null;
    String tmpName = null; 
    int  nodeId = 0;
    int faceid = 0;
    
    try {           
          tmpName = checkTopoParam(topoName);
          checkSingleUpdatable("");
          // The face id is checked before the savepoint, so a bad id throws before any database
          // work.
          faceid = checkFaceIdParam(faceId);
          setSavepoint();   
            
          /* Create a new topomap using topology name. */
          topo = createMap(tmpName, HASH_EDGES_WIN, HASH_NODES_WIN, HASH_FACES_WIN);
              
          /* Get node coordinates. */        
          Point2DD nodeCoord = getNodeCoordFromGeom(geom, topo);
        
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
            
            // This overload rolls back without printing MSG_RB_SAVEPOINT.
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
    * Isolated node without a face id, read from a geometry that must match the topology's SRID.
    */
   private synchronized static NUMBER addIsolatedNodeToTopology(String topoName,
              SdoGeometry geom) throws TopoDataException, Exception {

    TopoMap topo = null;
    String tmpName = null; 
    int  nodeId = 0;
    
    try {           
          tmpName = checkTopoParam(topoName);
          checkSingleUpdatable("");
          setSavepoint();   
            
          /* Create a new topomap using topology name. */
          topo = createMap(tmpName, HASH_EDGES_WIN, HASH_NODES_WIN, HASH_FACES_WIN);
              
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
    * Coordinate form with a face id. The face id is checked after the savepoint is set and the
    * temporary map is created.
    */
   private synchronized static NUMBER addIsolatedNodeToTopology(String topoName,
            NUMBER faceId, NUMBER x, NUMBER y) throws TopoDataException, Exception {

    TopoMap topo = null;
    String tmpName = null; 
    int  nodeId = 0;
    int faceid = 0;
    
    try {           
          tmpName = checkTopoParam(topoName);
          checkSingleUpdatable("");
          setSavepoint(); 
           
          /* Create a new topomap using topology name. */
          topo = createMap(tmpName, HASH_EDGES_WIN, HASH_NODES_WIN, HASH_FACES_WIN);
              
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
                     System.out.println(MSG_RB_SAVEPOINT);
                 } catch (SQLException SE) {}

            checkORA14552Exception(ex);
            throw ex;
    }
    return new NUMBER(nodeId);
   }


	/**
	 * Coordinates only, with no face id; the point window is loaded updatable, and the node id is
	 * returned from inside the try after cleanup.
	 */
	private static synchronized NUMBER addIsolatedNodeToTopology(
					String topoName, NUMBER x, NUMBER y)
						throws TopoDataException, Exception {
	   TopoMap map = null;
	   try {
		String topo = checkTopoParam(topoName);
		checkSingleUpdatable("");
		setSavepoint();
		map = createMap(topo, HASH_EDGES_WIN, HASH_NODES_WIN, HASH_FACES_WIN);
		Point2DD pt = getNodeCoordFromXY(x, y);
		// A point window: loadWindow gets the same corner twice.
		map.loadWindow(pt.x, pt.y, pt.x, pt.y, true);
		int nid = map.addIsolatedNode(pt);
		map.commitDB();
		map.clearCache();
		map.closeStmt();
		map = null;
		return new NUMBER(nid);
	   } catch (TopoDataException topo1) {
		throw topo1;
	   } catch (Exception e) {
		if (!(e instanceof TopoEntityNotFoundException)
		&& !(e instanceof InvalidTopoOperationException)) {
			e.printStackTrace();
		}
		if (map != null) {
			try {
				map.clearCache();
				map.closeStmt();
			} catch (Exception e1) {
			} map = null;
		}
		if (oconn != null && osavepoint != null) {
			try {
				oconn.oracleRollback(osavepoint);
				System.out.println(MSG_RB_SAVEPOINT);
			} catch (SQLException e2) {
			}
		}
		checkORA14552Exception(e);
		throw e;
	   }
	}

	/**
	 * Read-only lookup: no savepoint or update-slot check. Only loadNode is used, and the cleanup
	 * calls only closeStmt.
	 */
	private static synchronized SdoGeometry getNodeCoordFromTopology(
					String topoName, NUMBER id)
						throws TopoDataException, Exception {
	   TopoMap map = null;
	   try {
		String topo = checkTopoParam(topoName);
		checkNodeIdParam(id);
		map = createMap(topo, HASH_EDGES_WIN, HASH_NODES_WIN, HASH_FACES_WIN);
		Point2DD pt = map.loadNode(id.intValue()).getCoord();
		// Built the same way as getNodeCoordFromTopoMap's result, with the temporary map's SRID.
		SdoGeometry sdopt = new SdoGeometry(
			new NUMBER(2001),
			new NUMBER(map.getSrid()),
			new SdoPointType(
				new NUMBER(pt.getX()), new NUMBER(pt.getY()), null),
			null, null);
		map.closeStmt();
		map = null;
		return sdopt;
	   } catch (TopoDataException topo1) {
		throw topo1;
	   } catch (Exception e) {
		if (!(e instanceof TopoEntityNotFoundException)) {
			e.printStackTrace();
		}
		if (map != null) {
			try {
				map.closeStmt();
			} catch (Exception e1) {
			} map = null;
		}
		checkORA14552Exception(e);
		throw e;
	   }
	}

	/**
	 * Moves an isolated node to a point geometry checked against the topology's SRID. An updatable
	 * window that spans both positions is loaded before TopoMap.moveIsolatedNode runs.
	 */
	private static synchronized void moveIsolatedNodeInTopology(
					String topoName, NUMBER id, SdoGeometry geom)
						throws TopoDataException, Exception {
	   TopoMap map = null;
	   try {
		String topo = checkTopoParam(topoName);
		checkSingleUpdatable("");
		checkNodeIdParam(id);
		setSavepoint();
		map = createMap(topo, HASH_EDGES_WIN, HASH_NODES_WIN, HASH_FACES_WIN);
		Point2DD pt = getNodeCoordFromGeom(geom, map);
		// The window covers the old and the new position of the node.
		double xmin = pt.x, ymin = pt.y;
		double xmax = pt.x, ymax = pt.y;
		// Example: new point (5,1) and current position (2,3) widen the window to (2,1)-(5,3).
		Point2DD coord = map.loadNode(id.intValue()).getCoord();
		double x = coord.x, y = coord.y;
		if (x > xmax) xmax = x;
		if (x < xmin) xmin = x;
		if (y > ymax) ymax = y;
		if (y < ymin) ymin = y;
		map.loadWindow(xmin, ymin, xmax, ymax, true);
		map.moveIsolatedNode(id.intValue(), pt);
		map.commitDB();
		map.clearCache();
		map.closeStmt();
		map = null;
	   } catch (TopoDataException topo1) {
		throw topo1;
	   } catch (Exception e) {
		if (!(e instanceof TopoEntityNotFoundException)
		&& !(e instanceof InvalidTopoOperationException)) {
			e.printStackTrace();
		}
		if (map != null) {
			try {
				map.clearCache();
				map.closeStmt();
			} catch (Exception e1) {
			} map = null;
		}
		if (oconn != null && osavepoint != null) {
			try {
				oconn.oracleRollback(osavepoint);
				System.out.println(MSG_RB_SAVEPOINT);
			} catch (SQLException e2) {
			}
		}
		checkORA14552Exception(e);
		throw e;
	   }
	}

	/**
	 * Coordinate form of the direct isolated-node move.
	 */
	private static synchronized void moveIsolatedNodeInTopology(
					String topoName, NUMBER id, NUMBER x, NUMBER y) 
						throws TopoDataException, Exception {
	   TopoMap map = null;
	   try {
		String topo = checkTopoParam(topoName);
		checkSingleUpdatable("");
		checkNodeIdParam(id);
		setSavepoint();
		map = createMap(topo, HASH_EDGES_WIN, HASH_NODES_WIN, HASH_FACES_WIN);
		Point2DD pt = getNodeCoordFromXY(x, y);
		// As in the SdoGeometry overload, the window covers the old and the new node position.
		double xmin = pt.x, ymin = pt.y;
		double xmax = pt.x, ymax = pt.y;
		// loadNode reads the current position before any window exists.
		Point2DD coord = map.loadNode(id.intValue()).getCoord();
		double nx = coord.x;
		double ny = coord.y;
		if (nx > xmax) xmax = nx;
		if (nx < xmin) xmin = nx;
		if (ny > ymax) ymax = ny;
		if (ny < ymin) ymin = ny;
		map.loadWindow(xmin, ymin, xmax, ymax, true);
		map.moveIsolatedNode(id.intValue(), pt);
		map.commitDB();
		map.clearCache();
		map.closeStmt();
		map = null;
	   } catch (TopoDataException topo1) {
		throw topo1;
	   } catch (Exception e) {
		if (!(e instanceof TopoEntityNotFoundException) 
		&& !(e instanceof InvalidTopoOperationException)) {
			e.printStackTrace();
		}
		if (map != null) {
			try {
				map.clearCache();
				map.closeStmt();
			} catch (Exception e1) {
			} map = null;
		}
		if (oconn != null && osavepoint != null) {
			try {
				oconn.oracleRollback(osavepoint);
				System.out.println(MSG_RB_SAVEPOINT);
			} catch (SQLException e2) {
			}
		}
		checkORA14552Exception(e);
		throw e;
	   }
	}

	/**
	 * Loads in two passes. A read-only window over the new edge coordinates and the node's current
	 * position finds the faces around the node. The cache is then cleared, and the window is
	 * widened to those faces' boxes and reloaded updatable for the move. The savepoint is set
	 * between the passes, just before the updatable load.
	 */
	private static synchronized void moveNodeInTopology(String topoName,
						NUMBER id, SdoEdgeArray edgeCoords,
						SdoNumberArray[] edgeIds,
						SdoNumberArray[] startNodeIds, String isStartNode)
							throws TopoDataException, Exception {
	   TopoMap map = null;
	   try {
		String topo = checkTopoParam(topoName);
		checkSingleUpdatable("");
		checkNodeIdParam(id);
		boolean isStart = checkBoolStringParam(isStartNode);
		double xmin, ymin, xmax, ymax;
		// All edges are validated before any conversion, so the unchecked getElement calls below
		// only see well-formed lists.
		int numEdges = checkEdgesCoordsParam(edgeCoords);
		Point2DD[][] points = new Point2DD[numEdges][];			
		SdoNumberArray part;
		ArrayList edgeList = new ArrayList();
		ArrayList startNodeList = new ArrayList();
		double xx, yy;
		// The box is seeded from the first point of the first edge, so every later point can only
		// widen it.
		part = edgeCoords.getElement(0);
		xmin = xmax = part.getElement(0).doubleValue();
		ymin = ymax = part.getElement(1).doubleValue();
		for (int e = 0; e < numEdges; ++e) {
			part = edgeCoords.getElement(e);
			int parts = part.length()/2;
			points[e] = new Point2DD[parts];
			// t is recomputed after i is incremented, so it always equals 2*i: for three points t
			// takes 0, 2 and 4.
			for (int i=0, t=0; i<parts; ++i, t=i*2) {
				xx = part.getElement(t).doubleValue();
				yy = part.getElement(t+1).doubleValue();
				if (xx > xmax) {
					xmax = xx;
				}
				if (xx < xmin) {
					xmin = xx;
				}
				if (yy > ymax) {
					ymax = yy;
				}
				if (yy < ymin) {
					ymin = yy;
				}
				points[e][i] = new Point2DD(xx, yy);
			}
		}
		map = createMap(topo, HASH_EDGES_WIN, HASH_NODES_WIN, HASH_FACES_WIN);
		// The node's current position joins the box, so the first window covers where the node is
		// and where its edges will go.
		Point2DD pt = map.loadNode(id.intValue()).getCoord();
		double xx1 = pt.x, yy1 = pt.y;
		if (xx1 < xmin) xmin = xx1;
		if (yy1 < ymin) ymin = yy1;
		if (xx1 > xmax) xmax = xx1;
		if (yy1 > ymax) ymax = yy1;
		// load the current window
		map.loadWindow(xmin, ymin, xmax, ymax, false);
		// getNodeFaceStar uses the read-only window loaded above to find the faces around the
		// node.
		int faces[] = map.getNodeFaceStar(id.intValue());
		Point2DD mbr[] = new Point2DD[2];
		double xx2 = xmin, yy2 = ymin;
		double xx3 = xmax, yy3 = ymax;
		// widen the window to the MBRs of the faces around the node
		for (int i=0; i<faces.length; i++) {
			// Face -1, inserted by the test setup as the universal face, is skipped when widening.
			if (faces[i] != -1) {
				// Each face box, read as [lower-left, upper-right], can only enlarge the window:
				// window (2,2)-(6,6) and face box (0,3)-(5,9) give (0,2)-(6,9).
				mbr = map.getFace(faces[i]).getMbr();
				if (mbr[0].x < xx2) xx2 = mbr[0].x;
				if (mbr[0].y < yy2) yy2 = mbr[0].y;
				if (mbr[1].x > xx3) xx3 = mbr[1].x;
				if (mbr[1].y > yy3) yy3 = mbr[1].y;
			}
		}
		// Clearing drops the read-only cache, so the updatable load below starts empty.
		map.clearCache();
		setSavepoint();
		map.loadWindow(xx2, yy2, xx3, yy3, true);
		map.moveNode(id.intValue(), points, edgeList, startNodeList, isStart);
		NUMBER[] newEdgeIds = new NUMBER[edgeList.size()];
		for (int i=0; i<newEdgeIds.length; i++) {
			newEdgeIds[i] = new NUMBER(((Integer)edgeList.get(i)).intValue());
		}
		// edgeIds and startNodeIds are output parameters. Only slot 0 is written, and moveNode fills
		// edgeList and startNodeList with Integer ids.
		edgeIds[0] = new SdoNumberArray(newEdgeIds);
		NUMBER[] newStartNodeIds = new NUMBER[startNodeList.size()];
		for (int i=0; i<newStartNodeIds.length; i++) {
			newStartNodeIds[i] = new NUMBER(((Integer)startNodeList.get(i)).intValue());
		}
		startNodeIds[0] = new SdoNumberArray(newStartNodeIds);
		// The output slots are filled before commitDB, so if the commit fails they stay set while
		// the data is rolled back.
		map.commitDB();
		map.clearCache();
		map.closeStmt();
		map = null;
	   } catch (TopoDataException topo1) {
		throw topo1;
	   } catch (Exception e) {
		if (!(e instanceof TopoEntityNotFoundException)
		&& !(e instanceof InvalidTopoOperationException)) {
			e.printStackTrace();
		}
		if (map != null) {
			try {
				map.clearCache();
				map.closeStmt();
			} catch (Exception e1) {
			} map = null;
		}
		if (oconn != null && osavepoint != null) {
			try {
				oconn.oracleRollback(osavepoint);
				System.out.println(MSG_RB_SAVEPOINT);
			} catch (SQLException e2) {
			}
		}
		checkORA14552Exception(e);
		throw e;
	   }
	}

	/**
	 * Loads only the node's point as the updatable window before TopoMap.removeNode; the savepoint
	 * covers both the removal and its commit.
	 */
	private static synchronized void removeNodeFromTopology(
					String topoName, NUMBER id)
						throws TopoDataException, Exception {
	   TopoMap map = null;
	   try {
		String topo = checkTopoParam(topoName);
		checkSingleUpdatable("");
		checkNodeIdParam(id);
		setSavepoint();
		map = createMap(topo, HASH_EDGES_WIN, HASH_NODES_WIN, HASH_FACES_WIN);
		Point2DD pt = map.loadNode(id.intValue()).getCoord();
		map.loadWindow(pt.x, pt.y, pt.x, pt.y, true);
		map.removeNode(id.intValue());
		map.commitDB();
		map.clearCache();
		map.closeStmt();
		map = null;
	  } catch (TopoDataException topo1) {
		throw topo1;
	  } catch (Exception e) {
	   	if (!(e instanceof TopoEntityNotFoundException) 
	   	&& !(e instanceof InvalidTopoOperationException)) {
			e.printStackTrace();
		}
		if (map != null) {
			try {
				map.clearCache();
				map.closeStmt();
			} catch (Exception e1) {
			} map = null;
		}
		if (oconn != null && osavepoint != null) {
			try {
				oconn.oracleRollback(osavepoint);
				System.out.println(MSG_RB_SAVEPOINT);
			} catch (SQLException e2) {
			}
		}
		throw e;
	   }
	}

	/**
	 * The window covers the new edge path and the start node's current position; the savepoint is
	 * taken before the temporary map is created.
	 */
	private static synchronized void moveEdgeInTopology(String topoName,
			NUMBER id, NUMBER sid, NUMBER eid,
			SdoNumberArray edgeCoords, SdoNumberArray[] newEdgeIds,
			SdoNumberArray[] faceIdsToUpdate, String getFaceIds)
				throws TopoDataException, Exception {
	   TopoMap map = null;
	   try {
		String topo = checkTopoParam(topoName);
		checkSingleUpdatable("");
		checkEdgeIdParam(id);
		checkNodeIdParam(sid);
		checkNodeIdParam(eid);
		boolean getFaceIdParam = checkBoolStringParam(getFaceIds);
		double xmin, ymin, xmax, ymax;
		int length = checkEdgeCoordsParam(edgeCoords);	
		Point2DD[] edge = new Point2DD[length];			
		ArrayList newEdgeIdList = new ArrayList();
		ArrayList faceIdList = new ArrayList();
		double xx, yy;
		// The box is seeded from the first pair, and the loop below revisits that pair harmlessly.
		xmin = xmax = edgeCoords.getElement(0).doubleValue();
		ymin = ymax = edgeCoords.getElement(1).doubleValue();
		// As in moveNodeInTopology, t equals 2*i on every pass.
		for (int i=0, t=0; i<length; ++i, t=i*2) {
			xx = edgeCoords.getElement(t).doubleValue();
			yy = edgeCoords.getElement(t+1).doubleValue();
			if (xx > xmax) {
				xmax = xx;
			}
			if (xx < xmin) {
				xmin = xx;
			}
			if (yy > ymax) {
				ymax = yy;
			}
			if (yy < ymin) {
				ymin = yy;
			}
			edge[i] = new Point2DD(xx, yy);
		}
		setSavepoint();
		map = createMap(topo, HASH_EDGES_WIN, HASH_NODES_WIN, HASH_FACES_WIN);
		// Only the start node's position is added; the end node id is passed to moveEdge but does
		// not size the window.
		Point2DD pt = map.loadNode(sid.intValue()).getCoord();
		xx = pt.getX();
		yy = pt.getY();
		if (xx > xmax) {
			xmax = xx;
		}
		if (xx < xmin) {
			xmin = xx;
		}
		if (yy > ymax) {
			ymax = yy;
		}
		if (yy < ymin) {
			ymin = yy;
		}
		// load the current window
		map.loadWindow(xmin, ymin, xmax, ymax, true);
		map.moveEdge(id.intValue(), sid.intValue(), eid.intValue(),
				edge, newEdgeIdList, faceIdList, getFaceIdParam);
		NUMBER[] aNewEdgeIds = new NUMBER[newEdgeIdList.size()];
		for (int i=0; i<aNewEdgeIds.length; i++) {
			aNewEdgeIds[i] = new NUMBER(((Integer)newEdgeIdList.get(i)).intValue());
		}
		newEdgeIds[0] = new SdoNumberArray(aNewEdgeIds);
		NUMBER[] aFaceIdsToUpdate = new NUMBER[faceIdList.size()];
		for (int i=0; i<aFaceIdsToUpdate.length; i++) {
			aFaceIdsToUpdate[i] = new NUMBER(((Integer)faceIdList.get(i)).intValue());
		}
		faceIdsToUpdate[0] = new SdoNumberArray(aFaceIdsToUpdate);
		map.commitDB();
		map.clearCache();
		map.closeStmt();
		map = null;
	  } catch (TopoDataException topo1) {
		throw topo1;
	  } catch (Exception e) {
	  	if (!(e instanceof TopoEntityNotFoundException) 
	  	&& !(e instanceof InvalidTopoOperationException)) {
			e.printStackTrace();
		}
		if (map != null) {
			try {
				map.clearCache();
				map.closeStmt();
			} catch (Exception e1) {
			} map = null;
		}
		if (oconn != null && osavepoint != null) {
			try {
				oconn.oracleRollback(osavepoint);
				System.out.println(MSG_RB_SAVEPOINT);
			} catch (SQLException e2) {
			}
		}
		checkORA14552Exception(e);
		throw e;
	   }
	}

	/**
	 * The window is the bounding box of the edge as stored, read with loadEdge before loading.
	 */
	private static synchronized void removeEdgeFromTopology(
					String topoName, NUMBER id)
						throws TopoDataException, Exception {
	   TopoMap map = null;
	   try {
		String topo = checkTopoParam(topoName);
		
		checkSingleUpdatable("");
		
		checkEdgeIdParam(id);
		setSavepoint();
		map = createMap(topo, HASH_EDGES_WIN, HASH_NODES_WIN, HASH_FACES_WIN);
		Point2DD[] edge_coords = map.loadEdge(id.intValue()).getCoords();
		double[] mbr = computeMBRFromCoords(edge_coords);
		map.loadWindow(mbr[0], mbr[1], mbr[2], mbr[3], true);
		map.removeEdge(id.intValue());
		map.commitDB();
		map.clearCache();
		map.closeStmt();
		map = null;
	   } catch (TopoDataException topo1) {
		throw topo1;
	   } catch (Exception e) {
		if (!(e instanceof TopoEntityNotFoundException) 
		&& !(e instanceof InvalidTopoOperationException)) {
			e.printStackTrace();
		}
		if (map != null) {
			try {
				map.clearCache();
				map.closeStmt();
			} catch (Exception e1) {
			} map = null;
		}
		if (oconn != null && osavepoint != null) {
			try {
				oconn.oracleRollback(osavepoint);
				System.out.println(MSG_RB_SAVEPOINT);
			} catch (SQLException e2) {
			}
		}
		throw e;
	   }
	}

	/**
	 * The point is first read with getNodeCoordFromGeom, which applies the gtype and SRID checks
	 * and gives the single-point window. The same geometry is then converted to JGeometry for
	 * TopoMap.addPointGeometry.
	 */
	private static synchronized NUMBER addPointGeometryInTopology(
					String topoName, SdoGeometry geom)
						throws TopoDataException, Exception {
	   TopoMap map = null;
	   try {
		String topo = checkTopoParam(topoName);
		checkSingleUpdatable("");
		setSavepoint();
		map = createMap(topo, HASH_EDGES_WIN, HASH_NODES_WIN, HASH_FACES_WIN);
		Point2DD pt = getNodeCoordFromGeom(geom, map);
		map.loadWindow(pt.x, pt.y, pt.x, pt.y, true);
		JGeometry geometry = JGeometry.load((STRUCT)geom.toDatum(oconn));
		int nid = map.addPointGeometry(geometry);
		map.commitDB();
		map.clearCache();
		map.closeStmt();
		map = null;
		return new NUMBER(nid);
	   } catch (TopoDataException topo1) {
		throw topo1;
	   } catch (Exception e) {
	   	if (!(e instanceof TopoEntityNotFoundException) 
	   	&& !(e instanceof InvalidTopoOperationException)) {
			e.printStackTrace();
		}
		if (map != null) {
			try {
				map.clearCache();
				map.closeStmt();
			} catch (Exception e1) {
		} map = null;
	   } 
	   if (oconn != null && osavepoint != null) {
		try {
			oconn.oracleRollback(osavepoint);
			System.out.println(MSG_RB_SAVEPOINT);
		} catch (SQLException e2) {
		}
	   }
		throw e;
	   }
	}

	/**
	 * The window comes from the raw ordinates of the geometry, so any gtype with ordinates is
	 * bounded here. JGeometry conversion and TopoMap.addLinearGeometry follow.
	 */
	private static synchronized SdoNumberArray addLinearGeometryInTopology(
					String topoName, SdoGeometry geom)
						throws TopoDataException, Exception {
	   TopoMap map = null;
	   try {
		String topo = checkTopoParam(topoName);

		checkSingleUpdatable("");

		setSavepoint();

		map = createMap(topo, HASH_EDGES_WIN, HASH_NODES_WIN, HASH_FACES_WIN);
		double[] mbr = computeMBRFromOrdinates(geom, map);
		map.loadWindow(mbr[0], mbr[1], mbr[2], mbr[3], true);
		JGeometry geometry = JGeometry.load((STRUCT)geom.toDatum(oconn));
		int[] eids = map.addLinearGeometry(geometry);
		NUMBER[] oeids = new NUMBER[eids.length];
		for (int i=0; i<eids.length; ++i) {
			oeids[i] = new NUMBER(eids[i]);
		}
		map.commitDB();
		map.clearCache();
		map.closeStmt();
		map = null;
		return new SdoNumberArray(oeids);
	   } catch (TopoDataException topo1) {
		throw topo1;
	   } catch (Exception e) {
		if (!(e instanceof TopoEntityNotFoundException)
		&& !(e instanceof InvalidTopoOperationException)) {
			e.printStackTrace();
		}
		if (map != null) {
			try {
				map.clearCache();
				map.closeStmt();
			} catch (Exception e1) {
			} map = null;
		}
		if (oconn != null && osavepoint != null) {
			try {
				oconn.oracleRollback(osavepoint);
				System.out.println(MSG_RB_SAVEPOINT);
			} catch (SQLException e2) {
			}
		}
		throw e;
	   }
	}

	/**
	 * Every x,y pair in the ordinates, whatever ring it belongs to, contributes to the window box.
	 */
	private static synchronized SdoNumberArray addPolygonGeometryInTopology(
							String topoName, SdoGeometry geom)
								throws TopoDataException, Exception {
	   TopoMap map = null;
	   try {
		String topo = checkTopoParam(topoName);
		checkSingleUpdatable("");
		setSavepoint();
		map = createMap(topo, HASH_EDGES_WIN, HASH_NODES_WIN, HASH_FACES_WIN);
		double[] mbr = computeMBRFromOrdinates(geom, map);
		map.loadWindow(mbr[0], mbr[1], mbr[2], mbr[3], true);
		JGeometry geometry = JGeometry.load((STRUCT)geom.toDatum(oconn));
		int fids[] = map.addPolygonGeometry(geometry);
		NUMBER[] ofids = new NUMBER[fids.length];
		for (int i=0; i<fids.length; ++i) {
			ofids[i] = new NUMBER(fids[i]);
		}
		map.commitDB();
		map.clearCache();
		map.closeStmt();
		map = null;
		return new SdoNumberArray(ofids);
	   } catch (TopoDataException topo1) {
		throw topo1;
	   } catch (Exception e) {
		if (!(e instanceof TopoEntityNotFoundException)
		&& !(e instanceof InvalidTopoOperationException)) {
			e.printStackTrace();
		}
		if (map != null) {
			try {
				map.clearCache();
				map.closeStmt();
			} catch (Exception e1) {
			} map = null;
		}
		if (oconn != null && osavepoint != null) {
			try {
				oconn.oracleRollback(osavepoint);
				System.out.println(MSG_RB_SAVEPOINT);
			} catch (SQLException e2) {
			}
		}
		throw e;
	   }
	}



    ///
    /// add a point geometry into topology 
    ///
    private static synchronized NUMBER addPointGeometryInTopology(String topo, SdoNumberArray coords)
        throws TopoDataException, Exception {
        // Takes x and y from the first two numbers of the array, then loads a point window around
        // them.
        TopoMap tm = null;
        int pointId;
        try {
            topo = checkTopoParam(topo);
            checkSingleUpdatable("");
            Point2DD c =
                new Point2DD(coords.getElement(0L).doubleValue(), coords.getElement(1L).doubleValue());

            setSavepoint();
            tm = createMap( topo, HASH_EDGES_WIN, HASH_NODES_WIN, HASH_FACES_WIN);
            tm.loadWindow(c.x, c.y, c.x, c.y, true);
            pointId = tm.addPointGeometry(c);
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
                    System.out.println(MSG_RB_SAVEPOINT);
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
        // Points are paired and bounded before setSavepoint, so malformed coordinates are reported
        // before the temporary map exists.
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
            tm = createMap( topo, HASH_EDGES_WIN, HASH_NODES_WIN, HASH_FACES_WIN);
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
                    System.out.println(MSG_RB_SAVEPOINT);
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
        // Polygon counterpart of the coordinate-based linear add; the window is the ring's
        // bounding box.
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
            tm = createMap( topo, HASH_EDGES_WIN, HASH_NODES_WIN, HASH_FACES_WIN);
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
                    System.out.println(MSG_RB_SAVEPOINT);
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
        // Read-only: the edge is fetched with loadEdge and flattened to [x0,y0,x1,y1,...]. No
        // window, savepoint or update slot is involved.
        TopoMap tm = null;
        SdoNumberArray result = null;
        Point2DD[] coords = null;
        try {
            topo = checkTopoParam(topo);
            checkEdgeIdParam(eid);

            tm = createMap( topo, HASH_EDGES_WIN, HASH_NODES_WIN, HASH_FACES_WIN);
            
            // load the requested edge
            coords = tm.loadEdge(eid.intValue()).getCoords();
          
            NUMBER[] temp = new NUMBER[coords.length * 2];
            for (int i = 0; i < coords.length; i++) {
                temp[i*2] = new NUMBER(coords[i].getX());
                temp[i*2+1] = new NUMBER(coords[i].getY());
            }
            result = new SdoNumberArray(temp);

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
                                      SdoNumberArray[] newEdgeIds,
                                      SdoNumberArray[] faceIdsToUpdate,
                                      String getFaceIds)  
                                    throws TopoDataException, Exception {
        // Requires the update slot to be free and sets a savepoint before building the temporary
        // map. The new path is read from a line-string geometry in the topology's SRID, and the
        // updatable window covers both the old and the new path.
        TopoMap tm = null;
        
        try {
            topo = checkTopoParam(topo);
            checkSingleUpdatable("");
            checkEdgeIdParam(eid);
            boolean getFaceIdParam = checkBoolStringParam(getFaceIds);

	        // savepoint
            setSavepoint();

            tm = createMap( topo, HASH_EDGES_WIN, HASH_NODES_WIN, HASH_FACES_WIN);
            // get coords of the changed edge
            Point2DD[] changedCoords = 
                getEdgeCoordsFromGeom(geometry, tm);
            // get MBR
            double[] mbr = computeMBRFromCoords(changedCoords);

            // get original edge coords of edge with {eid}
            Point2DD[] originCoords = 
                tm.loadEdge(eid.intValue()).getCoords();
            // Example: new path box {0,0,4,4} and old box {2,-1,6,3} combine to {0,-1,6,4}.
            double[] oldMBR = computeMBRFromCoords(originCoords);

            // make sure the MBR of load-data-window covers both old MBR & new MBR
            if (mbr[0] > oldMBR[0])
                mbr[0] = oldMBR[0];
            if (mbr[1] > oldMBR[1])
                mbr[1] = oldMBR[1];
            if (mbr[2] < oldMBR[2])
                mbr[2] = oldMBR[2];
            if (mbr[3] < oldMBR[3])
                mbr[3] = oldMBR[3];

            // load the window, updatable
            tm.loadWindow(mbr[0], mbr[1], mbr[2], mbr[3], true);

            
            // change the edge's coords
            ArrayList newEdgeIdList = new ArrayList();
            // Both lists are filled by changeEdgeCoords; only slot 0 of each output array receives
            // the converted ids.
            ArrayList faceIdList = new ArrayList();
            tm.changeEdgeCoords(eid.intValue(), changedCoords, 
                                       newEdgeIdList,
                                       faceIdList,
                                       getFaceIdParam);

            int tempL = newEdgeIdList.size();
            NUMBER[] tempN = new NUMBER[tempL];
            for (int i = 0; i < tempL; i++)
            {
                tempN[i] = new NUMBER(((Integer)newEdgeIdList.get(i)).intValue());
            }
            newEdgeIds[0] = new SdoNumberArray(tempN);

            tempL = faceIdList.size();
            tempN = new NUMBER[tempL];
            for (int i = 0; i < tempL; i++)
            {
                tempN[i] = new NUMBER(((Integer)faceIdList.get(i)).intValue());
            }
            faceIdsToUpdate[0] = new SdoNumberArray(tempN);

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
                    System.out.println(MSG_RB_SAVEPOINT);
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
        // Read-only point window at the query point, with no savepoint, update-slot check or
        // commit.
        TopoMap tm = null;
        int faceID = 0;
        try {
            // The topology name is checked inside the createMap call, so an invalid name throws
            // before any map exists.
            tm = createMap( checkTopoParam(topo), HASH_EDGES_WIN, HASH_NODES_WIN, HASH_FACES_WIN);
            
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
        // Coordinate form with the same read-only point window.
        TopoMap tm = null;
        int faceID = 0;
        try {
            tm = createMap( checkTopoParam(topo), HASH_EDGES_WIN, HASH_NODES_WIN, HASH_FACES_WIN);
            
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
        // Reads the node's position with loadNode, then loads a read-only window of that single
        // point before asking for the node star.
        TopoMap tm = null;
        int[] starEdges = null;
        SdoNumberArray result = null;
        try {
            topo = checkTopoParam(topo);
            checkNodeIdParam(nodeID);

            tm = createMap( topo, HASH_EDGES_WIN, HASH_NODES_WIN, HASH_FACES_WIN);
            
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
        // Same steps as the node star, returning TopoMap.getNodeFaceStar ids.
        TopoMap tm = null;
        int[] starFaces = null;
        SdoNumberArray result = null;
        try {
            topo = checkTopoParam(topo);
            checkNodeIdParam(nodeID);

            tm = createMap( topo, HASH_EDGES_WIN, HASH_NODES_WIN, HASH_FACES_WIN);
            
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
        // The origin and end node ids come from the Edge returned by loadEdge; the read-only
        // window around it is loaded before they are copied out.
        TopoMap tm = null;
        int[] edgeNodes = null;
        SdoNumberArray result = null;
        try {
            topo = checkTopoParam(topo);
            checkEdgeIdParam(eid);

            tm = createMap( topo, HASH_EDGES_WIN, HASH_NODES_WIN, HASH_FACES_WIN);
            Edge targetedge = 
                tm.loadEdge(eid.intValue());
            // The window covers the edge's bounding box and is loaded read-only: nothing is
            // written or committed.
            double[] mbr = computeMBRFromCoords(targetedge.getCoords());
            tm.loadWindow(mbr[0], mbr[1], mbr[2], mbr[3], false);
            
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
        // Loads a read-only window of just the query point before TopoMap.getNearestNode runs.
        TopoMap tm = null;
        int nodeID = 0;
        try {
            tm = createMap( checkTopoParam(topo), HASH_EDGES_WIN, HASH_NODES_WIN, HASH_FACES_WIN);
            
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
        // Coordinate form of the direct nearest-node query.
        TopoMap tm = null;
        int nodeID = 0;
        try {
            tm = createMap( checkTopoParam(topo), HASH_EDGES_WIN, HASH_NODES_WIN, HASH_FACES_WIN);
            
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
        // Geometry form of the direct nearest-edge query, with the same point window.
        TopoMap tm = null;
        int edgeID = 0;
        try {
            tm = createMap( checkTopoParam(topo), HASH_EDGES_WIN, HASH_NODES_WIN, HASH_FACES_WIN);
            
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
        // Coordinate form of the direct nearest-edge query.
        TopoMap tm = null;
        int edgeID = 0;
        try {
            tm = createMap( checkTopoParam(topo), HASH_EDGES_WIN, HASH_NODES_WIN, HASH_FACES_WIN);
            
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
      // Whole-topology validation defaults to an updatable load at level 1.
      return validateTopology(topo, "TRUE", new NUMBER(1));
    }

    ///
    /// create and validate a topology from a table default level is 1
    ///
    public static synchronized String validateTopology(String topo, String updatable) throws TopoDataException, Exception {
      // Level 1 with a caller-chosen load mode.
      return validateTopology(topo, updatable, new NUMBER(1)); 
    }

    ///
    /// create and validate a topology from a table
    ///
    public static synchronized String validateTopology(String topo, String updatable, NUMBER level) throws TopoDataException, Exception {
        // Loads the whole topology into a temporary map sized by the WHOLE estimates and validates
        // it. The cache is always discarded afterwards: an updatable load is rolled back with
        // rollbackDB, and a read-only one is cleared.
        TopoMap tm = null;
        boolean valid = false;
        boolean updatableB = false;
        int lvl = -1;
        try {
            tm = createMap( checkTopoParam(topo),
                            HASH_EDGES_WHOLE, HASH_NODES_WHOLE, HASH_FACES_WHOLE);
            updatableB = checkBoolStringParam(updatable);
            // The slot is checked only for an updatable load; a read-only validation can run while
            // another map holds it.
            if (updatableB)
                checkSingleUpdatable(""); 

            // The second loadTopology flag is true exactly when level 1 is requested.
            lvl = TopoMapWrapper.checkLevelParam(level);

            tm.loadTopology(updatableB, lvl == 1);

            valid = tm.validateCache(lvl);

            if (updatableB) {
                tm.rollbackDB();
            } else {
                tm.clearCache();
            }
            
            tm.closeStmt();
            tm = null;
        } catch (TopoDataException ex) {
            throw ex;
        } catch (Exception ex) {
            if (!((ex instanceof TopoEntityNotFoundException)||(ex instanceof TopoValidationException))) {
                ex.printStackTrace();
            }
            // Cleanup mirrors the success path, so a failed validation also discards its cache
            // before the exception propagates.
            if (tm != null) {
                try {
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
      // Windowed validation that defaults to an updatable load at level 1.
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
      // Windowed validation at level 1 with a caller-chosen load mode.
      return validateTopology(topo, xmin, ymin, xmax, ymax, updatable, new NUMBER(1));
    }


  /**
   * Validates the topology inside the given window.
   * 
   * @param topology
   *          topology name
   * @param llx
   *          lower left x of the mbr
   * @param lly
   *          lower left y of the mbr
   * @param urx
   *          upper right x of the mbr
   * @param ury
   *          upper right y of the mbr
   * @param mode
   *          whether the window is loaded updatable
   * @param level
   *          the level
   * @return "TRUE" or "FALSE", the validation result
   */
  static synchronized public String validateTopology(String topology,
      NUMBER llx, NUMBER lly, NUMBER urx, NUMBER ury, String mode,
      NUMBER level) throws TopoDataException, Exception {
    TopoMap map = null;
    boolean updatable = false;
    boolean retVal;

    try {
      // validate parameters
      // check: topology parameters
      String topologyName = checkTopoParam(topology);

      // check: window parameters
      checkWinParams(llx, lly, urx, ury);

      // create the map
      map = createMap(topologyName, HASH_EDGES_WIN, HASH_NODES_WIN, HASH_FACES_WIN);

      // check: readOnly/updable parameter
      updatable = checkBoolStringParam(mode);
      // Only an updatable load needs the slot, checked after the temporary map exists.
      if (updatable)
        checkSingleUpdatable("");

      // check: level parameters
      int aFaceLevel = checkLevelParam(level);

      // load the map
      map.loadWindow(llx.doubleValue(), lly.doubleValue(), urx.doubleValue(),
          ury.doubleValue(), updatable, aFaceLevel == 1);

      // validate the cache
      retVal = map.validateCache(aFaceLevel);

      // rollback any pending changes
      if (updatable)
        map.rollbackDB();
      else
        map.clearCache();

      map.closeStmt();
      map = null;

    } catch (TopoDataException ex) {
      throw ex;
    } catch (Exception ex) {
      // print unexpected errors, but not entity-not-found or validation failures
      if (!((ex instanceof TopoEntityNotFoundException)
          || (ex instanceof TopoValidationException))) {
        ex.printStackTrace();
      }
      // Even after a failure, the map is rolled back or cleared and closed, with cleanup errors
      // ignored.
      if (map != null) {
        try {
          // rollback any pending changes
          if (updatable)
            map.rollbackDB();
          else
            map.clearCache();
          map.closeStmt();
        } catch (Exception e) {
        } finally {
          map = null;
        }
      }
      checkORA14552Exception(ex);
      throw (ex);
    }

    return retVal ? "TRUE" : "FALSE";
  }

  // to establish driver connection
  public static void getConnection(String conn_string, String usr, String pwd)
      throws Exception {
    // Register Oracle driver and obtain connection
    try {
      // Replaces the shared connection with one opened from explicit settings, so later TopoMaps
      // and savepoints use it. Autocommit is turned off as in the static initializer.
      Class.forName("oracle.jdbc.driver.OracleDriver");
      oconn = (oracle.jdbc.driver.OracleConnection) DriverManager
          .getConnection(conn_string, usr, pwd);
      oconn.setAutoCommit(false);
    } catch (Exception e) {
      System.err.println("createConnection: " + e.toString());
      // The error is printed with a createConnection prefix and rethrown, leaving oconn as it was
      // before the call.
      throw e;
    }
  }

  /* test functions below */
  public static void main(String[] args) {
    // Test scenario: builds a topology with sdo_topo procedures, edits it through a cached TopoMap
    // named M1, prints the history table after each commit, and drops everything in the finally
    // block.
    String tname = "test_wr1";
    String tmapName = "M1";

    String url = null;
    String username = null;
    String password = null;

    // Connection settings come from three command-line arguments, or from built-in values when
    // none are given; any other count prints usage and exits.
    try {

      // create the connection here
      if (args.length == 0) {
        url = "jdbc:oracle:thin:@db.example:1521:testdb";
        username = "SCOTT";
        password = "<password>";
        getConnection(url, username, password);
      } else if (args.length == 3) {
        url = args[0];
        username = args[1];
        password = args[2];
        getConnection(url, username, password);
      } else {
        System.out
            .println("Usage: oracle.spatial.type.TopoMapWrapper urlString username password");
        System.exit(0);
      }

      CallableStatement cstmt;

      // Creates the topology with a tolerance of 0.0005, then inserts face -1 and commits before
      // initialize_metadata runs.
      cstmt = oconn
          .prepareCall("{call sdo_topo.create_topology('" + tname + "', 0.0005"
              + ")}");
      cstmt.execute();
      // insert the universal face
      PreparedStatement stmt = oconn
          .prepareStatement("insert into "
              + tname
              + "_face$ values (-1, null, SDO_LIST_TYPE(), SDO_LIST_TYPE(), null)");
      stmt.execute();
      stmt = oconn.prepareStatement("commit");
      stmt.execute();
      cstmt = oconn.prepareCall("{call sdo_topo.initialize_metadata('" + tname
          + "')}");
      cstmt.execute();

      // Two feature tables with an SDO_TOPO_GEOMETRY column are created and then registered as
      // polygon and line layers of the topology.
      stmt = oconn
          .prepareStatement("create table "
              + tname
              + "_area_features (feature_name varchar2(200), feature sdo_topo_geometry)");
      stmt.execute();
      stmt = oconn
          .prepareStatement("create table "
              + tname
              + "_line_features (feature_name varchar2(200), feature sdo_topo_geometry)");
      stmt.execute();

      cstmt = oconn
          .prepareCall("{call sdo_topo.add_topo_geometry_layer('"
              + tname.toUpperCase()
              + "',   '"
              + tname.toUpperCase()
              + "_AREA_FEATURES', 'FEATURE', 'POLYGON')}");
      cstmt.execute();
      cstmt = oconn
          .prepareCall("{call sdo_topo.add_topo_geometry_layer('"
              + tname.toUpperCase()
              + "',  '"
              + tname.toUpperCase()
              + "_LINE_FEATURES', 'FEATURE', 'LINE')}");
      cstmt.execute();

      // M1 is created with the windowed hash estimates; later calls use "m1", which resolves to
      // the same key.
      createTopoMap(tname, tmapName);
      System.out.println("1. createTopoMap done");

      // load a sample spatial window on this uninitialized topo_map
      loadTopoMap(tmapName, new NUMBER(0), new NUMBER(0), new NUMBER(100),
          new NUMBER(100), "TRUE");
      // The updatable window (0,0)-(100,100) claimed the update slot, so the null-topology edits
      // below go to M1.
      System.out.println("2. loadTopoMap done.");
      // add nodes via addIsolatedNode API
      addIsolatedNode(null, new SdoGeometry(new NUMBER(2001), null,
          new SdoPointType(new NUMBER(8), new NUMBER(30), null), null, null));
      addIsolatedNode(null, new SdoGeometry(new NUMBER(2001), null,
          new SdoPointType(new NUMBER(25), new NUMBER(30), null), null, null));
      addIsolatedNode(null, new SdoGeometry(new NUMBER(2001), null,
          new SdoPointType(new NUMBER(25), new NUMBER(35), null), null, null));
      addIsolatedNode(null, new SdoGeometry(new NUMBER(2001), null,
          new SdoPointType(new NUMBER(20), new NUMBER(37), null), null, null));
      addIsolatedNode(null, new SdoGeometry(new NUMBER(2001), null,
          new SdoPointType(new NUMBER(36), new NUMBER(38), null), null, null));
      addIsolatedNode(null, new SdoGeometry(new NUMBER(2001), null,
          new SdoPointType(new NUMBER(57), new NUMBER(33), null), null, null));
      addIsolatedNode(null, new SdoGeometry(new NUMBER(2001), null,
          new SdoPointType(new NUMBER(41), new NUMBER(40), null), null, null));
      addIsolatedNode(null, new SdoGeometry(new NUMBER(2001), null,
          new SdoPointType(new NUMBER(4), new NUMBER(31), null), null, null));
      addIsolatedNode(null, new SdoGeometry(new NUMBER(2001), null,
          new SdoPointType(new NUMBER(9), new NUMBER(35), null), null, null));
      addIsolatedNode(null, new SdoGeometry(new NUMBER(2001), null,
          new SdoPointType(new NUMBER(13), new NUMBER(35), null), null, null));
      // Ten isolated nodes are now cached in M1; none of them reaches the database until
      // updateTopoMap and commitTopoMap run.
      System.out.println("3. adding nodes completed.");

      // Edges whose start and end ids are equal are rings: this one starts and ends at (8,30).
      addEdge(
          null,
          new NUMBER(2),
          new NUMBER(2),
          new SdoGeometry(new NUMBER(2002),
              null,
              null,
              new SdoElemInfoArray(
                  new NUMBER[] { new NUMBER(1), new NUMBER(2), new NUMBER(1) }),
              new SdoOrdinateArray(new NUMBER[] { new NUMBER(8),
                  new NUMBER(30), new NUMBER(16), new NUMBER(30),
                  new NUMBER(16), new NUMBER(38), new NUMBER(3), new NUMBER(38),
                  new NUMBER(3), new NUMBER(30), new NUMBER(8), new NUMBER(30) })));
      addEdge(
          null,
          new NUMBER(3),
          new NUMBER(3),
          new SdoGeometry(new NUMBER(2002),
              null,
              null,
              new SdoElemInfoArray(
                  new NUMBER[] { new NUMBER(1), new NUMBER(2), new NUMBER(1) }),
              new SdoOrdinateArray(new NUMBER[] { new NUMBER(25),
                  new NUMBER(30), new NUMBER(31), new NUMBER(30),
                  new NUMBER(31), new NUMBER(40), new NUMBER(17), new NUMBER(40),
                  new NUMBER(17), new NUMBER(30), new NUMBER(25), new NUMBER(30) })));
      // A two-point edge from (25,30) to (25,35); later its path is replaced by a bent one through
      // (28,32.5).
      addEdge(
          null,
          new NUMBER(3),
          new NUMBER(4),
          new SdoGeometry(new NUMBER(2002),
              null,
              null,
              new SdoElemInfoArray(
                  new NUMBER[] { new NUMBER(1), new NUMBER(2), new NUMBER(1) }),
              new SdoOrdinateArray(new NUMBER[] { new NUMBER(25),
                  new NUMBER(30), new NUMBER(25), new NUMBER(35) })));
      addEdge(
          null,
          new NUMBER(6),
          new NUMBER(7),
          new SdoGeometry(new NUMBER(2002),
              null,
              null,
              new SdoElemInfoArray(
                  new NUMBER[] { new NUMBER(1), new NUMBER(2), new NUMBER(1) }),
              new SdoOrdinateArray(new NUMBER[] { new NUMBER(36),
                  new NUMBER(38), new NUMBER(38), new NUMBER(35),
                  new NUMBER(41), new NUMBER(34), new NUMBER(42),
                  new NUMBER(33), new NUMBER(45), new NUMBER(32),
                  new NUMBER(47), new NUMBER(28), new NUMBER(50),
                  new NUMBER(28), new NUMBER(52), new NUMBER(32),
                  new NUMBER(57), new NUMBER(33) })));
      addEdge(
          null,
          new NUMBER(8),
          new NUMBER(7),
          new SdoGeometry(new NUMBER(2002),
              null,
              null,
              new SdoElemInfoArray(
                  new NUMBER[] { new NUMBER(1), new NUMBER(2), new NUMBER(1) }),
              new SdoOrdinateArray(new NUMBER[] { new NUMBER(41),
                  new NUMBER(40), new NUMBER(45), new NUMBER(40),
                  new NUMBER(47), new NUMBER(42), new NUMBER(62),
                  new NUMBER(41), new NUMBER(61), new NUMBER(38),
                  new NUMBER(59), new NUMBER(39), new NUMBER(57),
                  new NUMBER(36), new NUMBER(57), new NUMBER(33) })));
      addEdge(
          null,
          new NUMBER(10),
          new NUMBER(11),
          new SdoGeometry(new NUMBER(2002),
              null,
              null,
              new SdoElemInfoArray(
                  new NUMBER[] { new NUMBER(1), new NUMBER(2), new NUMBER(1) }),
              new SdoOrdinateArray(new NUMBER[] { new NUMBER(9), new NUMBER(
                  35), new NUMBER(13), new NUMBER(35) })));
      addEdge(
          null,
          new NUMBER(9),  
          new NUMBER(9),  
          new SdoGeometry(new NUMBER(2002),
              null,
              null,
              new SdoElemInfoArray(
                  new NUMBER[] { new NUMBER(1), new NUMBER(2), new NUMBER(1) }),
              new SdoOrdinateArray(new NUMBER[] { new NUMBER(4), new NUMBER(
                  31), new NUMBER(7), new NUMBER(31), new NUMBER(7),
                  new NUMBER(34), new NUMBER(4), new NUMBER(34), new NUMBER(4),
                  new NUMBER(31) })));
      // All edges are cached; validation, update and commit follow in that order.
      System.out.println("4. adding edged completed.");

      // write the cached changes to the database, then commit
      updateTopoMap();
      System.out.println("5. updateMap completed.");
      // commitTopoMap releases the update slot, and clearTopoMap then empties the cache, so the
      // next load starts fresh from the database.
      commitTopoMap();
      clearTopoMap("m1");
      System.out.println("6. committed changes and cleared cache.");

      // load the whole topoMap
      System.out.println("7. loadTopoMap: " + loadTopoMap("m1", "true"));
      // validateTopoMap with one argument always uses level 1.
      System.out.println("   validateTopoMap(1): " + validateTopoMap("m1"));
      System.out.println("   validateTopoMap(0): " + validateTopoMap("m1"));
      // checking getContainingFace
      System.out.println("8. getContainingFace (10, 33): "
          + (getContainingFace(null, "m1", new NUMBER(10), new NUMBER(33)))
              .intValue());

      System.out.println("   getContainingFace (28, 38): "
          + (getContainingFace(null, "M1", new SdoGeometry(new NUMBER(2001), null,
              new SdoPointType(new NUMBER(28), new NUMBER(38),
                  null), null, null))).intValue());

      // The star of node 3 is printed as the ids returned, separated by spaces.
      SdoNumberArray links = getNodeStar(null, "m1", new NUMBER(3));
      System.out.print("   getNodestar (3): ");
      for (int k = 0; k < links.length(); k++) {
        System.out.print(" " + (links.getElement(k)).intValue());
      }
      System.out.println("");

      // Edge modification test
      changeEdgeCoords(
          null,
          new NUMBER(4),  
          new SdoGeometry(new NUMBER(2002), null, null, new SdoElemInfoArray(
              new NUMBER[] { new NUMBER(1), new NUMBER(2), new NUMBER(1) }),
              new SdoOrdinateArray(new NUMBER[] { new NUMBER(25),
                  new NUMBER(30), new NUMBER(28), new NUMBER(32.5),
                  new NUMBER(25), new NUMBER(35) })));

      // add a node on an existing edge
      System.out.println("   added node: "
          + (addNode(null, new NUMBER(7), new NUMBER(11), new NUMBER(35), 0, "TRUE")).intValue());

      // Validates the cache after edge 4's path was changed and a node was added on edge 7 at
      // (11,35).
      System.out.println("9. validateTopoMap: " + validateTopoMap("m1"));
      updateTopoMap();
      System.out.println("   updateTopoMap completed.");

      commitTopoMap();
      System.out.println("10. committed changes");

      System.out.println ("    contents in " + tname + "_history$");
      // Reads every row of the topology's history table and prints its seven columns.
      PreparedStatement pstmt = oconn.prepareStatement ("select * from " + tname.toUpperCase() + "_HISTORY$");
      ResultSet rs = pstmt.executeQuery ();
      for (; rs.next (); ) {
        System.out.print (" topo_tx_id: " + rs.getInt (1));
        System.out.print (" topo_seq: " + rs.getInt (2));
        System.out.print (" topology_id: " + rs.getString (3));
        System.out.print (" topo_id: " + rs.getInt (4));
        System.out.print (" topo_type: " + rs.getInt (5));
        System.out.print (" topo_op: " + rs.getString (6));
        System.out.println (" parent_id: " + rs.getInt (7));
      }      

      // clear the topo cache and load map again...
      clearTopoMap("m1");
      System.out.println("11. clearTopoMap done.");
      System.out.println("    loadTopoMap " + loadTopoMap("m1", "true"));
      
      // Adds an edge between nodes 6 and 8 along a straight segment from (36,38) to (41,40), then
      // validates at level 0.
      System.out.println("    added edge: " + (addEdge(
          null,
          new NUMBER(6),  
          new NUMBER(8),  
          new SdoGeometry(new NUMBER(2002),
              null,
              null,
              new SdoElemInfoArray(
                  new NUMBER[] { new NUMBER(1), new NUMBER(2), new NUMBER(1) }),
              new SdoOrdinateArray(new NUMBER[] { new NUMBER(36),
                  new NUMBER(38), new NUMBER(41), new NUMBER(40) })))).intValue());

      // validate updated cache
      System.out.println("    validateTopoMap(0): " + validateTopoMap("m1", new NUMBER(0)));

      updateTopoMap();
      System.out.println("    updateTopoMap completed.");
      commitTopoMap();
      System.out.println("12. committed changes");
      System.out.println ("    contents in " + tname + "_history$");
      pstmt = oconn.prepareStatement ("select * from " + tname.toUpperCase() + "_HISTORY$");
      rs = pstmt.executeQuery ();
      for (; rs.next (); ) {
        System.out.print (" topo_tx_id: " + rs.getInt (1));
        System.out.print (" topo_seq: " + rs.getInt (2));
        System.out.print (" topology_id: " + rs.getString (3));
        System.out.print (" topo_id: " + rs.getInt (4));
        System.out.print (" topo_type: " + rs.getInt (5));
        System.out.print (" topo_op: " + rs.getString (6));
        System.out.println (" parent_id: " + rs.getInt (7));
      }      

      // clear the topo cache and load map again...
      clearTopoMap("m1");
      System.out.println("13. clearTopoMap done.");
      // load the whole map
      System.out.println("    loadTopoMap " + loadTopoMap("m1", "true"));

      // Removes edge 10 and nodes 7 and 12 from the reloaded cache before validating and
      // committing.
      removeEdge(null, new NUMBER(10));
      removeNode(null, new NUMBER(7));
      removeNode(null, new NUMBER(12));

      System.out.println("    validateTopoMap: " + validateTopoMap("m1"));
      updateTopoMap();
      System.out.println("    updateTopoMap completed.");

      commitTopoMap();
      System.out.println("14. committed changes");
      System.out.println ("    contents in " + tname + "_history$");
      pstmt = oconn.prepareStatement ("select * from " + tname.toUpperCase() + "_HISTORY$");
      rs = pstmt.executeQuery ();
      for (; rs.next (); ) {
        System.out.print (" topo_tx_id: " + rs.getInt (1));
        System.out.print (" topo_seq: " + rs.getInt (2));
        System.out.print (" topology_id: " + rs.getString (3));
        System.out.print (" topo_id: " + rs.getInt (4));
        System.out.print (" topo_type: " + rs.getInt (5));
        System.out.print (" topo_op: " + rs.getString (6));
        System.out.println (" parent_id: " + rs.getInt (7));
      }      

    } catch (SQLException sqlexc) {
      sqlexc.printStackTrace();
    } catch (Exception e) {
      e.printStackTrace();
    }

    finally {
      // no history related act after this point.
      try {
        // Cleanup runs even after a failure: the map is dropped first, then the two layers, the
        // topology and the feature tables. Any SQLException stops the remaining steps, and only
        // its message is printed.
        dropTopoMap("m1");
        CallableStatement cstmt = oconn
            .prepareCall("{call sdo_topo.delete_topo_geometry_layer('"
                + tname.toUpperCase()
                + "', '" + tname.toUpperCase() + "_AREA_FEATURES', 'FEATURE')}");
        cstmt.execute();
        cstmt = oconn
            .prepareCall("{call sdo_topo.delete_topo_geometry_layer('"
                + tname.toUpperCase()
                + "', '" + tname.toUpperCase() + "_LINE_FEATURES', 'FEATURE')}");
        cstmt.execute();
        cstmt = oconn.prepareCall("{call sdo_topo.drop_topology('" + tname + "')}");
        cstmt.execute();
        PreparedStatement stmt = oconn.prepareStatement("drop table " + tname
            + "_area_features");
        stmt.execute();
        stmt = oconn.prepareStatement("drop table " + tname
            + "_line_features");
        stmt.execute();
        System.out.println("Fin. map, layers and topology dropped");
        // Only the last statement and call objects assigned here are closed.
        if (stmt != null) {
          stmt.close();
        }
        if (cstmt != null) {
          cstmt.close();
        }
      } catch (SQLException sqlex) {
        System.out.println(sqlex.getMessage());
      } catch (Exception e) {
      }
    }

  }
}
