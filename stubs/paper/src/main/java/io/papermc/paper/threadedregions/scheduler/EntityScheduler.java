// Stand-in of the Paper API: io.papermc.paper.threadedregions.scheduler.EntityScheduler; its presence marks a Paper server (no members are called).
package io.papermc.paper.threadedregions.scheduler;

public interface EntityScheduler {
}
