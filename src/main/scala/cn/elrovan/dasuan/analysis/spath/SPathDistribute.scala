package cn.elrovan.dasuan.analysis.spath

import net.sf.json.{JSONArray, JSONObject}
import org.apache.spark.sql.{Column, DataFrame, SQLContext}
import org.apache.spark.sql.functions.{col, expr}

/**
 * Finds, in each partition of a DataFrame, the runs of rows that match a pattern of symbols, and
 * reports a record for each run. The statement reads:
 * PARTITION BY p ORDER BY t PATTERN('X*.Z') SYMBOLS(pred AS X, pred AS Z)
 * RESULT(Accumulate (c OF ANY) AS name) ORDER BY o
 */
object SPathDistribute {

  /** One step of a pattern: a symbol that must stand for from min to max consecutive rows. */
  private case class Step(symbol: String, min: Int, max: Int)

  private val commas = ",(?=(?:[^']*'[^']*')*[^']*$)"

  private def items(list: String): Seq[String] = list.split(commas).map(_.trim).filter(_.nonEmpty)

  private def find(regex: String, statement: String): Seq[Seq[String]] =
    regex.r.findAllMatchIn(statement).map(_.subgroups).toList

  private val StepForm = """(\w+)(\*|\+|\?|\{(\d+)(?:,(\d+))?\})?""".r

  private def parseStep(step: String): Step = step.trim match {
    case StepForm(symbol, null, _, _) => Step(symbol, 1, 1)
    case StepForm(symbol, "*", _, _) => Step(symbol, 0, Int.MaxValue)
    case StepForm(symbol, "+", _, _) => Step(symbol, 1, Int.MaxValue)
    case StepForm(symbol, "?", _, _) => Step(symbol, 0, 1)
    case StepForm(symbol, _, n, null) => Step(symbol, n.toInt, n.toInt)
    case StepForm(symbol, _, n, m) => Step(symbol, n.toInt, m.toInt)
  }

  /** The end of the longest run of labels from `from` that the steps from `k` on match. */
  private def longest(steps: Seq[Step], labels: Seq[String], k: Int, from: Int): Option[Int] =
    if (k == steps.size) Some(from)
    else {
      val step = steps(k)
      val run = labels.drop(from).takeWhile(_ == step.symbol).size
      (step.min to math.min(run, step.max)).flatMap(n => longest(steps, labels, k + 1, from + n)).reduceOption(_ max _)
    }

  def compute(df: DataFrame, sqlContext: SQLContext, statement: String,
              selectionPolicy: String, searchMode: String): JSONArray = {
    if (selectionPolicy != "ALL_TRUE_LEAST_POLICY")
      throw new IllegalArgumentException("Unknown selection policy: " + selectionPolicy)
    if (searchMode != "findPatternLongest")
      throw new IllegalArgumentException("Unknown search mode: " + searchMode)
    val partitionCol = find("(?i)PARTITION\\s+BY\\s+(\\w+)", statement).head.head
    val orders = find("(?i)ORDER\\s+BY\\s+(\\w+)", statement).map(_.head)
    val steps = find("(?i)PATTERN\\s*\\(\\s*'([^']*)'", statement).head.head.split("\\.").map(parseStep).toList
    val Seq(symbolList, resultList) = find("(?is)SYMBOLS\\s*\\((.*)\\)\\s*RESULT\\s*\\((.*)\\)", statement).head
    val symbols = items(symbolList).map { item =>
      val Seq(predicate, name) = find("(?is)(.+)\\s+as\\s+(\\w+)$", item).head
      (name, predicate)
    }
    val results = items(resultList).map { item =>
      find("(?i)^Accumulate\\s*\\(\\s*(\\w+)\\s+OF\\s+ANY\\s*\\)\\s+AS\\s+(\\w+)$", item) match {
        case Seq(Seq(column, name)) => (column, name)
        case _ => throw new IllegalArgumentException("Unknown result: " + item)
      }
    }
    // Each row carries its partition, its order, a flag for each symbol and the accumulated columns.
    val columns: Seq[Column] = Seq(col(partitionCol), col(orders.head)) ++
      symbols.map(s => expr(s._2)) ++ results.map(r => col(r._1))
    val names = symbols.map(_._1)
    val matches = df.select(columns: _*).rdd.map(row => (row.get(0), row.toSeq)).groupByKey().flatMap { case (partition, group) =>
      val rows = group.toSeq.sortWith((a, b) => a(1).asInstanceOf[Comparable[Any]].compareTo(b(1)) < 0)
      // The row stands for the first symbol whose predicate is true for it.
      val labels = rows.map(row => names.indices.find(i => row(2 + i) == true)
        .map(names).getOrElse(""))
      var from = 0
      var found = List[Seq[(String, String)]]()
      while (from < rows.size) {
        longest(steps, labels, 0, from) match {
          case Some(end) if end > from =>
            val run = rows.slice(from, end)
            found ::= (partitionCol -> partition.toString) +: results.indices.map(i =>
              results(i)._2 -> run.map(_(2 + names.size + i)).mkString("[", ", ", "]"))
            from = end
          case _ => from += 1
        }
      }
      found.reverse
    }.collect().sortBy(_.toMap.apply(orders.last))
    val array = new JSONArray()
    matches.foreach { record =>
      val json = new JSONObject()
      record.foreach { case (key, value) => json.put(key, value) }
      array.add(json)
    }
    array
  }
}
