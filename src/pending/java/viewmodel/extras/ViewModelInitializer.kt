package viewmodel.extras

import androidx.lifecycle.c0_2

/**
 * Pairs a class with the function that creates its instances.
 *
 * Add [ViewModelInitializer]s to an [InitializerViewModelFactory].
 */
public class ViewModelInitializer<T : c0_2>(
    public val clazz: Class<T>,
    public val initializer: (CreationExtras) -> T
)
