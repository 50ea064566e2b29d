/*
 * Abstract RootDirBase subclass that passes its root directory through unchanged.
 */
package unnamed

import java.io.File

abstract class FileRootStore(
    rootDir: File
) : RootDirBase(
    rootDir
)
