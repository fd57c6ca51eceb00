// Stand-in for the visualisation task server's config beans, which can't be had here: each holds
// the chart type a task is drawn as.
package cn.elrovan.bigdata.taskserver.bean.viz.config

import scala.beans.BeanProperty

import cn.elrovan.bigdata.taskserver.bean.viz.viztype.{VizTypeForDF, VizTypeForSPath}

class VizDFConfig {
  @BeanProperty var vizType: VizTypeForDF.Value = _
}

class VizSpathConfig {
  @BeanProperty var vizType: VizTypeForSPath.Value = _
}
