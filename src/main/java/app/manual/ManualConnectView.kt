/*
 * Draws the manual's connect page, whose layout holds two bullet views; after inflation it turns
 * drawing on, and every draw passes the two bullets to drawConnector.
 */
package app.manual

import android.graphics.Canvas
import android.view.View
import app.forge.ConnectorLayout
import com.dorrotia.controlapp.R
import com.dorrotia.controlapp.forge.ForgeManualActivity

class ManualConnectView(context: ForgeManualActivity) : ConnectorLayout(context) {
  override var contentId: Int = R.layout.forge_manual_connect
  lateinit var bullet1: View
  lateinit var bullet2: View

  /**
   * The bullets are lateinit, so a draw before inflateContent has run throws.
   */
  override fun onDraw(canvas: Canvas) {
    super.onDraw(canvas)
    drawConnector(canvas, bullet1, bullet2)
  }

  override fun inflateContent(layoutId: Int) {
    super.inflateContent(layoutId)
    // ViewGroups skip onDraw by default, so without this line onDraw would not be called.
    setWillNotDraw(false)
    bullet1 = findViewById(R.id.bullet1)
    bullet2 = findViewById(R.id.bullet2)
  }
}
