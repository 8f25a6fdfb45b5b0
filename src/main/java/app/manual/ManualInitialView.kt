/*
 * Draws the manual's initial page, which has three bullet views; after inflation it turns drawing
 * on, and every draw passes bullets 1 and 2, then bullets 2 and 3, to drawConnector, linking them
 * as a chain.
 */
package app.manual

import android.graphics.Canvas
import android.view.View
import app.forge.ConnectorLayout
import com.dorrotia.controlapp.R
import com.dorrotia.controlapp.forge.ForgeManualActivity

class ManualInitialView(context: ForgeManualActivity) : ConnectorLayout(context) {
  override var contentId: Int = R.layout.forge_manual_initial
  lateinit var bullet1: View
  lateinit var bullet2: View
  lateinit var bullet3: View

  override fun onDraw(canvas: Canvas) {
    super.onDraw(canvas)
    drawConnector(canvas, bullet1, bullet2)
    drawConnector(canvas, bullet2, bullet3)
  }

  override fun inflateContent(layoutId: Int) {
    super.inflateContent(layoutId)
    // ViewGroups skip onDraw by default, so this is needed for the connectors to be drawn.
    setWillNotDraw(false)
    bullet1 = findViewById(R.id.bullet1)
    bullet2 = findViewById(R.id.bullet2)
    bullet3 = findViewById(R.id.bullet3)
  }
}
