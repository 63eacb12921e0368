package com.fenrovia.engine;

import java.util.ArrayList;
import java.util.List;

class RouteSearch {

	/**
	 * Dijkstra search that stores cost, previous and settled state on the nodes themselves. Follow
	 * previous back from dest to read the route.
	 */
	static boolean findPath(List<RouteNode> nodes, RouteNode source, RouteNode dest, boolean oneShot) {

		if (nodes == null || source == null || dest == null) {
			return false;
		}

		boolean foundSource = false;
		boolean foundDest = false;
		// Resets every node, so earlier searches leave no stale costs or links.
		for (RouteNode n : nodes) {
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

		// Source and dest must be in nodes by reference; dest may be the source itself.
		if (!foundSource || !(foundDest || source == dest)) {
			return false;
		}

		// build a queue.
		List<RouteNode> queue = new ArrayList<RouteNode>();
		queue.add(source);

		int minCost = 0;

		for (int round = 0; round < nodes.size(); round++) {
			/* We settle out each node; relax its neighbours, and set them on queue. */
			minCost = Integer.MAX_VALUE;

			RouteNode min = null;

			// Linear scan for the cheapest unsettled queued node, O(n) per round.
			for (RouteNode n : queue) {
				if (n.cost < minCost && n.cost != -1 && !n.settled) {
					minCost = n.cost;
					min = n;
				}
			}

			// No candidate means every remaining node is unreachable.
			if (minCost == -1 || min == null) {
				break;
			}

			// Without oneShot, all reachable nodes are settled and the method returns false. The
			// costs and previous links are the result.
			if (min == dest && oneShot) {
				return true;
			}

			for (int i = 0; i < min.neighbors.size(); i++) {
				if (min.neighbors.get(i).settled) {
					continue;
				}

				// Edge weight is the Manhattan pixel distance truncated to int.
				int costToNode = (min.cost + manhattanDistance(min, min.neighbors.get(i)));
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

	static int manhattanDistance(RouteNode from, RouteNode to) {
		double dx = Math.abs(from.pixelX - to.pixelX);
		double dy = Math.abs(from.pixelY - to.pixelY);
		double distance = dx + dy;
		return (int) distance;
	}
}
