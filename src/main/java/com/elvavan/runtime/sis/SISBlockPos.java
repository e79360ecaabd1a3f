/*
 * Integer block coordinates of a ray hit, compared field by field during verification.
 */
package com.elvavan.runtime.sis;

public record SISBlockPos(
        int x,
        int y,
        int z
) {
}
