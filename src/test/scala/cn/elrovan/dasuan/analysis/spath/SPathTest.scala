/*
 * Runs SPathDistribute.compute on small two-partition DataFrames and SPathGraphGenOnline on a
 * fixed list of paths. Each test compares the whole JSON text, so key and element order are part
 * of each expectation.
 */
package cn.elrovan.dasuan.analysis.spath

import java.sql.Timestamp

import net.sf.json.JSONArray
import org.apache.spark.{SparkConf, SparkContext}
import org.apache.spark.sql.{Row, SQLContext}
import org.apache.spark.sql.types._
import org.junit.{AfterClass, BeforeClass, Test}
import org.junit.Assert._

import cn.elrovan.dasuan.analysis.spath.sankey.{Config, SPathGraphGenOnline, SPathVizConfig}

object SPathTest {
  var sc: SparkContext = _
  var sqlContext: SQLContext = _

  @BeforeClass def start(): Unit = {
    sc = new SparkContext(new SparkConf().setMaster("local[2]").setAppName("SPathTest"))
    sqlContext = new SQLContext(sc)
  }

  @AfterClass def stop(): Unit = sc.stop()
}

class SPathTest {
  import SPathTest._

  /** Rows of (sessionID, time in s, tag, type) in two partitions, in the given order. */
  private def sessions(rows: (String, Int, String, String)*) = sqlContext.createDataFrame(
    sc.parallelize(rows.map { case (id, s, tag, kind) => Row(id, new Timestamp(s * 1000L), tag, kind) }, 2),
    StructType(Seq(StructField("sessionID", StringType), StructField("occurrency_tm", TimestampType),
      StructField("tag_new", StringType), StructField("log_type", StringType))))

  /** The statement that Spath_zhuzhou.analyze builds for the fault F1. */
  private def statement(quantifier: String) = s"PARTITION by sessionID ORDER BY occurrency_tm " +
    s"PATTERN('X$quantifier.Z') SYMBOLS(tag_new != 'F1' as X,tag_new = 'F1' AND log_type = '故障' as Z,) " +
    s"RESULT(Accumulate (tag_new OF ANY) AS err_accumulate_any, ) ORDER BY sessionID"

  /**
   * The trailing commas in SYMBOLS and RESULT leave empty items, which compute drops before
   * parsing them.
   */
  private def compute(df: org.apache.spark.sql.DataFrame, quantifier: String, mode: String = "findPatternLongest") =
    SPathDistribute.compute(df, sqlContext, statement(quantifier), "ALL_TRUE_LEAST_POLICY", mode).toString

  @Test def computeOrdersEachPartitionByTimeAndSkipsUnmatched(): Unit = {
    val df = sessions(("s2", 1, "W1", "警告"), ("s1", 3, "F1", "故障"), ("s1", 1, "W1", "警告"),
      ("s2", 2, "F1", "警告"), ("s2", 3, "W2", "警告"), ("s1", 2, "W2", "警告"))
    // Once sorted by time, s1's rows are labelled X, X, Z, so X*.Z takes all three. In s2 the F1
    // row with the other log_type fits neither predicate, so no Z follows and s2 gives no record.
    assertEquals("""[{"sessionID":"s1","err_accumulate_any":"[W1, W2, F1]"}]""", compute(df, "*"))
  }

  @Test def computeWithCountKeepsTheLastRowsBeforeZ(): Unit = {
    val df = sessions(("s3", 1, "W1", "警告"), ("s3", 2, "W2", "警告"), ("s3", 3, "W3", "警告"),
      ("s3", 4, "W4", "警告"), ("s3", 5, "F1", "故障"))
    // With X{2}.Z and labels X, X, X, X, Z, the runs starting at rows 0 and 1 meet an X where Z
    // must be, and the run from row 2 ends on F1.
    assertEquals("""[{"sessionID":"s3","err_accumulate_any":"[W3, W4, F1]"}]""", compute(df, "{2}"))
  }

  @Test(expected = classOf[IllegalArgumentException])
  def computeRejectsAnUnknownSearchMode(): Unit = compute(sessions(("s1", 1, "F1", "故障")), "*", "findPatternShortest")

  private def graph(justify: String): String = {
    // Both settings are global. SPathVizConfig's must be set before the config is built, since its
    // justify is read in the constructor, while Config's only fills the output's justify field.
    SPathVizConfig.justifyArgument = justify
    Config.justifyArgument = justify
    val paths = JSONArray.fromObject("""[{"p":"[A, B, Z]"},{"p":"[A, B, Z]"},{"p":"[B, Z]"}]""")
    new SPathGraphGenOnline().operate(paths, new SPathVizConfig("SPATHVIZ(Path_Col ('p'), Graph_Type ('sankey'))")).toString
  }

  /**
   * Right: [B, Z] shifts by one column and reuses nodes 1 and 2, so the link from B to Z counts
   * all three paths.
   */
  @Test def operateRightEndsEveryPathInTheLastColumn(): Unit = assertEquals(
    """{"nodes":[{"name":"A","column":0},{"name":"B","column":1},{"name":"Z","column":2}],""" +
      """"links":[{"source":0,"target":1,"value":2},{"source":1,"target":2,"value":3}],"justify":"right"}""",
    graph("right"))

  /**
   * Left: [B, Z] starts at column 0, where B and Z are new nodes 3 and 4.
   */
  @Test def operateLeftStartsEveryPathInTheFirstColumn(): Unit = assertEquals(
    """{"nodes":[{"name":"A","column":0},{"name":"B","column":1},{"name":"Z","column":2},{"name":"B","column":0},""" +
      """{"name":"Z","column":1}],"links":[{"source":0,"target":1,"value":2},{"source":1,"target":2,"value":2},""" +
      """{"source":3,"target":4,"value":1}],"justify":"left"}""",
    graph("left"))

  @Test(expected = classOf[IllegalArgumentException])
  def vizConfigRejectsAnUnknownGraphType(): Unit = new SPathVizConfig("SPATHVIZ(Path_Col ('p'), Graph_Type ('pie'))")
}
