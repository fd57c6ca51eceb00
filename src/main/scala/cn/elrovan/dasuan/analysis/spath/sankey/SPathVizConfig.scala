package cn.elrovan.dasuan.analysis.spath.sankey

/**
 * A path graph's settings, read from a statement such as
 * SPATHVIZ(Path_Col ('err_accumulate_any'), Graph_Type ('sankey')).
 */
class SPathVizConfig(statement: String) {

  private def argument(name: String): String =
    (s"(?i)$name\\s*\\(\\s*'([^']*)'\\s*\\)").r.findFirstMatchIn(statement).map(_.group(1)).orNull

  /** The column that holds each path, as "[a, b, c]". */
  val pathCol: String = argument("Path_Col")
  val graphType: String = argument("Graph_Type")
  if (graphType != "sankey")
    throw new IllegalArgumentException("Unknown graph type: " + graphType)
  /** "left" puts a path's steps in columns from its start, "right" ends every path in the last one. */
  val justify: String = SPathVizConfig.justifyArgument
}

object SPathVizConfig {
  var justifyArgument = "left"
}
