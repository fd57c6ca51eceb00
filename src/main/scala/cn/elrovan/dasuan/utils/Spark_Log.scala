package cn.elrovan.dasuan.utils

import org.apache.log4j.{Level, Logger}

/** Quiets Spark's log4j loggers to warnings, so a job's own output stands out. */
object Spark_Log {
  def apply(): Unit =
    Seq("org.apache.spark", "org.spark-project", "akka").foreach(Logger.getLogger(_).setLevel(Level.WARN))
}
