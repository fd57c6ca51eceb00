// Stand-in for the visualisation task server's chart types, which can't be had here: only the
// types the demo asks for.
package cn.elrovan.bigdata.taskserver.bean.viz.viztype

object VizTypeForDF extends Enumeration {
  val BAR, TREEMAP = Value
}

object VizTypeForSPath extends Enumeration {
  val SANKEY = Value
}
