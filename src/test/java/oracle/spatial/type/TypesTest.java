/*
 * Checks the SDO geometry, struct and collection types as plain Java values. They are built from
 * NUMBERs, read and changed by 0-based index, and printed in SQL constructor syntax with MDSYS
 * names. Each is sent through toDatum(null) and back via its type's getORADataFactory().create,
 * and the result must print the same. create on a null datum gives null for SdoGeometry and
 * SdoTopoObject.
 */
package oracle.spatial.type;

import static oracle.spatial.type.TestDb.numbers;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;

import oracle.jdbc.OracleTypes;
import oracle.sql.NUMBER;

import org.junit.jupiter.api.Test;

/** The object types as values: build, read, replace, print, and the datum round trip through the factories. */
class TypesTest
{
  private static NUMBER n(double v) { return new NUMBER(v); }

  @Test
  void geometryValueReadsPrintsAndRoundTrips() throws Exception
  {
    SdoGeometry poly = new SdoGeometry(n(2003), n(8307), null, new SdoElemInfoArray(numbers(1, 1003, 1)),
                                       new SdoOrdinateArray(numbers(0, 0, 4, 0, 4, 4, 0, 0)));
    assertEquals(2003, poly.getSdoGtype().intValue());
    // Indexes are 0-based: element 1 of 1, 1003, 1 is 1003, and ordinate 4 of 0, 0, 4, 0, 4 is 4.
    assertEquals(1003, poly.getSdoElemInfo().getElement(1).intValue());
    assertEquals(4.0, poly.getSdoOrdinates().getElement(4).doubleValue());
    String text = "MDSYS.SDO_GEOMETRY(2003,8307,null,MDSYS.SDO_ELEM_INFO_ARRAY(1,1003,1),MDSYS.SDO_ORDINATE_ARRAY(0,0,4,0,4,4,0,0))";
    assertEquals(text, poly.toString());
    assertEquals(text, SdoGeometry.getORADataFactory().create(poly.toDatum(null), OracleTypes.STRUCT).toString());

    // TestDb.point gives gtype 2001 with the coordinates in SdoPointType and null element info and
    // ordinates, as the text shows; setSdoSrid fills in the srid.
    SdoGeometry point = TestDb.point(1, 2.5);
    point.setSdoSrid(n(4326));
    String pointText = "MDSYS.SDO_GEOMETRY(2001,4326,MDSYS.SDO_POINT_TYPE(1,2.5,null),null,null)";
    assertEquals(pointText, point.toString());
    SdoGeometry back = (SdoGeometry) SdoGeometry.getORADataFactory().create(point.toDatum(null), OracleTypes.STRUCT);
    assertEquals(2.5, back.getSdoPoint().getY().doubleValue());
    assertEquals(pointText, back.toString());
    assertNull(SdoGeometry.getORADataFactory().create(null, OracleTypes.STRUCT));
  }

  @Test
  void collectionsReplaceSlicePrintAndRoundTrip() throws Exception
  {
    SdoNumberArray nums = new SdoNumberArray(numbers(1, 2, 3));
    // setElement(9, 1) replaces index 1, giving 1, 9, 3. setArray of 7, 8 at 2 writes from index 2
    // on and grows the array to 1, 9, 7, 8.
    nums.setElement(n(9), 1);
    nums.setArray(numbers(7, 8), 2);
    assertEquals("MDSYS.SDO_NUMBER_ARRAY(1,9,7,8)", nums.toString());
    // getArray takes a start index and a count, and a count past the end is cut short: from index
    // 3 only 8 remains.
    assertEquals("[9, 7]", Arrays.toString(nums.getArray(1, 2)));
    assertEquals(1, nums.getArray(3, 5).length);
    assertEquals(nums.toString(), SdoNumberArray.getORADataFactory().create(nums.toDatum(null), OracleTypes.ARRAY).toString());
    assertEquals("NUMBER", nums.getBaseTypeName());

    SdoOrdinateArray ords = new SdoOrdinateArray(numbers(0.5, 1));
    ords.setArray(numbers(2, 3), 1);
    // Here 0 is passed as the type code, and the array still comes back whole.
    assertEquals("MDSYS.SDO_ORDINATE_ARRAY(0.5,2,3)", SdoOrdinateArray.getORADataFactory().create(ords.toDatum(null), 0).toString());
    SdoElemInfoArray info = new SdoElemInfoArray(numbers(1, 2, 1));
    info.setElement(n(3), 1);
    assertEquals("MDSYS.SDO_ELEM_INFO_ARRAY(1,3,1)", SdoElemInfoArray.getORADataFactory().create(info.toDatum(null), 0).toString());

    SdoEdgeArray edges = new SdoEdgeArray(new SdoNumberArray[] { new SdoNumberArray(numbers(0, 0, 1, 1)) });
    // Setting index 1 on a one-element array appends to it, as setArray does below for the topo
    // objects.
    edges.setElement(new SdoNumberArray(numbers(2, 2, 3, 3)), 1);
    String edgesText = "MDSYS.SDO_EDGE_ARRAY(MDSYS.SDO_NUMBER_ARRAY(0,0,1,1),MDSYS.SDO_NUMBER_ARRAY(2,2,3,3))";
    assertEquals(edgesText, edges.toString());
    SdoEdgeArray edgesBack = (SdoEdgeArray) SdoEdgeArray.getORADataFactory().create(edges.toDatum(null), OracleTypes.ARRAY);
    assertEquals(edgesText, edgesBack.toString());
    assertEquals("MDSYS.SDO_NUMBER_ARRAY", edgesBack.getBaseTypeName());
    // Element 1 is the array 2, 2, 3, 3, whose index 2 holds 3.
    assertEquals(3, edgesBack.getElement(1).getElement(2).intValue());

    SdoTopoObjectArray topo = new SdoTopoObjectArray(new SdoTopoObject[] { new SdoTopoObject(n(2), n(1)) });
    topo.setArray(new SdoTopoObject[] { new SdoTopoObject(n(5), n(2)), new SdoTopoObject(n(7), n(3)) }, 1);
    // The array now has 3 elements, so a count of 9 from index 1 yields 2.
    assertEquals(2, topo.getArray(1, 9).length);
    assertEquals("MDSYS.SDO_TOPO_OBJECT", topo.getBaseTypeName());
    String topoText = "MDSYS.SDO_TOPO_OBJECT_ARRAY(MDSYS.SDO_TOPO_OBJECT(2,1),MDSYS.SDO_TOPO_OBJECT(5,2),MDSYS.SDO_TOPO_OBJECT(7,3))";
    assertEquals(topoText, SdoTopoObjectArray.getORADataFactory().create(topo.toDatum(null), OracleTypes.ARRAY).toString());

    SdoTglObjectArray tgl = new SdoTglObjectArray(new SdoTglObject[] { new SdoTglObject(n(1), n(4)) });
    tgl.setElement(new SdoTglObject(n(1), n(6)), 1);
    assertEquals("MDSYS.SDO_TGL_OBJECT", tgl.getBaseTypeName());
    SdoTglObjectArray tglBack = (SdoTglObjectArray) SdoTglObjectArray.getORADataFactory().create(tgl.toDatum(null), OracleTypes.ARRAY);
    assertEquals("MDSYS.SDO_TGL_OBJECT_ARRAY(MDSYS.SDO_TGL_OBJECT(1,4),MDSYS.SDO_TGL_OBJECT(1,6))", tglBack.toString());
    // The appended object's getTgId reads its second constructor argument, 6.
    assertEquals(6, tglBack.getElement(1).getTgId().intValue());
  }

  @Test
  void structsPrintAndRoundTrip() throws Exception
  {
    SdoPointType p = new SdoPointType(n(1), n(2), null);
    // A null z prints as null.
    assertEquals("MDSYS.SDO_POINT_TYPE(1,2,null)", SdoPointType.getORADataFactory().create(p.toDatum(null), OracleTypes.STRUCT).toString());
    SdoTopoObject o = new SdoTopoObject(n(5), n(2));
    assertEquals("MDSYS.SDO_TOPO_OBJECT(5,2)", SdoTopoObject.getORADataFactory().create(o.toDatum(null), OracleTypes.STRUCT).toString());
    SdoTglObject t = new SdoTglObject(n(3), n(7));
    SdoTglObject tBack = (SdoTglObject) SdoTglObject.getORADataFactory().create(t.toDatum(null), OracleTypes.STRUCT);
    assertEquals("MDSYS.SDO_TGL_OBJECT(3,7)", tBack.toString());
    // getTglId reads the first constructor argument, 3.
    assertEquals(3, tBack.getTglId().intValue());
    assertNull(SdoTopoObject.getORADataFactory().create(null, OracleTypes.STRUCT));
  }
}
