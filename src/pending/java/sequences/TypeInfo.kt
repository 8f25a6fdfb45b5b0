/*
 * An open class that inherits everything from ImageUtils and adds nothing.
 */
package sequences

import app.image.ImageUtils

open class TypeInfo : ImageUtils()
