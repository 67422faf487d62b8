package com.mivorio.dev245803.app705674;

import java.util.Arrays;

/**
 * Hash helpers for hashCode implementations.
 */
final class HashUtils
{
    /**
     * Combines a seed with the hash of an array's elements; a null array hashes as 0.
     */
    static int combine(int seed, Object[] values)
    {
        // For example, seed 1 and a null array give 31 * 1 + 0 = 31.
        return 31 * seed + Arrays.hashCode(values);
    }
}
