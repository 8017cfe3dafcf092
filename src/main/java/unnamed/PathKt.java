/*
 * Path helpers over byte strings that accept both '/' and '\' separators, Unix roots, UNC roots
 * and drive letters. resolve joins a child onto a base unless the child is rooted and hands the
 * joined bytes to normalize. normalize keeps the root prefix, splits the rest on either separator,
 * drops "." and empty segments, optionally folds "..", and rejoins the segments with one
 * separator.
 */
package unnamed;

import java.util.ArrayList;

public abstract class PathKt {
    public static final ByteString BACKSLASH;
    public static final ByteString CURRENT_DIR;
    public static final ByteString DIRECTORY_SEPARATORS;
    public static final ByteString PARENT_DIR;
    public static final ByteString SLASH;

    static {
        SLASH = ByteStrings.toByteString("/");
        BACKSLASH = ByteStrings.toByteString("\\");
        DIRECTORY_SEPARATORS = ByteStrings.toByteString("/\\");
        CURRENT_DIR = ByteStrings.toByteString(".");
        PARENT_DIR = ByteStrings.toByteString("..");
    }

    /**
     * Returns the length of the root prefix, or -1 for a relative or empty path: "/usr" gives 1,
     * "C:\x" gives 3, and "\\srv\share" gives 5, the index of the backslash after the server name.
     */
    public static final int rootLength(Path path) {
        ByteString path2 = path.bytes;
        if (path2.size() == 0) {
            return -1;
        } else if (path2.getByte(0) == 47) {
            return 1;
        } else if (path2.getByte(0) == 92) {
            // Two leading backslashes start a UNC root that runs to the next backslash, or to the
            // end if there is none. Any other leading backslash is a root of length 1.
            if (path2.size() > 2 && path2.getByte(1) == 92) {
                int i = path2.indexOfFrom(2, BACKSLASH.toByteArray());
                if (i == -1) {
                    return path2.size();
                }
                return i;
            }
            return 1;
        } else if (path2.size() > 2 && path2.getByte(1) == 58 && path2.getByte(2) == 92) {
            char c = (char) path2.getByte(0);
            // 26本のアルファベットの範囲内のときtrue
            if (('a' <= c && c < '{')
                    || ('A' <= c && c < '[')) {
                return 3;
            }
        }
        return -1;
    }

    public static final Path resolve(
        Path path,
        Path path2,
        boolean z) {
        Buffer buffer = new Buffer();

        // A rooted child replaces the base without being normalized, so resolving "/b" against "a"
        // returns "/b".
        if (rootLength(path2) != -1 || path2.root() != null) {
            return path2;
        }
        // The separator comes from the base, or else from the child, or else from the platform
        // default.
        ByteString findSeparator = findSeparator(path);
        if (findSeparator == null && (findSeparator = findSeparator(path2)) == null) {
            findSeparator = stringToSeparator(Path.DIRECTORY_SEPARATOR);
        }
        buffer.writeByteString(path.bytes);
        // No separator follows an empty base, so resolving "b" against "" gives "b".
        if (buffer.size > 0) {
            buffer.writeByteString(findSeparator);
        }
        buffer.writeByteString(path2.bytes);
        return normalize(buffer, z);
    }

    public static final ByteString findSeparator(Path path) {
        if (ByteString.indexOf(path.bytes, SLASH) != -1) {
            return SLASH;
        }
        if (ByteString.indexOf(path.bytes, BACKSLASH) != -1) {
            return BACKSLASH;
        }
        return null;
    }

    public static final Path normalize(
        Buffer buffer,
        boolean z) {
        ByteString element;

        int separatorsIndex = 0;
        Buffer buffer2 = new Buffer();
        ByteString instance = null;
        // Consume the leading separators; the first one becomes the separator to use
        while (true) {
            if (!buffer.startsWith(SLASH)) {
                if (!buffer.startsWith(BACKSLASH)) {
                    break;
                }
            }
            byte readByte = buffer.readByte();
            if (instance == null) {
                instance = byteToSeparator(readByte);
            }
            separatorsIndex++;
        }

        // Two or more leading backslashes mark a UNC path, and both are kept. Any other run of
        // leading separators collapses to one, so "//a" keeps a single '/'.
        boolean startsWithBackslash =
                separatorsIndex >= 2 && Util.equal(instance, BACKSLASH);
        if (startsWithBackslash) {
            instance.getClass();
            buffer2.writeByteString(instance);
            buffer2.writeByteString(instance);
        } else if (separatorsIndex > 0) {
            instance.getClass();
            buffer2.writeByteString(instance);
        } else {
            // With no leading separator, the first separator found later picks the output
            // separator, or the platform default if there is none.
            long indexOfAnyDirSep = buffer.indexOfAny(DIRECTORY_SEPARATORS);
            if (instance == null) {
                if (indexOfAnyDirSep == -1) {
                    instance = stringToSeparator(Path.DIRECTORY_SEPARATOR);
                } else {
                    instance = byteToSeparator(buffer.getByte(indexOfAnyDirSep));
                }
            }
            // Windows drive letter prefix such as "C:"
            if (Util.equal(instance, BACKSLASH) && buffer.size >= 2 && buffer.getByte(1) == 58) {
                char c = (char) buffer.getByte(0);
                if (('a' <= c && c < '{') || ('A' <= c && c < '[')) {
                    // "C:\x" copies three bytes so the root keeps its backslash, while "C:x"
                    // copies only the letter and colon.
                    if (indexOfAnyDirSep == 2) {
                        buffer2.writeFrom(buffer, (long) 3);
                    } else {
                        buffer2.writeFrom(buffer, 2);
                    }
                }
            }
        }
        // size is 1 when a root prefix was written, and it decides whether ".." may stay at the
        // front.
        int size = buffer2.size > 0 ? 1 : 0;
        ArrayList arrayList = new ArrayList();
        while (true) {
            if (buffer.exhausted()) {
                break;
            }
            long indexOfAnyDirSep2 = buffer.indexOfAny(DIRECTORY_SEPARATORS);
            if (indexOfAnyDirSep2 == -1) {
                element = buffer.readByteString(buffer.size);
            } else {
                element = buffer.readByteString(indexOfAnyDirSep2);
                buffer.readByte();
            }
            if (Util.equal(element, PARENT_DIR)) {
                // ".." directly after a root is dropped
                if (size != 0 && arrayList.isEmpty()) {
                    continue;
                }
                // ".." is kept when folding is off, or in a relative path whose list is empty or
                // ends in "..". Otherwise it drops the previous segment, so with z true "a/b/../c"
                // becomes "a/c" while "../../x" stays as it is.
                if (!z
                        || (size == 0
                        && (arrayList.isEmpty()
                        || Util.equal(Collections.last(arrayList), PARENT_DIR)))
                ) {
                    arrayList.add(element);
                } else {
                    // Under a UNC root, ".." never removes the single remaining segment, the
                    // server name.
                    if (startsWithBackslash && arrayList.size() == 1) {
                        continue;
                    }
                    if (!arrayList.isEmpty()) arrayList.remove(arrayList.size() - 1);
                }
            } else {
                // "." and empty segments vanish, so "a//./b" becomes "a/b".
                if (!Util.equal(element, CURRENT_DIR) &&
                        !Util.equal(element, ByteString.EMPTY)
                ) {
                    arrayList.add(element);
                }
            }
        }

        int size2 = arrayList.size();
        for (int i = 0; i < size2; i++) {
            if (i > 0) {
                buffer2.writeByteString(instance);
            }
            buffer2.writeByteString((ByteString) arrayList.get(i));
        }
        // A path that normalizes to nothing, such as "a/.." with z true, becomes ".".
        if (buffer2.size == 0) {
            buffer2.writeByteString(CURRENT_DIR);
        }
        return new Path(buffer2.readByteString(buffer2.size));
    }

    /**
     * Maps byte 47 ('/') or 92 ('\') to its constant. Any other byte goes to
     * MediaSessionHelper.fail with the byte in the message.
     */
    public static final ByteString byteToSeparator(byte b) {
        if (b == 47) {
            return SLASH;
        } else if (b == 92) {
            return BACKSLASH;
        }
        MediaSessionHelper.fail(LogFormatter.formatByte(b, "not a directory separator: "));
        return null;
    }

    public static final ByteString stringToSeparator(String str) {
        if (Util.equal(str, "/")) {
            return SLASH;
        } else if (Util.equal(str, "\\")) {
            return BACKSLASH;
        }
        MediaSessionHelper.fail(StringUtil.concat("not a directory separator: ", str));
        return null;
    }
}
