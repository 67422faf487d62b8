/*
 * Reports whether the 0x08 bit is set in an int value.
 */
package com.mivorio.dev245803.app705674;

public final class FlagUtils
{
    public static boolean isFlagSet(int color)
    {
        return (color & 0x08) != 0;
    }
}
