/*
 * Finds least-cost routes over TransitNodes with a Dijkstra search that scans a list for the
 * cheapest unsettled node each round. Each step adds edgeCost, which prices floor changes and
 * region crossings, and turnCost, which charges turnPenalty for sharp bends; transfer regions are
 * filtered by PathRoutingManager.routeMode. The static flags and routeMode are read on every call.
 * Results stay in each reached node's cost and previous fields, and only a oneShot search that
 * settles dest returns true.
 */
package com.fenrovia.engine;

import java.util.ArrayList;
import java.util.List;

class TransitRouteSearch {

	static boolean strictCrossing = false;
	static boolean penalizeFloorChange = true;
	static int turnPenalty = 50;

	static boolean findPath(List<TransitNode> nodes, TransitNode source, TransitNode dest, boolean oneShot) {

		if (nodes == null || source == null || dest == null) {
			return false;
		}

		boolean foundSource = false;
		boolean foundDest = false;
		for (TransitNode n : nodes) {
			if (n == source) {
				foundSource = true;
				n.cost = 0;
			} else {
				if (n == dest) {
					foundDest = true;
				}
				// -1 marks a node not yet reached
				n.cost = -1;
			}
			n.queued = false;
			n.settled = false;
			n.previous = null;
		}

		// dest may be the source itself.
		if (!foundSource || !(foundDest || source == dest)) {
			return false;
		}

		// build a queue.
		List<TransitNode> queue = new ArrayList<TransitNode>();
		queue.add(source);

		int minCost = 0;

		// Each round settles at most one node, so nodes.size() rounds suffice; settled nodes stay
		// in queue and the scan skips them.
		for (int round = 0; round < nodes.size(); round++) {
			/* We settle out each node; relax its neighbours, and set them on queue. */
			minCost = Integer.MAX_VALUE;

			TransitNode min = null;

			for (TransitNode n : queue) {
				if (n.cost < minCost && n.cost != -1 && !n.settled) {
					minCost = n.cost;
					min = n;
				}
			}

			// A null min means no reached node is left unsettled, so the rest of the graph cannot
			// be reached.
			if (minCost == -1 || min == null) {
				break;
			}

			if (min == dest && oneShot) {
				return true;
			}

			for (int i = 0; i < min.neighbors.size(); i++) {
				if (min.neighbors.get(i).settled) {
					continue;
				}

				// Only neighbors in a 'transfer' region with a subtype are filtered and all others
				// pass; a routeMode that matches no branch below leaves accessEach false and skips
				// the neighbor.
				boolean skipRegion = false;
				if (min.neighbors.get(i).region != null
						&& min.neighbors.get(i).region.type != null
						&& min.neighbors.get(i).region.type.equals("transfer")
						&& min.neighbors.get(i).region.subtype != null) {
					//does this transit node match current filter setting
					boolean accessEach = false;
					if (min.neighbors.get(i).region.subtype.equals("through")) {
						//always allow 'through'
						accessEach = true;
					} else if (PathRoutingManager.routeMode == PathRoutingManager.NORMAL_ROUTING && !min.neighbors.get(i).region.subtype.equals("wheel-elevator")) {
						accessEach = true;
					} else if (PathRoutingManager.routeMode == PathRoutingManager.STAIR_ONLY) {
						if (min.neighbors.get(i).region.subtype.contains("stair") || min.neighbors.get(i).region.subtype.contains("non-wheel")) {
							accessEach = true;
						}
					} else if (PathRoutingManager.routeMode == PathRoutingManager.ESCALATOR_ONLY) {
						if (min.neighbors.get(i).region.subtype.equals("escalator") || min.neighbors.get(i).region.subtype.equals("non-wheel")) {
							accessEach = true;
						}
					} else if (PathRoutingManager.routeMode == PathRoutingManager.ELEVATOR_ONLY) {
						if (min.neighbors.get(i).region.subtype.equals("elevator") || min.neighbors.get(i).region.subtype.equals("non-wheel")) {
							accessEach = true;
						}
					} else if (PathRoutingManager.routeMode == PathRoutingManager.ELEVATOR_AND_ESCALATOR) {
						// 'escalator' and 'elevator' pass, any subtype containing 'stair' fails,
						// and 'wheel-elevator' fails.
						if ((!min.neighbors.get(i).region.subtype.contains("stair") || min.neighbors.get(i).region.subtype.equals("non-wheel"))
								&& !min.neighbors.get(i).region.subtype.equals("wheel-elevator")) {
							accessEach = true;
						}
					} else if (PathRoutingManager.routeMode == PathRoutingManager.WHEEL) {
						if (min.neighbors.get(i).region.subtype.equals("elevator") || min.neighbors.get(i).region.subtype.equals("wheel-elevator")) {
							accessEach = true;
						}
					} else if (PathRoutingManager.routeMode == PathRoutingManager.ESCALATOR_FIRST
							|| PathRoutingManager.routeMode == PathRoutingManager.ELEVATOR_FIRST
							|| PathRoutingManager.routeMode == PathRoutingManager.ESCALATOR_AND_STAIR_FIRST) {
	                        if (!min.neighbors.get(i).region.subtype.equals("wheel-elevator")){
	                            accessEach = true;
	                       }
					}

					if (!accessEach) {
						skipRegion = true;
					} else if (min.region != null && min.region.type != null && min.region.type.equals("transfer")) {
					}
				}
				if (skipRegion) {
					continue;
				}


				// turnCost takes min.previous, the predecessor on min's current best path, so the
				// bend is measured at min between its incoming and outgoing edges.
				int costToNode = (min.cost + edgeCost(min, min.neighbors.get(i)) + turnCost(min.previous, min, min.neighbors.get(i)));
				if (min.neighbors.get(i).cost == -1 || costToNode < (min.neighbors.get(i).cost)) {
					min.neighbors.get(i).cost = costToNode;
					min.neighbors.get(i).previous = min;
					if (!min.neighbors.get(i).queued) {
						queue.add(min.neighbors.get(i));
						min.neighbors.get(i).queued = true;
					}
				}
			}
			min.settled = true;
		}

		// A oneShot search that gets here never reached dest.
		return false;
	} // end of findPath

	private static int turnCost(TransitNode previous, TransitNode current, TransitNode next) {
		if (previous == null || current == null || next == null) {
			return 0;
		}        // you must point to something
		// sharpness is the cosine of the angle at current, by the law of cosines: a straight run
		// (0,0),(10,0),(20,0) gives (100+100−400)/200 = −1 and no penalty, while a right turn to
		// (10,10) gives 0 and costs turnPenalty.
		double len3sq = (previous.pixelX - next.pixelX) * (previous.pixelX - next.pixelX)
				+ (previous.pixelY - next.pixelY) * (previous.pixelY - next.pixelY);
		double len1sq = (previous.pixelX - current.pixelX) * (previous.pixelX - current.pixelX)
				+ (previous.pixelY - current.pixelY) * (previous.pixelY - current.pixelY);
		double len2sq = (current.pixelX - next.pixelX) * (current.pixelX - next.pixelX)
				+ (current.pixelY - next.pixelY) * (current.pixelY - next.pixelY);
		double sharpness = (len1sq + len2sq - len3sq) / (2 * Math.sqrt(len1sq * len2sq));
		// The cutoff lets angles wider than about 134 degrees pass; coincident points make
		// sharpness NaN, which makes the comparison false and the cost 0.
		if (-sharpness < 0.7) {
			// extra cost unless the path continues nearly straight
			return turnPenalty;
		}
		return 0;
	}

	static int edgeCost(TransitNode from, TransitNode to) {
		// 100000 indicates infinity, not navigable
		if (from.floor.sortIndex != to.floor.sortIndex) {
			if (PathRoutingManager.routeMode == PathRoutingManager.ELEVATOR_FIRST) {
				if (from.region != null && from.region.subtype != null && "elevator".equals(from.region.subtype)) {
					return 500;
				} else {
					return 10000000;
				}
			}
			if (PathRoutingManager.routeMode == PathRoutingManager.ESCALATOR_FIRST) {
				if (from.region != null && from.region.subtype != null && "escalator".equals(from.region.subtype)) {
					return 500;
				} else {
					return 10000000;
				}
			}
			if (PathRoutingManager.routeMode == PathRoutingManager.ESCALATOR_AND_STAIR_FIRST) {
				if (from.region != null && from.region.subtype != null &&
						("escalator".equals(from.region.subtype) || "stair".equals(from.region.subtype) || "stairs".equals(from.region.subtype))) {
					return 500;
				} else {
					return 10000000;
				}
			} else {
				// Other modes charge 500 per floor change, or 100000 when penalizeFloorChange is
				// set.
				if (penalizeFloorChange) {
					return 100000;
				}
				return 500;
			}
		}
		// edges touching regions that may not be crossed are effectively blocked
		if (!strictCrossing && (from.region != null && !"cross".equals(from.region.type)
				|| to.region != null && !"cross".equals(to.region.type))) {
			return 100000;
		}
		// With strictCrossing set, only regions typed 'not_cross' block; in both modes, nodes
		// without a region never block.
		if (strictCrossing && (from.region != null && "not_cross".equals(from.region.type)
				|| to.region != null && "not_cross".equals(to.region.type))) {
			return 100000;
		}

		// Open edges on the same floor cost the Manhattan pixel distance, truncated: dx 3.7 and dy
		// 2.6 give 6.
		double dx = Math.abs(from.pixelX - to.pixelX);
		double dy = Math.abs(from.pixelY - to.pixelY);
		double distance = dx + dy;
		return (int) distance;
	}
}
