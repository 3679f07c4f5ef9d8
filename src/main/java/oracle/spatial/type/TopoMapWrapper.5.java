package oracle.spatial.type;
import java.sql.SQLException;
import java.util.ArrayList;

import oracle.jdbc.driver.OracleConnection;
import oracle.jdbc.driver.OracleSavepoint;
import oracle.spatial.geometry.JGeometry;
import oracle.spatial.topo.InvalidTopoOperationException;
import oracle.spatial.topo.Point2DD;
import oracle.spatial.topo.TopoDataException;
import oracle.spatial.topo.TopoEntityNotFoundException;
import oracle.spatial.topo.TopoMap;
import oracle.sql.NUMBER;
import oracle.sql.STRUCT;

/***
	Contains a few private methods that wraps calls into oracle.spatial.topo methods.
***/
public class TopoMapWrapper {

	/**
	 * Connection and savepoint are shared static state. Every method is static synchronized, so
	 * only one call at a time can set or roll back to the savepoint.
	 */
	private static OracleConnection oconn = null;
	private static OracleSavepoint osavepoint = null;

	/**
	 * The window size arguments 100, 80, 30 are the same in every method here.
	 */
	private static synchronized NUMBER addIsolatedNodeToTopology(
					String topoName, NUMBER x, NUMBER y)
						throws TopoDataException, Exception {
	   TopoMap map = null;
	   try {
		String topo = checkTopoParam(topoName);
		checkSingleUpdatable("");
		setSavepoint();
		map = createMap(topo, 100, 80, 30);
		Point2DD pt = getNodeCoordFromXY(x, y);
		// A zero-size window at the new point is enough to add an isolated node.
		map.loadWindow(pt.x, pt.y, pt.x, pt.y, true);
		int nid = map.addIsolatedNode(pt);
		// commitDB comes before clearCache and closeStmt. Setting map to null afterwards keeps the
		// catch block from cleaning it up a second time.
		map.commitDB();
		map.clearCache();
		map.closeStmt();
		map = null;
		return new NUMBER(nid);
	   } catch (TopoDataException topo1) {
		throw topo1;
	   } catch (Exception e) {
		// Entity-not-found and invalid-operation errors are expected outcomes and are not printed.
		// All other errors print a stack trace.
		if (!(e instanceof TopoEntityNotFoundException)
		&& !(e instanceof InvalidTopoOperationException)) {
			e.printStackTrace();
		}
		// Cleanup errors are swallowed so that the original exception is the one that reaches the
		// caller.
		if (map != null) {
			try {
				map.clearCache();
				map.closeStmt();
			} catch (Exception e1) {
			} map = null;
		}
		// The rollback runs only when both a connection and a savepoint exist. It undoes
		// everything since setSavepoint, and a failed rollback is ignored.
		if (oconn != null && osavepoint != null) {
			try {
				oconn.oracleRollback(osavepoint);
				System.out.println("TopoMapWrapper: transaction is rolled back to savepoint at the beginning of the call");
			} catch (SQLException e2) {
			}
		}
		checkORA14552Exception(e);
		throw e;
	   }
	}

	private static synchronized SdoGeometry getNodeCoordFromTopology(
					String topoName, NUMBER id)
						throws TopoDataException, Exception {
	   TopoMap map = null;
	   try {
		String topo = checkTopoParam(topoName);
		checkNodeIdParam(id);
		// This is a read-only call, so it sets no savepoint and rolls nothing back on failure.
		map = createMap(topo, 100, 80, 30);
		Point2DD pt = map.loadNode(id.intValue()).getCoord();
		// 2001 is the SDO gtype of a two-dimensional point. The SRID is taken from the topology,
		// and the point is returned as an SdoPointType with no element info or ordinates.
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

	private static synchronized void moveIsolatedNodeInTopology(
					String topoName, NUMBER id, SdoGeometry geom)
						throws TopoDataException, Exception {
	   TopoMap map = null;
	   try {
		String topo = checkTopoParam(topoName);
		checkSingleUpdatable("");
		checkNodeIdParam(id);
		setSavepoint();
		map = createMap(topo, 100, 80, 30);
		Point2DD pt = getNodeCoordFromGeom(geom, map);
		// After these four checks xmin and ymin hold the larger x and y of the new and old
		// positions, and xmax and ymax the smaller, so the call below passes xmax, ymax first as
		// the lower-left corner. With new (5,2) and old (3,7) this gives xmin=5, xmax=3, ymin=7,
		// ymax=2, and the window is (3,2)-(5,7).
		double xmin = pt.x, ymin = pt.y;
		double xmax = pt.x, ymax = pt.y;
		Point2DD coord = map.loadNode(id.intValue()).getCoord();
		double x = coord.x, y = coord.y;
		if (x > xmin) xmin = x;
		if (x < xmax) xmax = x;
		if (y > ymin) ymin = y;
		if (y < ymax) ymax = y;
		map.loadWindow(xmax, ymax, xmin, ymin, true);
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
				System.out.println("TopoMapWrapper: transaction is rolled back to savepoint at the beginning of the call");
			} catch (SQLException e2) {
			}
		}
		checkORA14552Exception(e);
		throw e;
	   }
	}

	private static synchronized void moveIsolatedNodeInTopology(
					String topoName, NUMBER id, NUMBER x, NUMBER y) 
						throws TopoDataException, Exception {
	   TopoMap map = null;
	   try {
		String topo = checkTopoParam(topoName);
		checkSingleUpdatable("");
		checkNodeIdParam(id);
		setSavepoint();
		map = createMap(topo, 100, 80, 30);
		Point2DD pt = getNodeCoordFromXY(x, y);
		// Same swapped bounds as the SdoGeometry overload: the window is (xmax, ymax)-(xmin,
		// ymin), covering both the old and the new node position.
		double xmin = pt.x, ymin = pt.y;
		double xmax = pt.x, ymax = pt.y;
		Point2DD coord = map.loadNode(id.intValue()).getCoord();
		double nx = coord.x;
		double ny = coord.y;
		if (nx > xmin) xmin = nx;
		if (nx < xmax) xmax = nx;
		if (ny > ymin) ymin = ny;
		if (ny < ymax) ymax = ny;
		map.loadWindow(xmax, ymax, xmin, ymin, true);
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
				System.out.println("TopoMapWrapper: transaction is rolled back to savepoint at the beginning of the call");
			} catch (SQLException e2) {
			}
		}
		checkORA14552Exception(e);
		throw e;
	   }
	}

	private static synchronized void moveNodeInTopology(String topoName,
						NUMBER id, SdoEdgeArray edgeCoords,
						SdoNumberArray[] nids,
						SdoNumberArray[] eids, String conn)
							throws TopoDataException, Exception {
	   TopoMap map = null;
	   try {
		String topo = checkTopoParam(topoName);
		checkSingleUpdatable("");
		checkNodeIdParam(id);
		boolean isConn = checkBoolStringParam(conn);
		double xmin, ymin, xmax, ymax;
		int numEdges = checkEdgesCoordsParam(edgeCoords);
		Point2DD[][] points = new Point2DD[numEdges][];			
		SdoNumberArray part;
		ArrayList nl = new ArrayList();
		ArrayList el = new ArrayList();
		double xx, yy;
		// The bounds start from the first x,y pair of the first edge, not from zero, so a topology
		// far from the origin gets a tight window. checkEdgesCoordsParam has to ensure that this
		// pair exists.
		part = edgeCoords.getElement(0);
		xmin = xmax = part.getElement(0).doubleValue();
		ymin = ymax = part.getElement(1).doubleValue();
		for (int e = 0; e < numEdges; ++e) {
			part = edgeCoords.getElement(e);
			int parts = part.length()/2;
			points[e] = new Point2DD[parts];
			// t is the ordinate offset of point i: ++i runs first, then t=i*2, so point 2 reads
			// elements 4 and 5. An odd trailing ordinate is dropped by length()/2.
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
		map = createMap(topo, 100, 80, 30);
		// The window has to hold the node's current position as well as every new edge coordinate.
		Point2DD pt = map.loadNode(id.intValue()).getCoord();
		double xx1 = pt.x, yy1 = pt.y;
		if (xx1 < xmin) xmin = xx1;
		if (yy1 < ymin) ymin = yy1;
		if (xx1 > xmax) xmax = xx1;
		if (yy1 > ymax) ymax = yy1;
		// load the current window
		map.loadWindow(xmin, ymin, xmax, ymax, false);
		int faces[] = map.getNodeFaceStar(id.intValue());
		Point2DD mbr[] = new Point2DD[2];
		double xx2 = xmin, yy2 = ymin;
		double xx3 = xmax, yy3 = ymax;
		// widen the window to the MBRs of the faces around the node
		for (int i=0; i<faces.length; i++) {
			// A face id of -1 in the star is skipped and does not widen the window.
			if (faces[i] != -1) {
				mbr = map.getFace(faces[i]).getMbr();
				if (mbr[0].x < xx2) xx2 = mbr[0].x;
				if (mbr[0].y < yy2) yy2 = mbr[0].y;
				if (mbr[1].x > xx3) xx3 = mbr[1].x;
				if (mbr[1].y > yy3) yy3 = mbr[1].y;
			}
		}
		map.clearCache();
		// The savepoint is set only after the reading pass, right before the window that moveNode
		// changes is loaded.
		setSavepoint();
		map.loadWindow(xx2, yy2, xx3, yy3, true);
		map.moveNode(id.intValue(), points, nl, el, isConn);
		NUMBER[] nids1 = new NUMBER[nl.size()];
		for (int i=0; i<nids1.length; i++) {
			nids1[i] = new NUMBER(((Integer)nl.get(i)).intValue());
		}
		// nids and eids are output parameters. Only slot 0 is written, and moveNode fills nl and
		// el with Integer ids.
		nids[0] = new SdoNumberArray(nids1);
		NUMBER[] eids1 = new NUMBER[el.size()];
		for (int i=0; i<eids1.length; i++) {
			eids1[i] = new NUMBER(((Integer)el.get(i)).intValue());
		}
		eids[0] = new SdoNumberArray(eids1);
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
				System.out.println("TopoMapWrapper: transaction is rolled back to savepoint at the beginning of the call");
			} catch (SQLException e2) {
			}
		}
		checkORA14552Exception(e);
		throw e;
	   }
	}

	private static synchronized void removeNodeFromTopology(
					String topoName, NUMBER id)
						throws TopoDataException, Exception {
	   TopoMap map = null;
	   try {
		String topo = checkTopoParam(topoName);
		checkSingleUpdatable("");
		checkNodeIdParam(id);
		setSavepoint();
		map = createMap(topo, 100, 80, 30);
		Point2DD pt = map.loadNode(id.intValue()).getCoord();
		// The window is the single point where the node lies now.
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
				System.out.println("TopoMapWrapper: transaction is rolled back to savepoint at the beginning of the call");
			} catch (SQLException e2) {
			}
		}
		throw e;
	   }
	}

	private static synchronized void moveEdgeInTopology(String topoName,
			NUMBER id, NUMBER sid, NUMBER eid,
			SdoNumberArray edgeCoords, SdoNumberArray[] nids,
			SdoNumberArray[] eids, String conn)
				throws TopoDataException, Exception {
	   TopoMap map = null;
	   try {
		String topo = checkTopoParam(topoName);
		checkSingleUpdatable("");
		checkEdgeIdParam(id);
		checkNodeIdParam(sid);
		checkNodeIdParam(eid);
		boolean isConn = checkBoolStringParam(conn);
		double xmin, ymin, xmax, ymax;
		int length = checkEdgeCoordsParam(edgeCoords);	
		Point2DD[] edge = new Point2DD[length];			
		ArrayList nl = new ArrayList();
		ArrayList el = new ArrayList();
		double xx, yy;
		xmin = xmax = edgeCoords.getElement(0).doubleValue();
		ymin = ymax = edgeCoords.getElement(1).doubleValue();
		// Same offset pattern as in moveNodeInTopology: t equals 2*i for point i.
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
		// Coordinates are checked and parsed before the savepoint, so bad input throws before any
		// savepoint exists.
		setSavepoint();
		map = createMap(topo, 100, 80, 30);
		// Only the start node sid widens the window. The end node eid is not added to it.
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
				edge, nl, el, isConn);
		NUMBER[] nids1 = new NUMBER[nl.size()];
		for (int i=0; i<nids1.length; i++) {
			nids1[i] = new NUMBER(((Integer)nl.get(i)).intValue());
		}
		nids[0] = new SdoNumberArray(nids1);
		NUMBER[] eids1 = new NUMBER[el.size()];
		for (int i=0; i<eids1.length; i++) {
			eids1[i] = new NUMBER(((Integer)el.get(i)).intValue());
		}
		eids[0] = new SdoNumberArray(eids1);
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
				System.out.println("TopoMapWrapper: transaction is rolled back to savepoint at the beginning of the call");
			} catch (SQLException e2) {
			}
		}
		checkORA14552Exception(e);
		throw e;
	   }
	}

	private static synchronized void removeEdgeFromTopology(
					String topoName, NUMBER id)
						throws TopoDataException, Exception {
	   TopoMap map = null;
	   try {
		String topo = checkTopoParam(topoName);
		
		checkSingleUpdatable("");
		
		checkEdgeIdParam(id);
		setSavepoint();
		map = createMap(topo, 100, 80, 30);
		Point2DD[] edge_coords = map.loadEdge(id.intValue()).getCoords();
		// mbr holds the corners in the order loadWindow takes them, so the window covers the whole
		// edge being removed.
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
				System.out.println("TopoMapWrapper: transaction is rolled back to savepoint at the beginning of the call");
			} catch (SQLException e2) {
			}
		}
		throw e;
	   }
	}

	private static synchronized NUMBER addPointGeometryInTopology(
					String topoName, SdoGeometry geom)
						throws TopoDataException, Exception {
	   TopoMap map = null;
	   try {
		String topo = checkTopoParam(topoName);
		checkSingleUpdatable("");
		setSavepoint();
		map = createMap(topo, 100, 80, 30);
		Point2DD pt = getNodeCoordFromGeom(geom, map);
		map.loadWindow(pt.x, pt.y, pt.x, pt.y, true);
		// The geometry is passed to the topology as a JGeometry built from the STRUCT that oconn
		// produces.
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
			System.out.println("TopoMapWrapper: transaction is rolled back to savepoint at the beginning of the call");
		} catch (SQLException e2) {
		}
	   }
		throw e;
	   }
	}

	private static synchronized SdoNumberArray addLinearGeometryInTopology(
					String topoName, SdoGeometry geom)
						throws TopoDataException, Exception {
	   TopoMap map = null;
	   try {
		String topo = checkTopoParam(topoName);

		checkSingleUpdatable("");

		setSavepoint();

		map = createMap(topo, 100, 80, 30);
		// The window is the extent of the geometry's ordinates, so it covers everything the new
		// edges can touch.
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
				System.out.println("TopoMapWrapper: transaction is rolled back to savepoint at the beginning of the call");
			} catch (SQLException e2) {
			}
		}
		throw e;
	   }
	}

	private static synchronized SdoNumberArray addPolygonGeometryInTopology(
							String topoName, SdoGeometry geom)
								throws TopoDataException, Exception {
	   TopoMap map = null;
	   try {
		String topo = checkTopoParam(topoName);
		checkSingleUpdatable("");
		setSavepoint();
		map = createMap(topo, 100, 80, 30);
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
				System.out.println("TopoMapWrapper: transaction is rolled back to savepoint at the beginning of the call");
			} catch (SQLException e2) {
			}
		}
		throw e;
	   }
	}

}
