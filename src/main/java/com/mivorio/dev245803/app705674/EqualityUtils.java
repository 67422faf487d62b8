package com.mivorio.dev245803.app705674;

/**
 * Equality helpers for equals implementations.
 */
final class EqualityUtils
{
    /**
     * Compares int fields by value, for equals implementations.
     */
    static boolean equal(int a, int b)
    {
        return a == b;
    }
}
