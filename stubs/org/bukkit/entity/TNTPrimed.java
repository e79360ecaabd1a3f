// Stand-in for the server API's TNTPrimed: a lit TNT entity.
package org.bukkit.entity;

import org.bukkit.Location;

public class TNTPrimed extends Entity {

    public TNTPrimed(Location location) {
        super(location, 0.98);
    }
}
