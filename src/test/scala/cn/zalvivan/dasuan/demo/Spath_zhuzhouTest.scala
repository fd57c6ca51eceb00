/*
 * Runs the demo end to end against a fixed table and checks it through the task files its chart
 * calls write. The checks cover the gap histogram, the sessions per generator, the counts of
 * alarms and faults, and the sankey links of the paths that lead to a fault. The expected numbers
 * hold only for that table's 21 rows.
 */
package cn.zalvivan.dasuan.demo

import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.{Files, Paths}
import java.sql.Timestamp

import net.sf.json.JSONObject
import org.junit.{AfterClass, BeforeClass, Test}
import org.junit.Assert._

/** Runs the demo against the sample table that db/start.sh loads. */
object Spath_zhuzhouTest {
  var demo: Spath_zhuzhou = _

  @BeforeClass def connect(): Unit =
    // Built once and shared by all tests, so every test's sessions and task files come from the
    // same SparkContext, which stop closes after the last test.
    demo = new Spath_zhuzhou("jdbc:postgresql://localhost:5432/zhuzhou", "zhuzhou", "zhuzhou", "zhuzhou_log")

  @AfterClass def stop(): Unit = demo.sc.stop()
}

class Spath_zhuzhouTest {
  import Spath_zhuzhouTest.demo

  /** What the Visualize stand-in recorded for a task. */
  private def task(taskId: String) =
    // Reads target/viz-tasks, the folder tasks are written to unless the system property
    // viz.tasks.dir names another.
    JSONObject.fromObject(new String(Files.readAllBytes(Paths.get("target/viz-tasks", taskId + ".json")), UTF_8))

  private def sessions() = demo.sessionize("occurrency_tm", "tag_new", "log_type", 1, 100)

  @Test def constructionLoadsTheTable(): Unit = assertEquals(21, demo.jdbcDF.count())

  @Test def dataLoadRecordsTheGapHistogram(): Unit = {
    val recorded = task(demo.dataLoad("generator_id", "occurrency_tm", 1))
    assertEquals("BAR", recorded.getString("vizType"))
    assertEquals("""[{"size":0,"count":15},{"size":3,"count":1},{"size":4,"count":2},{"size":5,"count":1},""" +
      """{"size":6,"count":1},{"size":7,"count":1}]""", recorded.getJSONArray("data").toString)
  }

  @Test def sessionizeSplitsEachGeneratorAtHourGaps(): Unit = {
    val starts = Seq(1 -> "2020-01-01 08:00:00", 1 -> "2020-01-01 12:00:00", 1 -> "2020-01-01 17:00:00",
      1 -> "2020-01-02 01:00:00", 2 -> "2020-01-01 09:15:00", 2 -> "2020-01-01 14:10:00",
      2 -> "2020-01-01 20:00:00", 2 -> "2020-01-02 03:00:00")
    // Expected starts are parsed in the JVM's default time zone and compared as epoch milliseconds
    // in strings; distinct leaves one pair per session.
    assertEquals(starts.map(s => (s._1, Timestamp.valueOf(s._2).getTime.toString)).sorted,
      sessions().collect().map(r => (r.getInt(1), r.getString(0))).distinct.toSeq.sorted)
  }

  @Test def sessionCntRecordsFourTasksAndReturnsTheFaults(): Unit = {
    val (taskId1, taskId2, taskId3, taskId4, faults) = demo.sessionCnt(sessions(), "occurrency_tm", "tag_new", "log_type")
    assertEquals(Seq("grid_fault", "overspeed_fault"), faults.toSeq)
    assertEquals(Set("""{"generator_id":1,"sessCnt":4}""", """{"generator_id":2,"sessCnt":4}"""),
      task(taskId1).getJSONArray("data").toArray.map(_.toString).toSet)
    assertEquals("""[{"alarm":"pitch_warn","alarmCnt":6},{"alarm":"temp_warn","alarmCnt":4},{"alarm":"yaw_warn","alarmCnt":2}]""",
      task(taskId2).getJSONArray("data").toString)
    assertEquals("""[{"fault":"grid_fault","faultCnt":5},{"fault":"overspeed_fault","faultCnt":2}]""",
      task(taskId3).getJSONArray("data").toString)
    val treemap = task(taskId4)
    assertEquals("TREEMAP", treemap.getString("vizType"))
    assertEquals("""{"alarm":"yaw_warn","generator_id":"2","Cnt":2}""", treemap.getJSONArray("data").getString(7))
  }

  /** Each link of a recorded sankey graph as "name/column > name/column value". */
  private def links(taskId: String): Set[String] = {
    // Nodes are written as name/column so the check does not depend on the ids the nodes get.
    val graph = task(taskId).getJSONObject("data")
    def node(i: Int) = graph.getJSONArray("nodes").getJSONObject(i).getString("name") + "/" +
      graph.getJSONArray("nodes").getJSONObject(i).getInt("column")
    val links = graph.getJSONArray("links")
    (0 until links.size).map(links.getJSONObject).map(l =>
      node(l.getInt("source")) + " > " + node(l.getInt("target")) + " " + l.getInt("value")).toSet
  }

  @Test def analyzeDrawsTheRepeatedPathsToAFault(): Unit = {
    val sesDF = sessions()
    assertEquals(Set("temp_warn/0 > pitch_warn/1 3", "pitch_warn/1 > grid_fault/2 5"), links(demo.analyze(sesDF, "grid_fault")))
    // With "1" as the third argument, the graph keeps only the step into grid_fault, now in
    // columns 0 and 1.
    assertEquals(Set("pitch_warn/0 > grid_fault/1 5"), links(demo.analyze(sesDF, "grid_fault", "1")))
  }
}
