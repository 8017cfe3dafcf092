/*
 * Declares a FileProviderBase subclass that adds no behaviour of its own.
 */
package in.qall.mobile.push;

import unnamed.FileProviderBase;

public final class QchatFileProvider extends FileProviderBase {
}
