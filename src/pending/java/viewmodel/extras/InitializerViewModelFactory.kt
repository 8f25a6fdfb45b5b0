package viewmodel.extras

import androidx.lifecycle.c0_2
import androidx.lifecycle.e0_2

/**
 * A factory that creates instances with the given [initializers].
 * When several initializers match a class, the last one is used.
 */
public class InitializerViewModelFactory(
    private vararg val initializers: ViewModelInitializer<*>
) : e0_2.a_2 {

    override fun b(modelClass: Class<*>, extras: MutableCreationExtras): c0_2 {
        var viewModel: c0_2? = null
        // The loop never breaks, so a later matching initializer overrides an earlier one.
        for (initializer in initializers) {
            if (initializer.clazz == modelClass) {
                // A later match whose result is not a c0_2 resets this to null.
                viewModel = initializer.initializer.invoke(extras) as? c0_2
            }
        }
        // If nothing matches, or the last match gives no c0_2, this throws.
        if (viewModel != null) {
            return viewModel
        } else {
            throw IllegalArgumentException("No initializer set for given class ${modelClass.name}")
        }
    }
}
