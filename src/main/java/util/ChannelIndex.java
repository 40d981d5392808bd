/*
 * indexOf only subtracts one, so 0 gives -1 and Integer.MIN_VALUE wraps to Integer.MAX_VALUE.
 */
package util;

/**
 * Turns a one-based setting or interface number into a zero-based index: settings 1 and 2 give
 * rows 0 and 1, interface types 2 and 3 give 1 and 2.
 */
public final class ChannelIndex
{
    public static int indexOf(int value)
    {
        return value - 1;
    }
}
