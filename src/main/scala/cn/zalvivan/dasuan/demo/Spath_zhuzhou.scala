/*
 * Reads one table over JDBC into a local Spark context and publishes a series of charts built from
 * it. The constructor opens the connection once, and every method queries the shared jdbcDF
 * through SQLContext temp tables. dataLoad charts a histogram of the time gaps between events.
 * sessionize groups each generator's rows into time-window sessions. sessionCnt and analyze both
 * take that session DataFrame: sessionCnt publishes count charts and returns the fault codes, and
 * analyze builds a sankey of the event paths that lead to one fault code.
 */
package cn.zalvivan.dasuan.demo

import org.apache.spark.sql.{DataFrame, Row}
import net.sf.json._

import cn.elrovan.bigdata.taskserver.bean.viz.config.{VizDFConfig, VizSpathConfig}
import cn.elrovan.bigdata.taskserver.bean.viz.viztype.{VizTypeForDF, VizTypeForSPath}
import cn.elrovan.dasuan.Dvalue
import cn.elrovan.dasuan.analysis.spath.SPathDistribute
import cn.elrovan.dasuan.analysis.spath.sankey.{Config, SPathGraphGenOnline, SPathVizConfig}
import cn.elrovan.dasuan.Sessionize
import cn.elrovan.dasuan.utils.Spark_Log
import cn.elrovan.viz.analysis.Visualize
import org.apache.spark.{SparkConf, SparkContext}
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types._

class Spath_zhuzhou (uri:String,user:String,pwd:String,var tableName:String){

  Spark_Log()
  val conf = new SparkConf().setMaster("local[*]").setAppName("Spath_demo")
  val sc = new SparkContext(conf)

  val sqlContext = new org.apache.spark.sql.SQLContext(sc)
  
  //one time connect DB
  var jdbcDF:DataFrame = null
  // This call must stay below the sqlContext field, because the class body runs top to bottom and
  // initDB reads sqlContext; placed earlier, it would find it still null.
  initDB(uri,user,pwd,tableName)
  /**connect and select the DB
    *
    * @param uri       JDBC uri of the database
    * @param user      database user
    * @param pwd       database password
    * @param tableName table to load
    * @return Unit
    */
  def initDB(uri:String,user:String,pwd:String,tableName:String): Unit = {
    // The field is overwritten because dataLoad registers jdbcDF under this name and queries it by
    // the same name.
    this.tableName=tableName
    val address=uri+"?user="+user+"&password="+pwd
    //connect DB and get data
    jdbcDF= sqlContext.read.format("jdbc").options(
      Map("url" -> address,
        "dbtable" -> tableName)).load()
  }

  def dataLoad(devField: String, timeField: String, binSize: Long) = {
    // data loads
    jdbcDF.registerTempTable(tableName)

    val zhuzhouDF = sqlContext.sql("SELECT "+ devField +"," + timeField +" FROM "+ tableName +" ORDER BY "+ devField +","+ timeField)

    //Get the distribution
    val diff = new Dvalue()
    val diffDF = diff.timeDiff(zhuzhouDF,timeField,devField)   //diff DataFrame

    //get bin size
    val diffArr = diffDF.select("diff").map{row =>  Row((row.getLong(0) / (3600l * 1000 * binSize)) * (binSize))}

    val schemaString = "size"

    val schema =
      StructType(
        Seq(StructField(schemaString,LongType,true)))

    val tmDF = sqlContext.createDataFrame(diffArr,schema)

    // With binSize 1, only the sizes 0 to 19 survive, so the bar chart covers gaps under twenty
    // hours.
    val binDF = tmDF.groupBy("size").count().orderBy(col("size")).filter(col("size") < binSize * 20 )            //将小于binsize*20 过滤出来

    val dfconf = new VizDFConfig()
    dfconf.setVizType(VizTypeForDF.BAR)

    val taskId = Visualize.forDFByName(dfconf,1,binDF,"Spth_demo_step2", "*")

    taskId
  }
  /**
    *
    * @param timeCol,    时间列
    * @param range,      时间范围:range小时
    * @param maxLen,     数量限制
    * @return dataFrame
    * @note Session Window
    */
  def sessionize(timeCol:String, errCol:String, errType:String,range: Long, maxLen: Int) = {
    jdbcDF.registerTempTable("dataDF") //-- 注册表名
    // The query names generator_id directly, so the table must have that column whatever fields
    // the caller passes.
    val logDF = sqlContext.sql("SELECT generator_id,"+ timeCol +","+ errCol +","+ errType +" FROM dataDF  ORDER BY generator_id,"+ timeCol)

    val ses = new Sessionize()
    // The range in hours is turned into milliseconds, and the time and group columns are passed by
    // their position in logDF. The result is expected to carry a sessionID column, which
    // sessionCnt and analyze query.
    val sesDF = ses.byTimeRangeWithGroup(logDF,3600l * 1000 * range,logDF.columns.indexOf(timeCol),maxLen,logDF.columns.indexOf("generator_id"))

    sesDF
  }

  //Spark SQL - DataFrame
  def sessionCnt(sesDF:DataFrame,timeCol:String, errCol:String, errType:String) = {
    sesDF.registerTempTable("sesDF")

    val sessCntDF = sqlContext.sql("SELECT generator_id,COUNT(distinct sessionID) as sessCnt " +
      " FROM sesDF " +
      " GROUP BY generator_id");
    // COUNT(distinct generator_id, sessionID) counts device-session pairs, so a code raised many
    // times in one session of one generator counts once. Only rows whose errType column equals the
    // alarm literal are kept.
    val warningDF = sqlContext.sql("SELECT "+errCol+" AS alarm,COUNT(distinct generator_id,sessionID) as alarmCnt " +
      " FROM sesDF WHERE "+errType+"='警告' GROUP BY "+errCol+" ORDER BY alarmCnt DESC")   // DESC/ASC descend/ascend
    val faultDF = sqlContext.sql("SELECT "+errCol+" AS fault,COUNT(distinct generator_id,sessionID) as faultCnt " +
      " FROM sesDF WHERE "+errType+"='故障' GROUP BY "+errCol+" ORDER BY faultCnt DESC")

    // Counts the rows for each code and generator pair, and HAVING drops the pairs seen only once.
    val rectangleDF = sqlContext.sql("SELECT "+ errCol +" AS alarm,generator_id,COUNT(*) as Cnt " +
      " FROM sesDF" +
      " GROUP BY "+ errCol +",generator_id" +
      " HAVING Cnt > 1 " +
      " ORDER BY alarm,generator_id,Cnt DESC")
    // Cnt is turned into a double and generator_id into a string before the treemap is built from
    // newRec1.
    val newRec = rectangleDF.withColumn("Cnt",rectangleDF("Cnt").cast(DoubleType))
    val newRec1 = newRec.withColumn("generator_id",rectangleDF("generator_id").cast(StringType));

    // Each count here runs a separate Spark job over the session table.
    println("rectangleDF count"+rectangleDF.count())
    println("task1 count"+sessCntDF.count())
    println("task2 count"+warningDF.count())
    println("task3 count"+faultDF.count())
    println("task4 count"+newRec1.count())

    val dfconf = new VizDFConfig()
    dfconf.setVizType(VizTypeForDF.BAR)
    // nanoTime differences divided by 1000000 give milliseconds, so each print measures one
    // Visualize call.
    val t0: Double = System.nanoTime()
    val taskId1 = Visualize.forDFByName(dfconf,1,sessCntDF,"Spth_demo_step3_1", "*")
    val t1: Double = System.nanoTime()
    println("task1 Elapsed time " + (t1 - t0)/1000000.0 + " msecs")

    val t2: Double = System.nanoTime()
    val taskId2 = Visualize.forDFByName(dfconf,1,warningDF,"Spth_demo_step3_2", "*")
    val t3: Double = System.nanoTime()
    println("task2 Elapsed time " + (t3 - t2)/1000000.0 + " msecs")

    val t4: Double = System.nanoTime()
    val taskId3 = Visualize.forDFByName(dfconf,1,faultDF,"Spth_demo_step3_3", "*")
    val t5: Double = System.nanoTime()
    println("task3 Elapsed time " + (t5 - t4)/1000000.0 + " msecs")

    val dftreeconf = new VizDFConfig()
    dftreeconf.setVizType(VizTypeForDF.TREEMAP)
    val t6: Double = System.nanoTime()
    val taskId4 = Visualize.forDFByName(dftreeconf,1,newRec1,"Spth_demo_step3_4", "*")
    val t7: Double = System.nanoTime()
    println("task4 Elapsed time " + (t7 - t6)/1000000.0 + " msecs")


    println("fault count"+faultDF.select("fault").count())
    // The distinct fault codes are collected to the driver and returned; main then runs analyze
    // once for each of them.
    val fault_Arr = faultDF.select("fault").rdd.map{r =>
      println("fault item: "+r(0).toString())
      r(0).toString()
    }.collect()

    // 返回任务的id
    (taskId1, taskId2, taskId3, taskId4, fault_Arr)
  }

  //Model analysis
  def analyze(sesDF:DataFrame, errType:String, preNum:String = "*",
              selectionPolicy: String = "ALL_TRUE_LEAST_POLICY",
              searchMode: String = "findPatternLongest") = {

    //SQL like statement
    val str =
      // With preNum "*", the pattern becomes X*.Z; with "3", it becomes X{3}.Z.
      if (preNum == "*")
        "*"
      else
        s"{$preNum}"

    // X matches rows whose tag_new differs from the given code, and Z matches rows that carry the
    // code with the fault log type. This statement names tag_new, log_type and occurrency_tm
    // directly, whatever columns sessionCnt was given.
    val sqlStatm = s"PARTITION by sessionID " +
      s"ORDER BY occurrency_tm " +
      s"PATTERN('X$str.Z') " +
      s"SYMBOLS(tag_new != '$errType' as X," +
      s"tag_new = '$errType' AND log_type = '故障' as Z," +
      s") " +
      s"RESULT(Accumulate (tag_new OF ANY) AS err_accumulate_any, " +
      s") ORDER BY sessionID"

    val pathResult = SPathDistribute.compute(sesDF, sqlContext, sqlStatm, selectionPolicy, searchMode)

    //JSON.read -- read String into dataFrame
    val pathResult_rdd = sc.parallelize (Seq(pathResult.toString ()))
    // The computed result is turned back into a string and read as JSON, which yields a DataFrame
    // with err_accumulate_any and sessionID.
    val pathResult_df = sqlContext.read.json(pathResult_rdd)
    // Keeps only the accumulated paths that occur in more than one row.
    val pathResultFilter_df = pathResult_df.groupBy ("err_accumulate_any").count ().filter(col("count") > 1).toDF("errType", "cnt")
    // The inner join drops every row whose path was filtered out, keeping its session id.
    val pathResultMain_df = pathResult_df.join(pathResultFilter_df, pathResult_df("err_accumulate_any") === pathResultFilter_df("errType"))
        .select("err_accumulate_any", "sessionID")

    // The rows are joined as text into one JSON array string so that JSONArray.fromObject can
    // parse them.
    val jsonStringAll = pathResultMain_df.toJSON.collect ().mkString("[", ",", "]")
    val jsonArrayAll = JSONArray.fromObject (jsonStringAll)

    //Spath Graph Transformation
    val visSql =
      s"SPATHVIZ(" +
        s"Path_Col ('err_accumulate_any'), " +
        s"Graph_Type ('sankey'))"

    // Both static settings are assigned before the viz config and the graph generator are created.
    Config.justifyArgument = "right"
    SPathVizConfig.justifyArgument = "right"
    val spathVizConfig = new SPathVizConfig(visSql)
    val sPathGraphGenOnline = new SPathGraphGenOnline
    val resultJson = sPathGraphGenOnline.operate(jsonArrayAll, spathVizConfig)

    //Visualize
    val jsonconf = new VizSpathConfig()
    jsonconf.setVizType(VizTypeForSPath.SANKEY)
    val taskId = Visualize.forSPath(jsonconf,resultJson,"Spth_demo_step4")

    taskId
  }
}

object Spath_zhuzhou {
  /** Runs the four steps on a table: args are the JDBC uri, the user, the password and the table. */
  def main(args: Array[String]): Unit = {
    // The pattern throws a MatchError unless exactly four arguments are given.
    val Array(uri, user, pwd, tableName) = args
    val demo = new Spath_zhuzhou(uri, user, pwd, tableName)
    println("step2 task: " + demo.dataLoad("generator_id", "occurrency_tm", 1))
    // Sessions span one hour, with maxLen 1000, and are grouped by generator_id.
    val sesDF = demo.sessionize("occurrency_tm", "tag_new", "log_type", 1, 1000)
    val (taskId1, taskId2, taskId3, taskId4, faults) = demo.sessionCnt(sesDF, "occurrency_tm", "tag_new", "log_type")
    println("step3 tasks: " + Seq(taskId1, taskId2, taskId3, taskId4).mkString(", "))
    faults.foreach(fault => println("step4 task for " + fault + ": " + demo.analyze(sesDF, fault)))
    // Stopping the context ends the local Spark run after all charts have been submitted.
    demo.sc.stop()
  }
}
