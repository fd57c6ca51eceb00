package cn.elrovan.dasuan.analysis.spath.sankey

/** Drawing settings that the graph generator hands to the renderer. */
object Config {
  /** How the renderer aligns the nodes: "left" or "right". */
  var justifyArgument = "left"
}
