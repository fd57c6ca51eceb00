/*
 * Checks session splitting and per-id time gaps on one-partition DataFrames whose rows are given
 * out of time order. Session ids are expected as each session's first time in milliseconds,
 * written as a string. Bad arguments must raise MyException, and a session over its maximum length
 * must fail the job when it runs.
 */
package cn.elrovan.dasuan

import java.sql.Timestamp

import org.apache.spark.{SparkConf, SparkContext, SparkException}
import org.apache.spark.sql.{DataFrame, Row, SQLContext}
import org.apache.spark.sql.functions.{col, lit}
import org.apache.spark.sql.types._
import org.junit.{AfterClass, BeforeClass, Test}
import org.junit.Assert._

object TimeSeriesTest {
  var sc: SparkContext = _
  var sqlContext: SQLContext = _

  @BeforeClass def start(): Unit = {
    // One SparkContext on two local threads serves every test in the class and is stopped after
    // the last one.
    sc = new SparkContext(new SparkConf().setMaster("local[2]").setAppName("TimeSeriesTest"))
    sqlContext = new SQLContext(sc)
  }

  @AfterClass def stop(): Unit = sc.stop()
}

class TimeSeriesTest {
  import TimeSeriesTest._

  /**
   * Row times are t0 plus an offset in ms, so expected session ids are (t0 + offset).toString.
   */
  private val t0 = 1577836800000L

  /** One partition of (id, time, tag, type) rows, in the given order; times in ms after t0. */
  private def logs(rows: (Int, Long)*): DataFrame = sqlContext.createDataFrame(
    sc.parallelize(rows.map { case (id, ms) => Row(id, new Timestamp(t0 + ms), "tag", "type") }, 1),
    StructType(Seq(StructField("id", IntegerType), StructField("time", TimestampType),
      StructField("tag", StringType), StructField("type", StringType))))

  /** Out of time order within each id, as rows may arrive after a shuffle. */
  private val twoIds = logs(1 -> 800L, 2 -> 5000L, 1 -> 0L, 2 -> 100L, 1 -> 2000L)

  @Test def byTimeRangeWithGroupSplitsEachIdAtGapsOverRange(): Unit = {
    val sessions = new Sessionize().byTimeRangeWithGroup(twoIds, 1000L, 1, 10, 0).collect()
    // For id 1 at 0, 800 and 2000 ms with a range of 1000, the row at 800 joins the session that
    // starts at 0, while the gap of 1200 before 2000 starts a new session; id 2's gap of 4900
    // splits its two rows.
    val expected = Seq(1 -> 0L, 1 -> 0L, 1 -> 2000L, 2 -> 100L, 2 -> 5000L).map(s => (s._1, (t0 + s._2).toString))
    assertEquals(expected, sessions.map(r => (r.getInt(1), r.getString(0))).toSeq.sorted)
    // The result puts sessionID first, so after this selection the id is read at index 2 instead
    // of 1.
    val timeLast = new Sessionize().byTimeRangeWithGroup(twoIds.select("tag", "id", "time"), 1000L, 2, 10, 1)
    assertEquals(Seq("sessionID", "tag", "id", "time"), timeLast.columns.toSeq)
    assertEquals(expected, timeLast.collect().map(r => (r.getInt(2), r.getString(0))).toSeq.sorted)
  }

  @Test def byTimeRangeFollowsRowOrderAcrossIds(): Unit = {
    val sessions = new Sessionize().byTimeRange(logs(1 -> 0L, 1 -> 800L, 2 -> 1500L, 2 -> 3000L), 1000L, 1).collect()
    // Gaps are taken between consecutive rows whatever their id: id 2's row at 1500 comes 700
    // after 800 and joins the session started at 0, and 3000 comes 1500 later, so it starts its
    // own.
    assertEquals(Seq(0L, 0L, 0L, 3000L).map(ms => (t0 + ms).toString), sessions.map(_.getString(0)).toSeq)
  }

  @Test def sessionizeTimeDiffGivesGapsPerId(): Unit = {
    val fiveColumns = twoIds.select(col("time"), col("tag"), col("type"), col("id"), lit(0))
    for (diffs <- Seq(new Sessionize().timeDiff(twoIds, 1, 0), new Sessionize().timeDiff(fiveColumns, 0, 3))) {
      assertEquals(Seq("id", "time", "diff", "group"), diffs.columns.toSeq)
      assertEquals(Seq(1 -> 0L, 1 -> 800L, 1 -> 1200L, 2 -> 0L, 2 -> 4900L),
        diffs.collect().map(r => (r.getInt(0), r.getLong(2))).toSeq.sorted)
    }
  }

  @Test def dvalueTimeDiffReadsTimestampsAndStrings(): Unit = {
    val diffs = new Dvalue().timeDiff(twoIds, "time", "id")
    assertEquals(Seq(1 -> 0L, 1 -> 800L, 1 -> 1200L, 2 -> 0L, 2 -> 4900L),
      diffs.collect().map(r => (r.getInt(0), r.getAs[Long]("diff"))).toSeq.sorted)
    val strings = sqlContext.createDataFrame(sc.parallelize(Seq(Row(7, "2020-01-01 00:00:01.500"),
      Row(7, "2020-01-01 00:00:00.000")), 1), StructType(Seq(StructField("id", IntegerType), StructField("time", StringType))))
    assertEquals(Seq(0L, 1500L), new Dvalue().timeDiff(strings, "time", "id").collect().map(_.getAs[Long]("diff")).toSeq)
  }

  @Test def illegalInputRaisesMyException(): Unit = {
    // fail raises an AssertionError, which the MyException case does not catch, so a call that
    // returns normally fails the test.
    Seq[() => Any](() => new Sessionize().byTimeRange(twoIds, 0L, 1),
      () => new Sessionize().byTimeRangeWithGroup(twoIds, 1000L, -1, 10, 0),
      () => new Sessionize().timeDiff(twoIds, -1, 0),
      () => new Dvalue().timeDiff(twoIds, null, "id")
    ).foreach(call => try { call(); fail("no MyException") } catch { case _: MyException => })
  }

  @Test def sessionLongerThanMaxLengthFailsTheJob(): Unit = {
    val sessions = new Sessionize().byTimeRange(logs(1 -> 0L, 1 -> 500L, 1 -> 900L), 1000L, 1, 2)
    // The three rows fall in one session, which is over the maximum of 2; the failure only shows
    // when collect runs the job.
    try { sessions.collect(); fail("no failure") }
    catch { case e: SparkException => assertTrue(e.getMessage.contains("session length more than the input max length")) }
  }
}
