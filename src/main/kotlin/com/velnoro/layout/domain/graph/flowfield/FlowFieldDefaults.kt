package com.velnoro.layout.domain.graph.flowfield

import kotlinx.serialization.json.Json

/**
 * Default flow-field config: the default layout params with preset visual
 * and render params.
 */
object FlowFieldDefaults {
  val defaultConfig: FlowFieldConfig = FlowFieldConfig(
    1,
    FlowFieldLayoutParams.Default,
    FlowFieldVisualParams(
      0.02, 0.3, 6.0, 0.5, -0.5, 0.0, true, 100.0, 30.0, 0.82, 572.244968654894, 17,
      FlowFieldRenderParams(
        1.8, 5984134, 12834047, listOf(3.4, 1.9, 1.0), listOf(0.08, 0.15, 0.44), 15265013, 9081766,
        16777215, 1500.0, 2.2, 40.0, 0.85, 0.14, 0.08, 48, 4.0, 12168191, 3.0, 15265013, 2.0, 3.0, 6.0, 4.0,
        659484, 0.8, 13.0, 16579837, 1.2, 12.0, 40.0,
      ),
    ),
  )

  /** Signature string of the JSON-encoded layout params of [config]. */
  fun encodeLayout(config: FlowFieldConfig, json: Json): String =
    sha256Hex(json.encodeToString(FlowFieldLayoutParams.serializer(), config.layout))
}
