/*
 * Builds a sankey graph from path strings such as "[A, B, Z]". Each tag at a column becomes one
 * node, numbered in the order it is first seen. Each pair of adjacent tags in a path adds one to
 * the count of the link between their nodes. Nodes and links are written in insertion order, so
 * the same input gives the same ids.
 */
package cn.elrovan.dasuan.analysis.spath.sankey

import scala.collection.mutable

import net.sf.json.{JSONArray, JSONObject}

/** Turns paths into a sankey graph: a node for each tag in each column, a link for each step. */
class SPathGraphGenOnline {

  def operate(paths: JSONArray, config: SPathVizConfig): JSONObject = {
    val steps = (0 until paths.size).map { i =>
      paths.getJSONObject(i).getString(config.pathCol).stripPrefix("[").stripSuffix("]").split(", ").toSeq
    }
    val longest = if (steps.isEmpty) 0 else steps.map(_.size).max
    val nodes = mutable.LinkedHashMap[(String, Int), Int]()
    val links = mutable.LinkedHashMap[(Int, Int), Int]()
    steps.foreach { path =>
      // Right justification shifts a path so it ends in the last column: beside paths of three
      // tags, [B, Z] gets shift 1, so its B reuses node (B, 1).
      val shift = if (config.justify == "right") longest - path.size else 0
      val ids = path.zipWithIndex.map { case (tag, i) => nodes.getOrElseUpdate((tag, i + shift), nodes.size) }
      ids.zip(ids.tail).foreach(link => links(link) = links.getOrElse(link, 0) + 1)
    }
    val graph = new JSONObject()
    val nodeArray = new JSONArray()
    nodes.keys.foreach { case (tag, column) =>
      val node = new JSONObject()
      node.put("name", tag)
      node.put("column", Int.box(column))
      nodeArray.add(node)
    }
    val linkArray = new JSONArray()
    links.foreach { case ((source, target), value) =>
      val link = new JSONObject()
      link.put("source", Int.box(source))
      link.put("target", Int.box(target))
      link.put("value", Int.box(value))
      linkArray.add(link)
    }
    graph.put("nodes", nodeArray)
    graph.put("links", linkArray)
    graph.put("justify", Config.justifyArgument)
    graph
  }
}
