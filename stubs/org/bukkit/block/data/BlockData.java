// Stand-in for the server API's BlockData: the state of a block of one material.
package org.bukkit.block.data;

import org.bukkit.Material;

public record BlockData(Material material) {
}
