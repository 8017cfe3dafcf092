/*
 * Declares a FileProvider subclass that adds no behaviour of its own.
 */
package in.qall.mobile.push;

import androidx.core.content.FileProvider;

public final class QchatFileProvider extends FileProvider {
}
