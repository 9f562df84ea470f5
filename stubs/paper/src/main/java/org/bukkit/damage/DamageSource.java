// Stand-in of the Paper API: org.bukkit.damage.DamageSource, what caused damage (no members are called).
package org.bukkit.damage;

public interface DamageSource {
}
