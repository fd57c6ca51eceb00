// Stand-in for the visualisation service, which can't be had here: instead of submitting a task it
// writes the task, with all it was handed, as a JSON file named by its task id into the folder
// given by the system property "viz.tasks.dir" (default target/viz-tasks), and returns the id.
package cn.elrovan.viz.analysis

import java.io.File
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.util.UUID

import net.sf.json.{JSONArray, JSONObject}
import org.apache.spark.sql.DataFrame

import cn.elrovan.bigdata.taskserver.bean.viz.config.{VizDFConfig, VizSpathConfig}

object Visualize {

  def forDFByName(config: VizDFConfig, mode: Int, df: DataFrame, name: String, columns: String): String = {
    val data = JSONArray.fromObject(df.toJSON.collect().mkString("[", ",", "]"))
    write(name, config.getVizType.toString, data, "mode" -> Int.box(mode), "columns" -> columns)
  }

  def forSPath(config: VizSpathConfig, graph: JSONObject, name: String): String =
    write(name, config.getVizType.toString, graph)

  private def write(name: String, vizType: String, data: AnyRef, args: (String, AnyRef)*): String = {
    val taskId = UUID.randomUUID().toString
    val task = new JSONObject()
    task.put("taskId", taskId)
    task.put("name", name)
    task.put("vizType", vizType)
    args.foreach { case (key, value) => task.put(key, value) }
    task.put("data", data)
    val dir = new File(System.getProperty("viz.tasks.dir", "target/viz-tasks"))
    dir.mkdirs()
    Files.write(new File(dir, taskId + ".json").toPath, task.toString(2).getBytes(StandardCharsets.UTF_8))
    taskId
  }
}
